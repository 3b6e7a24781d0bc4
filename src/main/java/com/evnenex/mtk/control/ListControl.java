/*
 * Stacks its selectable children in one column, scrolls them by shifting the children, and reports
 * movement as script events such as onListChange, onListScrollBOF, onListScrollEOF and
 * onListSelect. layoutItems records firstIndex, lastIndex, visibleCount and contentExtent, and
 * most scrolling methods look up children by those indices, so they depend on a prior layout with
 * at least one selectable child. Key codes 1 and 2 move focus through UiManager2.findNearest,
 * while 4 and 8 scroll one block back or forward and then focus the first visible item. Several
 * helpers catch exceptions and silently do nothing.
 */
package com.evnenex.mtk.control;

import com.evnenex.mtk.UiManager2;
import com.evnenex.mtk.Widget;
import com.evnenex.protocol.ScriptEvent;

import javax.microedition.lcdui.Graphics;

public final class ListControl extends Widget implements ScrollCallbacks {
    public int gap = 0;
    public boolean fixedSize = false;
    public boolean keepInView;
    /**
     * Indices of the first and last selectable children from the latest layoutItems, or -1 when
     * there are none.
     */
    private int firstIndex;
    private int lastIndex;
    private int visibleCount;
    /**
     * How many pixels the stacked content overflows the padded viewport; 0 makes scrollBy do
     * nothing.
     */
    private int contentExtent;
    /**
     * When set, layoutItems restores the previous scroll position after restacking instead of
     * leaving the list at the top.
     */
    public boolean scrollToFocus = false;
    public int activeColor = -1;
    public int inactiveColor = -1;
    public int scrollMode;

    public ListControl(String widgetName) {
        super(widgetName);
    }

    // Stored only; nothing reads the mode.
    public final void setScrollMode(int mode) {
        this.scrollMode = mode;
    }

    // The event is kept as this list's script, so the onListScrollEOF it fires at its end runs it.
    public final void setEndEvent(ScriptEvent event) {
        this.initScripts(1);
        this.addScript(event);
    }

    public final void layoutItems() {
        // Remembers where the first item sat before restacking, using firstIndex from the previous
        // layout.
        int originY = this.y + this.paddingTop;
        if (this.scrollToFocus && getFirstItem() != null) {
            originY = getFirstItem().y;
        }

        this.visibleCount = 0;
        this.firstIndex = -1;
        this.lastIndex = -1;
        if (this.children != null) {
            // Selectable children are stacked from the padded top down, and each one keeps its x.
            int currentY = this.y + this.paddingTop;

            for (int i = 0; i < this.children.size(); i++) {
                Widget item;
                if (isSelectable(item = this.children.get(i))) {
                    ++this.visibleCount;
                    if (this.firstIndex < 0) {
                        this.firstIndex = i;
                    }

                    this.lastIndex = i;
                    this.getManager().moveTo(item, item.x, currentY);
                    if (this.fixedSize) {
                        currentY += this.gap;
                    } else {
                        currentY += item.height + this.gap;
                    }
                }
            }

            // The stack's bottom minus the trailing gap minus the viewport height; with the top at
            // 0 and a 100-pixel viewport, four 30-pixel items with gap 10 end at 160, giving 150 -
            // 100 = 50.
            this.contentExtent = currentY - this.gap - this.y - this.paddingTop - (this.height - this.paddingTop - this.paddingBottom);
            this.contentExtent = Math.max(0, this.contentExtent);
        } else {
            this.contentExtent = 0;
        }

        if (this.scrollToFocus) {
            // The items now start at the top, so shifting by the old offset, which is negative
            // when scrolled down, puts them back, clamped by scrollBy.
            this.scrollBy(originY - (this.y + this.paddingTop));
        }

        super.layoutItems();
    }

    // Only visible, enabled and non-floating children take part in layout and focus.
    public static boolean isSelectable(Widget item) {
        return item != null && item.enabled && item.visible && !item.fixed;
    }

