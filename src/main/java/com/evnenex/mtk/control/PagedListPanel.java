/*
 * Lays out visible, non-fixed children (scroll bars excluded) in rows taken from each child's row
 * field and ordered by column. It lets the user page, step by a line and move focus among the rows
 * on screen. layoutItems builds the rowItems table, places each row by its alignment and computes
 * maxScroll. scroll then moves those children vertically through the manager, while pendingScroll
 * records how far the content has been scrolled. The focus helpers use rowItems and isOnScreen to
 * pick the widget to focus, scroll bars drive the same scroll through the ScrollCallbacks methods,
 * and paintContent draws a rounded highlight behind the focused child.
 */
package com.evnenex.mtk.control;

import com.evnenex.commons.GameSettings;
import com.evnenex.mtk.Widget;

import javax.microedition.lcdui.Graphics;

/**
 * 分页显示面板。
 */
public final class PagedListPanel extends Widget implements ScrollCallbacks {
    /**
     * 行间距
     */
    public int pageGap = 0;
    /**
     * itemGap is the horizontal space between widgets of one row. groupSpacing, together with
     * pageGap, is added for an empty row that has no rowHeights entry.
     */
    public int itemGap = 0;
    public int groupSpacing = 0;
    public boolean autoScroll = true;
    /**
     * 整页滚动距离。
     */
    private int pageHeight;
    /**
     * 单行滚动距离。
     */
    private int lineHeight;
    private int pendingOffset;
    /**
     * 当前滚动距离
     */
    private int pendingScroll;
    /**
     * 最大可滚动距离（上限）。
     */
    private int maxScroll;
    private int focusedRow;
    public boolean keepOffset = true;
    /**
     * 组行控件索引分组。
     */
    private int[][] rowItems = null;
    /**
     * fillColor and borderColor are RGB values for the focus highlight; any negative value turns
     * that part off.
     */
    public int fillColor = -1;
    public int borderColor = -1;
    public int cornerRadius = 2;

    /**
     * 空行高度
     */
    private int[][] rowHeights = null;
    /**
     * Pairs of row number and alignment constant; a row without an entry is aligned left.
     */
    private int[][] rowAlignments = null;


    /**
     * Child indexes of the laid-out ImageControl widgets, in child order, used to start image
     * loading.
     */
    private int[] focusableIndices = null;
    /**
     * Starts true so that the first paint starts loading; invalidateImages sets it again.
     */
    private boolean layoutDirty = true;

    public PagedListPanel(String id) {
        super(id);
        this.focusedRow = -1;
        this.pendingOffset = 0;
    }

    /**
     * @param rowHeights 行号,高度
     */
    public final void setRowHeights(int[] rowHeights) {
        // null gives an empty table instead of keeping the old one, so layoutItems treats every
        // empty row as plain spacing.
        if (rowHeights == null) {
            this.rowHeights = new int[0][2];
            return;
        }
        // The flat array holds (row, height) pairs; for example, {3, 12, 5, 20} gives empty row 3
        // a height of 12 and row 5 a height of 20.
        this.rowHeights = new int[rowHeights.length / 2][2];
        for (int i = 0; i < rowHeights.length; i++) {
            this.rowHeights[i / 2][i % 2] = rowHeights[i];
        }
    }

    /**
     * @param rowAlignments 行号，对齐方式
     */
    public final void setRowAlignments(int[] rowAlignments) {
        if (rowAlignments == null) {
            this.rowAlignments = new int[0][2];
            return;
        }
        this.rowAlignments = new int[rowAlignments.length / 2][2];
        for (int i = 0; i < rowAlignments.length; i++) {
            this.rowAlignments[i / 2][i % 2] = rowAlignments[i];
        }
    }

    /**
     * Only widgets passing this test are laid out in rows, shifted by scroll and counted for image
     * loading; fixed widgets and scroll bars keep their place.
     */
    private static boolean isFocusable(Widget w) {
        if (w == null) {
            return false;
        }
        return w.visible && !w.fixed && !(w instanceof ScrollBar);
    }

