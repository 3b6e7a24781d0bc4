/*
 * Positions its children in a row, a column or a centred grid, or leaves them where they are, and
 * scrolls by moving the children themselves. layoutItems places the children and sets scrollXRange
 * and scrollYRange, the overflow beyond the padded viewport. shiftItems moves the children for
 * each pan and adds the move to scrollX and scrollY. The ScrollCallbacks methods let a scroll bar
 * read the offset, range and viewport size and drive paging through applyScroll, which clamps to
 * the range. handleKey turns direction keys into focus moves through UiManager2.findNearest.
 */
package com.evnenex.mtk.control;

import com.evnenex.mtk.UiManager2;
import com.evnenex.mtk.Widget;

public final class LayoutControl extends Widget implements ScrollCallbacks {
    /**
     * Read by layoutItems: 0 lays out a row, 1 a column and 2 a grid, and any other value,
     * including the default 3, keeps child positions.
     */
    public byte mode = 3;
    public int columns = 0;
    public int rows = 0;
    public int verticalGap = 0;
    public int horizontalGap = 0;
    /**
     * When set, rows and columns advance by the gap alone, so the gap acts as a fixed pitch
     * whatever each child's size.
     */
    public boolean fixedSize;
    /**
     * Passed as skipPan by refocusCurrent, so when true, refocusing never moves the children.
     */
    public boolean keepFocus;
    /**
     * Set by layoutItems and never negative there; 0 on both axes makes applyScroll do nothing.
     */
    private int scrollXRange;
    private int scrollYRange;
    /**
     * Sum of the shifts made by shiftItems since the last reset; applyScroll keeps it between
     * minus the range and zero.
     */
    private int scrollX;
    private int scrollY;

    public LayoutControl(String widgetName) {
        super(widgetName);
    }

    // Only visible, enabled and non-floating children take part in layout and focus.
    private static boolean isSelectable(Widget item) {
        return item != null && item.enabled && item.visible && !item.fixed;
    }

    public final void layoutItems() {
        if (this.children != null) {
            int originX = this.x + this.paddingLeft;
            int originY = this.y + this.paddingTop;
            Widget firstItem;
            int cellW;
            int cellH;
            switch(this.mode) {
                // Row: each selectable child keeps its y and is placed left to right from the
                // padded origin.
                case 0:
                    for(int i = 0; i < this.children.size(); ++i) {
                        Widget child;
                        if (isSelectable(child = this.children.get(i))) {
                            this.getManager().moveTo(child, originX, child.y);
                            if (this.fixedSize) {
                                originX += this.horizontalGap;
                            } else {
                                originX += child.width + this.horizontalGap;
                            }
                        }
                    }

                    // The children were just placed at unscrolled positions, so the offset
                    // restarts at 0.
                    this.scrollX = 0;
                    // The row's end minus the trailing gap minus the viewport width; with x and
                    // padding 0, three 40-pixel children with gap 5 end at 135, so the range is
                    // 130 - 100 = 30 in a 100-pixel viewport.
                    this.scrollXRange = originX - this.horizontalGap - this.x - this.paddingLeft - (this.width - this.paddingLeft - this.paddingRight);
                    this.scrollXRange = Math.max(0, this.scrollXRange);
                    break;
                // Column: the vertical twin of the row case, where each child keeps its x and the
                // range uses heights and verticalGap.
                case 1:
                    for(int i = 0; i < this.children.size(); ++i) {
                        if (isSelectable(firstItem = this.children.get(i))) {
                            this.getManager().moveTo(firstItem, firstItem.x, originY);
                            if (this.fixedSize) {
                                originY += this.verticalGap;
                            } else {
                                originY += firstItem.height + this.verticalGap;
                            }
                        }
                    }

                    this.scrollY = 0;
                    this.scrollYRange = originY - this.verticalGap - this.y - this.paddingTop - (this.height - this.paddingTop - this.paddingBottom);
                    this.scrollYRange = Math.max(0, this.scrollYRange);
                    break;
                // Grid: each cell is the viewport size divided by columns and by rows, so both
                // must be non-zero here; their default 0 throws ArithmeticException.
                case 2:
                    cellW = (this.width - this.paddingLeft - this.paddingRight) / this.columns;
                    cellH = (this.height - this.paddingTop - this.paddingBottom) / this.rows;

                    for(int i = 0; i < this.children.size(); ++i) {
                        if (isSelectable(firstItem = this.children.get(i))) {
                            // The cell comes from the child's index among all children, so a
                            // skipped child leaves its cell empty; with cellW 25 and 4 columns,
                            // index 5 is column 1, row 1, and a 20-pixel-wide child sits at
                            // originX + 25 + 2.
                            this.getManager().moveTo(firstItem, originX + i % this.columns * cellW + (cellW - firstItem.width) / 2, originY + i / this.columns * cellH + (cellH - firstItem.height) / 2);
                        }
                    }

                    // Grid content never scrolls, so both offsets and both ranges are cleared.
                    this.scrollY = 0;
                    this.scrollX = 0;
                    this.scrollYRange = 0;
                    this.scrollXRange = 0;
                    break;
                default:
                    // In free layout the extent is the furthest right and bottom edge of any
                    // selectable child. It starts at the padded origin, so without one nothing
                    // scrolls.
                    originX = this.x + this.paddingLeft;
                    originY = this.y + this.paddingTop;

                    for(int i = 0; i < this.children.size(); ++i) {
                        if (isSelectable(firstItem = this.children.get(i))) {
                            originX = Math.max(originX, firstItem.x + firstItem.width);
                            originY = Math.max(originY, firstItem.y + firstItem.height);
                        }
                    }

                    this.scrollXRange = originX - this.x - this.paddingLeft - (this.width - this.paddingLeft - this.paddingRight);
                    this.scrollYRange = originY - this.y - this.paddingTop - (this.height - this.paddingTop - this.paddingBottom);
                    this.scrollYRange = Math.max(0, this.scrollYRange);
                    this.scrollXRange = Math.max(0, this.scrollXRange);
            }

        }
    }