    /**
     * Paints only the focus highlight. A negative colour turns it off, and nothing is drawn while
     * boundsRect is null.
     */
    public final void paintContent(Graphics g) {
        if (this.boundsRect != null) {
            g.setClip(this.boundsRect[0], this.boundsRect[1], this.boundsRect[2], this.boundsRect[3]);
            if (this.focusedChild != null) {
                if (this.isFocused()) {
                    if (this.activeColor >= 0) {
                        g.setColor(this.activeColor);
                        g.fillRect(this.focusedChild.x, this.focusedChild.y, this.focusedChild.width, this.focusedChild.height);
                    }
                } else if (this.inactiveColor >= 0) {
                    g.setColor(this.inactiveColor);
                    g.fillRect(this.focusedChild.x, this.focusedChild.y, this.focusedChild.width, this.focusedChild.height);
                }
            }

        }
    }

    public final void refreshView() {
        this.clampView(this.keepInView);
    }

    /**
     * Pans sideways only when the focused child starts left of the padded edge. Vertically it
     * brings the child fully inside, checking the top edge first. Nothing moves when skipPan is
     * true, which refreshView passes from keepInView.
     */
    private void clampView(boolean skipPan) {
        if (this.focusedChild != null && this.children.size() > 0) {
            int panX = 0;
            int panY = 0;
            if (this.focusedChild.x < this.x + this.paddingLeft) {
                panX = this.x + this.paddingLeft - this.focusedChild.x;
            }

            if (this.focusedChild.y < this.y + this.paddingTop) {
                panY = this.y + this.paddingTop - this.focusedChild.y;
            } else if (this.focusedChild.y + this.focusedChild.height > this.y + this.height - this.paddingBottom) {
                panY = this.y + this.height - this.paddingBottom - this.focusedChild.y - this.focusedChild.height;
            }

            if ((panX != 0 || panY != 0) && !skipPan) {
                this.shiftItems(panX, panY);
            }

        }
    }

    /**
     * Unlike LayoutControl, no offset is stored; the scroll position is read back from the first
     * item's y.
     */
    private void shiftItems(int deltaX, int deltaY) {
        if (this.children != null && this.children.size() != 0) {
            for (int i = 0; i < this.children.size(); i++) {
                Widget item;
                if ((item = this.children.get(i)) != null && !item.fixed && !(item instanceof ScrollBar)) {
                    this.getManager().moveBy(item, deltaX, deltaY);
                }
            }

        }
    }

    /**
     * Moves focus to the nearest focusable child in the given direction and fires onListChange. If
     * there is none, direction 1 fires onListScrollBOF and any other direction fires
     * onListScrollEOF. The fireEvent result is returned through toResult.
     */
    public final byte moveFocus(int direction) {
        Widget target;
        if ((target = UiManager2.findNearest(direction, this.focusedChild, this.getManager().getVisibleChildren(this))) != null) {
            this.getManager().requestFocus(target);
            if (this.focusedChild.hasChildren()) {
                this.getManager().updateFocus();
            }

            return toResult(this.fireEvent("onListChange"));
        } else if (direction == 1) {
            return toResult(this.fireEvent("onListScrollBOF"));
        } else {
            return toResult(this.fireEvent("onListScrollEOF"));
        }
    }

    protected final byte handleKey(byte eventType, int keyCode) {
        byte result;
        // Results 1 and 3 from the superclass are passed on. For direction keys with event type
        // 21, codes 1 and 2 move focus, 4 and 8 scroll back or forward, and other codes fall
        // through to 2; with no focused child the manager is only asked to update focus.
        if ((result = super.handleKey(eventType, keyCode)) != 1 && result != 3) {
            if (eventType == 21 && isDirectionKey(keyCode)) {
                if (this.children != null) {
                    if (this.focusedChild != null) {
                        if (keyCode != 1 && keyCode != 2) {
                            if (keyCode == 4) {
                                return this.scrollToPrevious();
                            }

                            if (keyCode == 8) {
                                return this.scrollToNext();
                            }
                        } else {
                            return this.moveFocus(keyCode);
                        }
                    } else {
                        this.getManager().updateFocus();
                    }
                }
            } else if (eventType == 23 && (keyCode == 16 || keyCode == 131072)) {
                return toResult(this.fireEvent("onListSelect"));
            }

            return 2;
        } else {
            return result;
        }
    }