    public final void initLayout() {
        // lineHeight is one font line plus pageGap and is the step used by lineUp, lineDown and
        // the focus helpers.
        this.lineHeight = GameSettings.defaultFont.getHeight() + this.pageGap;
        super.initLayout();
        // pageHeight is taken after the base layout, as the height between the top and bottom
        // padding.
        updatePageHeight();
    }

    private void updatePageHeight() {
        this.pageHeight = this.height - this.paddingTop - this.paddingBottom;
    }

    public final void layoutItems() {
        // With keepOffset, the current scroll is remembered and re-applied at the end. The rows
        // are laid out again from the unscrolled top, so pendingScroll is reset to 0 to match.
        int offset = 0;
        if (this.keepOffset) {
            offset = this.pendingScroll;
        }
        this.pendingScroll = 0;
        if (this.children != null) {
            if(this.rowHeights == null) {
                this.rowHeights = new int[0][2];
            }
            if(this.rowAlignments == null) {
                this.rowAlignments = new int[0][2];
            }
            // The row count covers the highest row of any laid-out child and of any rowHeights
            // entry, so rows listed only in rowHeights still add spacing.
            int maxRow = -1;
            int controls = 0;
            for(int i = 0; i < this.children.size(); i++) {
                Widget w = this.children.get(i);
                if (isFocusable(w)) {
                    maxRow = Math.max(w.row, maxRow);
                    if(w instanceof ImageControl) {
                        controls++;
                    }
                }
            }
            for(int i = 0; i < this.rowHeights.length; i++) {
                maxRow = Math.max(this.rowHeights[i][0], maxRow);
            }
            int rowCount = maxRow + 1;
            this.focusableIndices = new int[controls];
            controls = 0;
            this.rowItems = new int[rowCount][];
            for(int i = 0; i < this.children.size(); i++) {
                Widget w = this.children.get(i);
                if (isFocusable(w)) {
                    if(w instanceof ImageControl) {
                        this.focusableIndices[controls++] = i;
                    }
                    // Insertion keeps each row sorted by column. The new index goes before the
                    // first entry with a larger column, so equal columns stay in child order; for
                    // example, columns [1, 3] plus column 2 give [1, 2, 3].
                    if(this.rowItems[w.row] != null) {
                        int insertPos = this.rowItems[w.row].length;
                        for(int j = 0; j < this.rowItems[w.row].length; j++) {
                            if(w.column < this.children.get(this.rowItems[w.row][j]).column) {
                                insertPos = j;
                                break;
                            }
                        }
                        int[] newArr = new int[this.rowItems[w.row].length + 1];
                        System.arraycopy(this.rowItems[w.row], 0, newArr, 0, insertPos);
                        System.arraycopy(this.rowItems[w.row], insertPos, newArr, insertPos + 1, this.rowItems[w.row].length - insertPos);
                        newArr[insertPos] = i;
                        this.rowItems[w.row] = newArr;
                    } else {
                        this.rowItems[w.row] = new int[]{i};
                    }
                }
            }
            // rowY walks down from the content top, and each row is placed at the current rowY.
            int rowY = this.y + this.paddingTop;
            for(int i = 0; i < this.rowItems.length; i++) {
                if(this.rowItems[i] == null) {
                    this.rowItems[i] = new int[0];
                }
                if(this.rowItems[i].length > 0) {
                    int rowHeight = 0;
                    int align = ALIGN_LEFT;
                    // The first matching alignment entry wins.
                    for(int j = 0; j < this.rowAlignments.length; j++) {
                        if(this.rowAlignments[j][0] == i) {
                            align = this.rowAlignments[j][1];
                            break;
                        }
                    }
                    // ALIGN_NONE keeps each widget's x and sets only its y.
                    if(align == ALIGN_NONE) {
                        for(int c = 0; c < this.rowItems[i].length; c++) {
                            Widget w = this.children.get(this.rowItems[i][c]);
                            getManager().moveTo(w, w.x, rowY);
                            rowHeight = Math.max(rowHeight, w.height);
                        }
                    } else if(align == ALIGN_LEFT) {
                        int ww = this.x + this.paddingLeft;
                        for(int c = 0; c < this.rowItems[i].length; c++) {
                            Widget w = this.children.get(this.rowItems[i][c]);
                            getManager().moveTo(w, ww, rowY);
                            ww += w.width + this.itemGap;
                            rowHeight = Math.max(rowHeight, w.height);
                        }
                    } else if(align == ALIGN_RIGHT) {
                        // Right alignment places the first column at the right edge and moves
                        // leftwards, so the columns read right to left on screen.
                        int ww = this.x + this.width - this.paddingRight;
                        for(int c = 0; c < this.rowItems[i].length; c++) {
                            Widget wg = this.children.get(this.rowItems[i][c]);
                            int target = ww - wg.width;
                            getManager().moveTo(wg, target, rowY);
                            ww = target - this.itemGap;
                            rowHeight = Math.max(rowHeight, wg.height);
                        }
                    } else if(align == ALIGN_HCENTER) {
                        // The first pass sums the widths plus the gaps between widgets to centre
                        // the whole group. For example, content width 200 with widgets 50 and 30
                        // and itemGap 10 gives 90 in all and a start 55 pixels in from the left
                        // padding.
                        int ww = 0;
                        for(int c = 0; c < this.rowItems[i].length; c++) {
                            Widget w = this.children.get(this.rowItems[i][c]);
                            ww += w.width;
                            if(c != this.rowItems[i].length - 1) {
                                ww += this.itemGap;
                            }
                            rowHeight = Math.max(rowHeight, w.height);
                        }

                        int cx = this.x + this.paddingLeft + (this.width - this.paddingLeft - this.paddingRight - ww) / 2;
                        for(int c = 0; c < this.rowItems[i].length; c++) {
                            Widget w = this.children.get(this.rowItems[i][c]);
                            getManager().moveTo(w, cx, rowY);
                            cx += w.width + this.itemGap;
                        }
                    }

                    // A filled row advances by its tallest widget plus pageGap.
                    rowY += rowHeight + this.pageGap;
                } else {
                    // An empty row advances by its rowHeights value alone, without pageGap, or
                    // otherwise by groupSpacing plus pageGap.
                    boolean found = false;
                    for(int j = 0; j < this.rowHeights.length; j++) {
                        if(this.rowHeights[j][0] == i) {
                            int add = this.rowHeights[j][1];
                            rowY += add;
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        rowY += this.groupSpacing + this.pageGap;
                    }
                }
            }
            // maxScroll is how far the content overflows the page and is never below 0; for
            // example, 500 pixels of rows in a 300-pixel page allow 200.
            int total = rowY - (this.y + this.paddingTop);
            this.maxScroll = total - this.pageHeight;
            this.maxScroll = Math.max(0, this.maxScroll);
        } else {
            // Without children the row table is empty, so the focus helpers find nothing to focus.
            this.maxScroll = 0;
            this.rowItems = new int[0][0];
        }
        if (this.keepOffset) {
            // Negative values move the content up, so this restores the remembered distance,
            // clamped to the new maxScroll.
            this.scroll(-offset);
        }
    }



    /**
     * 下一页
     */
    public final void nextPage() {
        // After moving a full page, focus moves to the first on-screen item only if the focused
        // child has scrolled out of view.
        this.scroll(-this.pageHeight);
        if (!this.isOnScreen(this.focusedChild)) {
            this.releaseFocus();
            this.focusFirst();
        }
    }

    /**
     * 上一页
     */
    public final void previousPage() {
        this.scroll(this.pageHeight);
        if (!this.isOnScreen(this.focusedChild)) {
            this.releaseFocus();
            this.focusFirst();
        }
    }

    private void releaseFocus() {
        if (this.focusedChild != null) {
            this.focusedChild.unfocus();
            this.setFocusChild(null);
        }

    }

    /**
     * 向下滚动一行
     */
    public final void lineDown() {
        this.scroll(-this.lineHeight);
        // Keeps focus when the focused child is still on screen, and otherwise moves it to the
        // first on-screen item.
        this.focusEdge(true);
    }

    private void focusNext() {
        // Tries the first on-screen item in the following rows; if there is none, it scrolls one
        // line and tries again. Focus is dropped only when that fails and the current child has
        // left the view. With no focused row, it scrolls a line and focuses the first on-screen
        // item.
        int r = this.findCurrentRow();
        if (r >= 0) {
            if (!this.focusItemFrom(r + 1, true)) {
                this.scroll(-this.lineHeight);
                if (!this.focusItemFrom(r + 1, true) && !this.isOnScreen(this.focusedChild)) {
                    this.releaseFocus();
                    return;
                }
            }
        } else {
            this.scroll(-this.lineHeight);
            this.focusFirst();
        }

    }

    /**
     * 向上滚动一行
     */
    public final void lineUp() {
        this.scroll(this.lineHeight);
        this.focusEdge(false);
    }

    private void focusPrevious() {
        int r = this.findCurrentRow();
        // previous holds the child focused before the scroll so that its visibility can be checked
        // afterwards.
        Widget previous;
        if (r >= 0) {
            previous = this.focusedChild;
            if (!this.focusItemFrom(r - 1, false)) {
                this.scroll(this.lineHeight);
                if (!this.focusItemFrom(r - 1, false) && !this.isOnScreen(previous)) {
                    this.releaseFocus();
                    return;
                }
            }
        } else {
            this.scroll(this.lineHeight);
            this.focusLast();
        }

    }

    /**
     * 向上/向下滚动
     */
    public final int scroll(int direction) {
        // A positive direction moves the content down toward its start and a negative one moves it
        // up. pendingScroll, from 0 to maxScroll, counts how far the content has moved up.
        int leftover;
        // A page that fits entirely never scrolls and fires no boundary events.
        if (this.maxScroll == 0) {
            return 0;
        } else {
            // leftover is the new scrolled distance before clamping.
            leftover = this.pendingScroll - direction;
            int move;
            if (direction > 0) {
                // At the top edge the move is cut to what is left; if nothing was left,
                // onPageScrollBOF fires instead of moving.
                if (leftover < 0) {
                    move = this.pendingScroll;
                    this.pendingScroll = 0;
                    if (move == 0) {
                        this.fireEvent("onPageScrollBOF");
                        return 0;
                    }
                } else {
                    this.pendingScroll = leftover;
                    move = direction;
                }
            } else if (leftover > this.maxScroll) {
                move = this.pendingScroll - this.maxScroll;
                this.pendingScroll = this.maxScroll;
                if (move == 0) {
                    this.fireEvent("onPageScrollEOF");
                    return 0;
                }
            } else {
                this.pendingScroll = leftover;
                move = direction;
            }

            if (move != 0) {
                this.shiftItems(0, move);
            }

            // Returns the distance actually moved, with the same sign as direction, or 0.
            return move;
        }
    }

    private void shiftItems(int dx, int dy) {
        if (this.children == null || this.children.size() == 0) {
            return;
        }

        for(int i = 0; i < this.children.size(); ++i) {
            Widget w = this.children.get(i);
            if (isFocusable(w)) {
                // Children are moved through the manager, so their own positions change; only
                // pendingScroll records the total offset.
                this.getManager().moveBy(w, dx, dy);
            }
        }

    }

    /**
     * Returns true and keeps focus when the focused child is on screen. Otherwise it drops focus,
     * focuses the first (start) or last on-screen item, and returns false either way.
     */
    private boolean focusEdge(boolean start) {
        if (this.children == null) {
            return false;
        } else {
            if (this.focusedChild != null) {
                if (this.isOnScreen(this.focusedChild)) {
                    return true;
                }
                this.releaseFocus();
            }



            if (start) {
                this.focusFirst();
            } else {
                this.focusLast();
            }
            return false;
        }
    }

    protected final byte handleKey(byte type, int key) {
        // Results 1 and 3 from the base class are returned as they are.
        byte rc = super.handleKey(type, key);
        if (rc == 1 || rc == 3) {
            return rc;
        }
        if (type == 21 && isDirectionKey(key)) {
            if (this.focusedRow >= 0) {
                this.clearPending();
                this.focusFirst();
            } else if (this.children != null) {
                // Keys 4 and 8 move within the focused child's row, backwards or forwards in
                // column order, and turn the page when the row has no further on-screen item that
                // way. Keys 1 and 2 move to the previous or next row.
                if (key == 4) {
                    if (!this.focusNextItem(false)) {
                        this.previousPage();
                    }
                } else if (key == 8) {
                    if (!this.focusNextItem(true)) {
                        this.nextPage();
                    }
                } else if (key == 1) {
                    this.focusPrevious();
                } else if (key == 2) {
                    this.focusNext();
                }
            }
            // Every direction key is consumed, even when there are no children.
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * 是否在屏幕内
     */
    private boolean isOnScreen(Widget w) {
        // lineHeight - pageGap is the font height. A widget counts only if its bottom is at
        // least a font height below the content top and its top at least a font height above the
        // content bottom.
        return w != null && w.visible && !w.disabled && w.focusable && w.isEnabled() && w.y + w.height >= this.y + this.paddingTop + this.lineHeight - this.pageGap && w.y <= this.y + this.height - this.paddingBottom - (this.lineHeight - this.pageGap);
    }

    /**
     * 没有焦点控件或未找到返回-1
     */
    private int findCurrentRow() {
        if (this.focusedChild == null) {
            return -1;
        } else {
            // Searches the row table built by layoutItems, so a focused widget that is not laid
            // out in a row yields -1.
            for(int r = 0; r < this.rowItems.length; r++) {
                for(int c = 0; c < this.rowItems[r].length; c++) {
                    Widget w = this.children.get(this.rowItems[r][c]);
                    if (w.focusable && w == this.focusedChild) {
                        return r;
                    }
                }
            }
            return -1;
        }
    }

    private boolean focusFirst() {
        return this.focusItemFrom(0, true);
    }

    private boolean focusLast() {
        // Starts from the last row and searches upwards.
        return this.focusItemFrom(this.rowItems.length - 1, false);
    }

    private boolean focusItemFrom(int startRow, boolean forward) {
        if (this.children == null) {
            return true;
        } else if (forward) {
            // Rows are scanned downwards, each from its first column, and the first on-screen
            // widget is focused through the manager.
            for(int r = startRow; r < this.rowItems.length; r++) {
                if (this.rowItems[r].length > 0) {
                    for(int c = 0; c < this.rowItems[r].length; c++) {
                        Widget w = this.children.get(this.rowItems[r][c]);
                        if (this.isOnScreen(w)) {
                            this.getManager().requestFocus(w);
                            return true;
                        }
                        // When a row's first widget starts at or below the content bottom, the
                        // rest of that row is skipped.
                        if (c == 0 && w.y >= this.y + this.height - this.paddingBottom) {
                            break;
                        }
                    }
                }
            }
            return false;
        } else {
            // Rows are scanned upwards, but each row is still read from its first column.
            for(int r = startRow; r >= 0; r--) {
                if (this.rowItems[r].length > 0) {
                    for(int c = 0; c < this.rowItems[r].length; c++) {
                        Widget w = this.children.get(this.rowItems[r][c]);
                        if (this.isOnScreen(w)) {
                            this.getManager().requestFocus(w);
                            return true;
                        }
                        if (c == this.rowItems[r].length - 1 && w.y + w.height <= this.y + this.paddingTop) {
                            break;
                        }
                    }
                }
            }
            return false;
        }
    }

    private boolean focusNextItem(boolean forward) {
        if (this.focusedChild == null) {
            return false;
        } else {
            boolean found = false;


            // Only the row holding the focused child is searched: once the child is found the loop
            // ends, so focus never moves to another row here.
            for(int r = 0; r < this.rowItems.length; r++) {

                if (forward) {
                    for(int c = 0; c < this.rowItems[r].length; c++) {
                        Widget w = this.children.get(this.rowItems[r][c]);
                        if (!found) {
                            if (w.focusable && w == this.focusedChild) {
                                found = true;


                            }
                        } else if (w.focusable && this.isOnScreen(w)) {
                            this.getManager().requestFocus(w);
                            return true;
                        }
                    }
                } else {
                    for(int c = this.rowItems[r].length - 1; c >= 0; c--) {
                        Widget w = this.children.get(this.rowItems[r][c]);
                        if (!found) {
                            if (w.focusable && w == this.focusedChild) {
                                found = true;

                            }
                        } else if (w.focusable && this.isOnScreen(w)) {
                            this.getManager().requestFocus(w);
                            return true;
                        }
                    }
                }

                if (found) {
                    break;
                }
            }

            return false;
        }
    }

    /**
     * 父组件回调：父组件可见且已经准备好。
     */
    public final void show() {
        // After the base show, focus goes to the first on-screen item unless the focused child is
        // already visible.
        super.show();
        //父组件显示后初始化显示第一页
        this.focusEdge(true);
    }

    //========================滚动条回调==========================//
    public final int getScrollOffset(int index) {
        // The index argument is ignored by every callback here; the panel reports a single
        // vertical axis.
        return this.pendingScroll;
    }

    public final int getScrollRange(int index) {
        return this.maxScroll;
    }

    public final int getViewportExtent(int index) {
        return this.pageHeight;
    }

    public final void pageUp(int index) {
        this.previousPage();
    }

    public final void pageDown(int index) {
        this.nextPage();
    }

    /**
     * distance follows scroll's sign, so a positive value moves toward the start.
     */
    public final void onScroll(int index, int distance) {
        this.scroll(distance);
    }

    public final void paintContent(Graphics g) {
        if (this.focusedChild != null) {
            g.setClip(frameRect[0], frameRect[1], frameRect[2], frameRect[3]);
            if(this.fillColor >= 0) {
                g.setColor(this.fillColor);
                g.fillRoundRect(this.focusedChild.x, this.focusedChild.y, this.focusedChild.width - 1, this.focusedChild.height - 1, this.cornerRadius, this.cornerRadius);
            }
            if(this.borderColor >= 0) {
                g.setColor(this.borderColor);
                // Width and height minus 1 make the outline span exactly the child's bounds, since
                // drawRoundRect covers width + 1 pixels.
                g.drawRoundRect(this.focusedChild.x, this.focusedChild.y, this.focusedChild.width - 1, this.focusedChild.height - 1, this.cornerRadius, this.cornerRadius);
            }
        }

        if (this.focusedRow >= 0 && (!this.autoScroll || this.isFocused())) {
            int prev = this.scroll(-this.pendingOffset);
            if (prev == 0) {
                this.clearPending();
                this.focusFirst();
            } else {
                this.releaseFocus();
            }
        }
        // Runs on every paint but acts only at the first paint or after invalidateImages.
        this.notifyFocusable();
    }

    public final void invalidateImages() {
        this.layoutDirty = true;
    }

    private void notifyFocusable() {
        // When the state is -1 the flag stays set, so loading waits for a later paint.
        if (!this.layoutDirty) {
            return;
        } else if (this.state == -1) {
            return;
        }
        if (this.focusableIndices != null && this.focusableIndices.length > 0) {
            for(int i = 0; i < this.focusableIndices.length; ++i) {
                ImageControl ic = (ImageControl)this.children.get(this.focusableIndices[i]);
                // Only the first image not yet loaded is started, and then the flag is cleared, so
                // each invalidateImages leads to at most one startLoad.
                if (!ic.isLoaded()) {
                    ic.startLoad();
                    break;
                }
            }
        }
        this.layoutDirty = false;
    }

    private void clearPending() {
        this.focusedRow = -1;
        this.pendingOffset = 0;
    }
}