    public final void refocusCurrent() {
        this.ensureVisible(this.focusedChild, this.keepFocus);
    }

    /**
     * Works out the pan that brings target inside the padded viewport on each axis and applies it
     * unless skipPan is true. A target that fits is moved just enough, and overflow past the right
     * or bottom edge overrides a left or top check; in a 0..100 viewport, a target at x 90 with
     * width 20 gives panX -10. A larger target gets its left or top edge aligned with the padded
     * start when it begins before the viewport or at or after its far edge.
     */
    public final void ensureVisible(Widget target, boolean skipPan) {
        if (target != null) {
            int panX = 0;
            int panY = 0;
            if (target.width <= this.width - this.paddingLeft - this.paddingRight) {
                if (target.x < this.x + this.paddingLeft) {
                    panX = this.x + this.paddingLeft - target.x;
                }

                if (target.x + target.width > this.x + this.width - this.paddingRight) {
                    panX = this.x + this.width - this.paddingRight - target.x - target.width;
                }
            } else if (target.x < this.x + this.paddingLeft) {
                panX = this.x + this.paddingLeft - target.x;
            } else if (target.x >= this.x + this.width - this.paddingRight) {
                panX = this.x + this.paddingLeft - target.x;
            }

            if (target.height <= this.height - this.paddingTop - this.paddingBottom) {
                if (target.y < this.y + this.paddingTop) {
                    panY = this.y + this.paddingTop - target.y;
                }

                if (target.y + target.height > this.y + this.height - this.paddingBottom) {
                    panY = this.y + this.height - this.paddingBottom - target.y - target.height;
                }
            } else if (target.y < this.y + this.paddingTop) {
                panY = this.y + this.paddingTop - target.y;
            } else if (target.y >= this.y + this.height - this.paddingBottom) {
                panY = this.y + this.paddingTop - target.y;
            }

            if ((panX != 0 || panY != 0) && !skipPan) {
                this.shiftItems(panX, panY);
            }

        }
    }