    public final void scrollUp() {
        this.scrollToPrevious();
    }

    public final void scrollDown() {
        this.scrollToNext();
    }

    /**
     * Returns the first selectable child whose top is at or below the padded top, or null when
     * there is none or the scan throws.
     */
    private Widget findFirstVisible() {
        try {
            for (int i = 0; i < this.children.size(); i++) {
                Widget item;
                if (isSelectable(item = this.children.get(i)) && item.y >= this.y + this.paddingTop) {
                    return item;
                }
            }

            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * If focus is unchanged after scrolling, the start was reached and onListScrollBOF fires;
     * otherwise onListChange fires.
     */
    private byte scrollToPrevious() {
        Widget prev = this.focusedChild;
        this.scrollUpBy();
        return this.focusedChild == prev ? toResult(this.fireEvent("onListScrollBOF")) : toResult(this.fireEvent("onListChange"));
    }

    /**
     * If the first item is already fully visible, the list snaps to the start. Otherwise it finds
     * the first item at or below the top, takes the item before it, shifts so that item's bottom
     * meets the padded bottom, and focuses the first visible item; an exception ends the scroll
     * without any change after that point.
     */
    private void scrollUpBy() {
        try {
            if (this.isFirstVisible()) {
                this.alignFocusTop();
                return;
            }

            int afterIndex = -1;

            int candidate;
            for (candidate = 0; candidate < this.children.size(); ++candidate) {
                Widget item;
                if (isSelectable(item = this.children.get(candidate)) && item.y >= this.y + this.paddingTop) {
                    afterIndex = candidate;
                    break;
                }
            }

            if (afterIndex >= 0) {
                Widget previous = null;
                for (candidate = afterIndex - 1; candidate >= 0 && !isSelectable(previous = this.children.get(candidate)); --candidate) {
                    ;
                }

                if (previous != null) {
                    // With a viewport of 10..110, a previous item at y -40 with height 30 gives a
                    // shift of 110 - 30 + 40 = 120. If that would push the first item below the
                    // padded top, alignFocusTop runs instead, so no gap opens above the content.
                    int shift = this.y + this.height - this.paddingBottom - previous.height - previous.y;
                    if (this.children.get(this.firstIndex).y + shift > this.y + this.paddingTop) {
                        this.alignFocusTop();
                        return;
                    }

                    this.shiftItems(0, shift);
                    this.getManager().requestFocus(this.findFirstVisible());
                    if (this.focusedChild.hasChildren()) {
                        this.getManager().updateFocus();
                    }

                    return;
                }
            }

        } catch (Exception ex) {
        }
    }

    private byte scrollToNext() {
        Widget prev = this.focusedChild;
        this.scrollDownBy();
        // If focus is unchanged after scrolling, the end was reached and onListScrollEOF fires;
        // otherwise onListChange fires.
        return this.focusedChild == prev ? toResult(this.fireEvent("onListScrollEOF")) : toResult(this.fireEvent("onListChange"));
    }

    /**
     * If the last item is fully visible, only focus moves to it. Otherwise the bottom-most
     * selectable item that ends inside the viewport is found, the item after it is brought to the
     * padded top, and focus goes to the first visible item.
     */
    private void scrollDownBy() {
        try {
            if (this.isLastVisible()) {
                this.alignFocusBottom();
                return;
            }

            int beforeIndex = -1;

            int candidate;
            for (candidate = this.children.size() - 1; candidate >= 0; --candidate) {
                Widget item;
                if (isSelectable(item = this.children.get(candidate)) && item.y + item.height <= this.y + this.height - this.paddingBottom) {
                    beforeIndex = candidate;
                    break;
                }
            }

            if (beforeIndex >= 0) {
                Widget next = null;
                for (candidate = beforeIndex + 1; candidate < this.children.size() && !isSelectable(next = this.children.get(candidate)); ++candidate) {
                    ;
                }

                if (next != null) {
                    int shift = this.y + this.paddingTop - next.y;
                    Widget last;
                    // The shift is cut so the last item's bottom stops at the padded bottom
                    // instead of leaving empty space; with a viewport of 10..110 and the next item
                    // at 105 the shift is -95, but a last item at y 150 with height 20 would then
                    // end at 75, so the shift becomes 110 - 170 = -60.
                    if ((last = this.children.get(this.lastIndex)).y + last.height + shift < this.y + this.height - this.paddingBottom) {
                        shift += this.y + this.height - this.paddingBottom - last.y - last.height - shift;
                    }

                    this.shiftItems(0, shift);
                    this.getManager().requestFocus(this.findFirstVisible());
                    if (this.focusedChild.hasChildren()) {
                        this.getManager().updateFocus();
                    }

                    return;
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Shifts the first item to the padded top and focuses it, unless it is already focused.
     */
    private void alignFocusTop() {
        try {
            Widget first;
            int shift = this.y + this.paddingTop - (first = this.children.get(this.firstIndex)).y;
            if (shift != 0) {
                this.shiftItems(0, shift);
            }

            if (this.focusedChild != first) {
                this.getManager().requestFocus(first);
                if (this.focusedChild.hasChildren()) {
                    this.getManager().updateFocus();
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Moves focus to the last item without shifting anything.
     */
    private void alignFocusBottom() {
        try {
            Widget last;
            if (this.focusedChild != (last = this.children.get(this.lastIndex))) {
                this.getManager().requestFocus(last);
                if (this.focusedChild.hasChildren()) {
                    this.getManager().updateFocus();
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * remaining is how far the first item would sit above the padded top after the move, clamped
     * to 0..contentExtent; with the top at 10, the first item at 10, extent 50 and delta -80,
     * remaining is 80 and the shift becomes -50. Positive deltas move content down.
     */
    public final void scrollBy(int deltaY) {
        if (this.contentExtent != 0) {
            Widget item = this.children.get(this.firstIndex);
            int remaining = this.y + this.paddingTop - (item.y + deltaY);
            int shift = deltaY;
            if (remaining > this.contentExtent) {
                shift = deltaY + remaining - this.contentExtent;
            } else if (remaining < 0) {
                shift = deltaY + remaining;
            }

            this.shiftItems(0, shift);
        }
    }

    /**
     * True only when the item lies entirely inside the padded viewport; an exception from the
     * lookup counts as false.
     */
    private boolean isFirstVisible() {
        try {
            Widget firstItem;
            return (firstItem = this.children.get(this.firstIndex)).y >= this.y + this.paddingTop && firstItem.y + firstItem.height <= this.y + this.height - this.paddingBottom;
        } catch (Exception ex) {
            return false;
        }
    }

    public final boolean isLastVisible() {
        try {
            Widget lastItem;
            return (lastItem = this.children.get(this.lastIndex)).y >= this.y + this.paddingTop && lastItem.y + lastItem.height <= this.y + this.height - this.paddingBottom;
        } catch (Exception ex) {
            return false;
        }
    }

    public final int getVisibleCount() {
        return this.visibleCount;
    }

    public final Widget getFirstItem() {
        return this.children != null && this.children.size() != 0 ? this.children.get(this.firstIndex) : null;
    }

    public final Widget getLastItem() {
        return this.children != null && this.children.size() != 0 ? this.children.get(this.lastIndex) : null;
    }

    /**
     * Ignores axis: the offset is how far the first item sits above the padded top, floored at 0.
     */
    public final int getScrollOffset(int axis) {
        Widget firstItem = this.children.get(this.firstIndex);
        return Math.max(this.y + this.paddingTop - firstItem.y, 0);
    }

    public final int getScrollRange(int axis) {
        return this.contentExtent;
    }

    public final int getViewportExtent(int axis) {
        return this.height - this.paddingTop - this.paddingBottom;
    }

    /**
     * Paging reuses the key scrolling, so it fires the same onListChange or boundary events.
     */
    public final void pageUp(int axis) {
        this.scrollToPrevious();
    }

    public final void pageDown(int axis) {
        this.scrollToNext();
    }

    public final void onScroll(int axis, int delta) {
        this.scrollBy(delta);
    }
}