    /**
     * Moves every non-null child that is neither fixed nor a ScrollBar, then adds the deltas to
     * the offsets, so the offsets track how far the content has moved from its laid-out position.
     */
    private void shiftItems(int deltaX, int deltaY) {
        if (this.children != null) {
            for(int i = 0; i < this.children.size(); ++i) {
                Widget e;
                if ((e = this.children.get(i)) != null && !e.fixed && !(e instanceof ScrollBar)) {
                    this.getManager().moveBy(e, deltaX, deltaY);
                }
            }

            this.scrollY += deltaY;
            this.scrollX += deltaX;
        }
    }

    // Scrolls by the given deltas, clamped to the scrollable range.
    private void applyScroll(int deltaX, int deltaY) {
        if ((this.scrollXRange != 0 || this.scrollYRange != 0) && (deltaX != 0 || deltaY != 0)) {
            int panX = deltaX;
            int panY = deltaY;
            // newX and newY are the resulting offsets as positive distances; a result below 0
            // snaps to the start and one above the range snaps to the end. With scrollY -20 and
            // range 50, delta 30 pans by 20 and delta -40 pans by -30, ending at -50.
            int newY = -(this.scrollY + deltaY);
            int newX = -(this.scrollX + deltaX);
            if (newY < 0) {
                panY = -this.scrollY;
            } else if (newY > this.scrollYRange) {
                panY = -this.scrollY - this.scrollYRange;
            }

            if (newX < 0) {
                panX = -this.scrollX;
            } else if (newX > this.scrollXRange) {
                panX = -this.scrollX - this.scrollXRange;
            }

            this.shiftItems(panX, panY);
        }
    }

    protected final byte handleKey(byte eventType, int keyCode) {
        byte result;
        // The superclass handles the key first and its results 1 and 3 are passed on unchanged;
        // otherwise a direction key with event type 21 moves focus, and anything else yields 2.
        if ((result = super.handleKey(eventType, keyCode)) != 1 && result != 3) {
            if (eventType == 21 && isDirectionKey(keyCode)) {
                return this.moveFocus(keyCode);
            } else {
                return 2;
            }
        } else {
            return result;
        }
    }

    /**
     * Returns 1 when focus was handled and 2 when there are no children or no candidate in that
     * direction; with no focused child it only asks the manager to update focus. Candidates are
     * the manager's visible children of this control.
     */
    public final byte moveFocus(int direction) {
        if (this.children != null && this.children.size() > 0) {
            if (this.focusedChild == null) {
                this.getManager().updateFocus();
                return 1;
            }

            Widget nearest;
            if ((nearest = UiManager2.findNearest(direction, this.focusedChild, this.getManager().getVisibleChildren(this))) != null) {
                this.getManager().requestFocus(nearest);
                if (this.focusedChild.hasChildren()) {
                    this.getManager().updateFocus();
                }

                return 1;
            }
        }

        return 2;
    }

    /**
     * Axis 1 is horizontal and any other value vertical, as in the other ScrollCallbacks methods;
     * the offset is the negated shift, floored at 0.
     */
    public final int getScrollOffset(int axis) {
        return axis == 1 ? Math.max(-this.scrollX, 0) : Math.max(-this.scrollY, 0);
    }

    public final int getScrollRange(int axis) {
        return axis == 1 ? this.scrollXRange : this.scrollYRange;
    }

    public final int getViewportExtent(int axis) {
        return axis == 1 ? this.width - this.paddingLeft - this.paddingRight : this.height - this.paddingTop - this.paddingBottom;
    }

    /**
     * A positive step of one viewport moves the content right or down, toward its start, and
     * applyScroll clamps it to the range.
     */
    public final void pageUp(int axis) {
        if (axis == 1) {
            this.applyScroll(this.width - this.paddingLeft - this.paddingRight, 0);
        } else {
            this.applyScroll(0, this.height - this.paddingTop - this.paddingBottom);
        }

    }

    public final void onScroll(int axis, int delta) {
        if (axis == 1) {
            this.applyScroll(delta, 0);
        } else {
            this.applyScroll(0, delta);
        }

    }

    /**
     * A negative step of one viewport moves the content toward its end, clamped by applyScroll.
     */
    public final void pageDown(int axis) {
        if (axis == 1) {
            this.applyScroll(-(this.width - this.paddingLeft - this.paddingRight), 0);
        } else {
            this.applyScroll(0, -(this.height - this.paddingTop - this.paddingBottom));
        }

    }
}
