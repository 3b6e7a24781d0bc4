/*
 * Draws a horizontal ring of menu items with the selected item at the horizontal centre of the
 * content area and the other items laid out left and right at a fixed step, wrapping around the
 * label list. initLayout measures the centre and the step. paintContent rebuilds the visible index
 * window through computeVisible, draws it, and advances any running scroll by scrollStep each
 * frame. handleKey and handlePointer start a scroll by setting scrollDir, scrolling and keyLocked.
 * When a scroll covers a full step, paintContent moves selectedIndex with wrap-around and fires
 * onMenuUnActive_ and onMenuActive_ events built from the labels.
 */
package com.evnenex.mtk.control;

import com.evnenex.mtk.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 圆形轮盘菜单组件。
 * 鼠标或左右键切换菜单。
 */
public final class CarouselMenu extends Widget {

    /**
     * 每帧滚动距离
     */
    public int scrollStep = 2;

    /**
     * 选中的菜单索引
     */
    public int selectedIndex = 0;

    /**
     * 菜单状态 0=默认 1=选中左 2=选中右
     */
    public int arrowState = 0;

    /**
     * 菜单显示文字
     */
    public String[] labels = null;

    /**
     * 0= 待选中菜单箭头
     * 1= 选中菜单箭头向上
     */
    public Image[] arrowImages = new Image[2];
    /**
     * 0= 待选中菜单箭头
     * 1= 选中菜单箭头向上
     */
    public int[] arrowYs = new int[2];


    /**
     * 未选中的菜单图片
     */
    public Image[] normalImages = null;
    /**
     * 选中的菜单图片
     */
    public Image[] selectedImages = null;
    /**
     * 未选中的菜单Y坐标
     */
    public int[] normalYs = null;
    /**
     * 选中的菜单Y坐标
     */
    public int[] selectedYs = null;


    /**
     * 0=默认1=选中
     */
    public Image[] leftButtonImages = null;
    /**
     * 0=默认1=选中
     */
    public Image[] rightButtonImages = null;
    /**
     * Offsets (x, y) of the left and right button images from the widget's x and y; they are read
     * only when the matching image array is set.
     */
    public int[] leftButtonPos = null;
    public int[] rightButtonPos = null;

    /**
     * 间距
     */
    public int gap;
    /**
     * 菜单箭头居中x坐标
     */
    private int centerX;
    /**
     * 菜单箭头宽度
     */
    private int arrowWidth;
    /**
     * 单个菜单占用宽度
     */
    private int itemStep;
    /**
     * 菜单数量
     */
    private int itemCount;
    /**
     * 第一个菜单X坐标
     */
    private int baseX;
    /**
     * 是否正在滚动
     */
    private boolean scrolling = false;
    /**
     * 滚动偏移量
     */
    private int scrollOffset = 0;
    /**
     * 滚动方向
     */
    private byte scrollDir;
    /**
     * 菜单盘可显示的菜单索引
     */
    private int[] visibleIndices = null;
    /**
     * 中心菜单在菜单盘上的索引
     */
    private int centerIndex;
    /**
     * 菜单滚动前菜单盘上选中索引
     */
    private int prevIndex;
    /**
     * 滚动不可响应其他
     */
    private boolean keyLocked = false;

    public CarouselMenu(String id) {
        super(id);
    }

    /**
     * 设置当前选中索引
     *
     * @param index 选中索引
     */
    public final void setSelectedIndex(int index) {
        // Out-of-range indexes are ignored and leave any running scroll untouched; this includes
        // every index while itemCount is still 0 before setLabels.
        if (index < 0 || index > itemCount - 1) {
            return;
        }
        this.selectedIndex = index;
        this.scrollOffset = 0;
        this.scrollDir = 0;
        this.arrowState = 0;
        this.scrolling = false;
        this.keyLocked = false;
        // Clearing the window makes the next paintContent rebuild it and fire onMenuActive_ for
        // the new selection.
        this.visibleIndices = null;
    }


    /**
     * Returns, in order of priority, a focused child's data, then the selected label while this
     * menu holds focus, and otherwise the plain data field.
     */
    public final Object getData() {
        if (children != null && children.size() > 0 && focusedChild != null) {
            return focusedChild.getData();//选中了控件输入参数
        }
        if (isFocused()) {
            return this.labels[this.selectedIndex];//没有选中控件输入参数则输出当前菜单文字
        }
        return data;
    }

    /**
     * 菜单显示的文字
     */
    public final void setLabels(String[] labels) {
        this.labels = labels;
        // itemCount sizes the image arrays that the setters below create lazily, and it bounds
        // every index wrap, so the labels should be set before those setters and before
        // initLayout.
        this.itemCount = labels.length;
    }

    /**
     * 设置未选中的菜单图片
     */
    public final void setNormalImage(int index, Image image) {
        // The array is created on the first call with the current itemCount, so a later setLabels
        // with more labels does not grow it.
        if (this.normalImages == null) {
            this.normalImages = new Image[this.itemCount];
        }
        this.normalImages[index] = image;
    }

    /**
     * 设置选中的菜单图片
     */
    public final void setSelectedImage(int index, Image image) {
        if (this.selectedImages == null) {
            this.selectedImages = new Image[this.itemCount];
        }
        this.selectedImages[index] = image;
    }
    /**
     * 左边按钮
     */
    public final void setLeftButtonImage(int index, Image image) {
        if (this.leftButtonImages == null) {
            this.leftButtonImages = new Image[2];
        }
        this.leftButtonImages[index] = image;
    }
    /**
     * 右边按钮
     */
    public final void setRightButtonImage(int index, Image image) {
        if (this.rightButtonImages == null) {
            this.rightButtonImages = new Image[2];
        }
        this.rightButtonImages[index] = image;
    }

    /**
     * 计算可见菜单索引数组
     */
    private int[] computeVisible() {
        // lw is the room between the content's left edge and the left edge of the centred arrow,
        // shifted by the scroll. A leftward scroll (scrollDir -1) leaves less room on the left and
        // more on the right.
        int lw = this.centerX - this.arrowWidth / 2 - (this.x + this.paddingLeft);
        lw += this.scrollDir * this.scrollOffset;
        // Whole steps fit on the left, plus one more when the leftover exceeds gap, meaning part
        // of an arrow shows. For example, with gap 10 and arrow width 20 (step 30), lw 100 gives 3
        // slots since 100 % 30 = 10, while lw 105 gives 4.
        int lc = lw / this.itemStep;
        if (lw % this.itemStep > this.gap) {
            lc++;
        }
        int rw = this.x + this.width - this.paddingRight - this.centerX - this.arrowWidth / 2;
        rw = rw - this.scrollDir * this.scrollOffset;
        int rc = rw / this.itemStep;
        if (rw % this.itemStep > this.gap) {
            rc++;
        }
        // centerIndex is the slot of the selected item inside the returned array, which holds lc
        // left slots, the centre and rc right slots.
        this.centerIndex = lc;
        int[] indices = new int[lc + rc + 1];
        indices[lc] = this.selectedIndex;
        //左边
        int li = this.selectedIndex;
        // Fills leftwards with the preceding items, wrapping from 0 to the last item; with fewer
        // items than slots, the same item appears in several slots.
        for (int i = lc - 1; i >= 0; i--) {
            --li;
            if (li < 0) {
                li = this.itemCount - 1;
            }
            indices[i] = li;
        }

        //右边
        int ri = this.selectedIndex;
        for (int i = lc + 1; i < indices.length; i++) {
            ++ri;
            if (ri >= this.itemCount) {
                ri = 0;
            }
            indices[i] = ri;
        }
        // baseX places slot i at baseX + i * itemStep, so slot lc lands exactly on centerX before
        // the scroll offset is added.
        this.baseX = this.centerX - lc * this.itemStep;
        return indices;
    }

    public final void initLayout() {
        super.initLayout();
        // centerX is the middle of the content area between the paddings; arrowImages[0] must be
        // set by now because its width fixes the step.
        this.centerX = this.x + this.paddingLeft + (this.width - this.paddingLeft - this.paddingRight) / 2;
        this.arrowWidth = this.arrowImages[0].getWidth();
        this.itemStep = this.gap + this.arrowWidth;
        // Re-applies the current selection to reset scroll state and force the window to be
        // rebuilt on the next paint.
        this.setSelectedIndex(this.selectedIndex);
    }

    /**
     * 绘制菜单
     */
    public final void paintContent(Graphics g) {
        //绘制区裁剪
        g.setClip(frameRect[0], frameRect[1], frameRect[2], frameRect[3]);
        // The first paint after a reset builds the window and announces the selection. During a
        // scroll the window is rebuilt every frame, because the shifted lw and rw change how many
        // slots fit.
        if (this.visibleIndices == null) {
            this.visibleIndices = computeVisible();
            fireEvent("onMenuActive_".concat(this.labels[this.selectedIndex]));
        } else if (this.scrolling) {
            this.visibleIndices = computeVisible();
        }
        //绘制左右侧菜单
        this.prevIndex = this.centerIndex - this.scrollDir;
        for (int i = 0; i < this.visibleIndices.length; i++) {
            // The centre and incoming slots are skipped here because the branches below draw them
            // with the selected or normal look depending on progress.
            if (i == this.centerIndex || i == this.prevIndex) {
                continue;
            }
            g.drawImage(this.arrowImages[0], this.baseX + i * this.itemStep + this.scrollDir * this.scrollOffset, y + this.arrowYs[0], Graphics.HCENTER | Graphics.TOP);
            g.drawImage(this.normalImages[this.visibleIndices[i]], this.baseX + i * this.itemStep + this.scrollDir * this.scrollOffset, y + this.normalYs[this.visibleIndices[i]], Graphics.HCENTER | Graphics.TOP);
        }
        //绘制中间菜单
        if (this.scrollOffset == 0) {
            //停留或滚动完毕直接绘制中间菜单
            g.drawImage(this.arrowImages[1], this.baseX + this.centerIndex * this.itemStep, y + this.arrowYs[1], Graphics.HCENTER | Graphics.TOP);
            g.drawImage(this.selectedImages[this.visibleIndices[this.centerIndex]], this.baseX + this.centerIndex * this.itemStep, y + this.selectedYs[this.visibleIndices[this.centerIndex]], Graphics.HCENTER | Graphics.TOP);
        } else if (this.scrollOffset <= this.itemStep >> 1) {
            //绘制当前菜单
            if (this.prevIndex >= 0 && this.prevIndex < this.visibleIndices.length) {
                // Until the shift reaches half a step, the outgoing centre keeps the selected look
                // and the incoming item looks normal; with itemStep 30, offsets up to 15 draw this
                // way. The bounds check is needed because the incoming slot falls outside the
                // window when the centre is the first or last slot.
                g.drawImage(this.arrowImages[0], this.baseX + this.prevIndex * this.itemStep + this.scrollDir * this.scrollOffset, y + this.arrowYs[0], Graphics.HCENTER | Graphics.TOP);
                g.drawImage(this.normalImages[this.visibleIndices[this.prevIndex]], this.baseX + this.prevIndex * this.itemStep + this.scrollDir * this.scrollOffset, y + this.normalYs[this.visibleIndices[this.prevIndex]], Graphics.HCENTER | Graphics.TOP);
            }
            g.drawImage(this.arrowImages[1], this.baseX + this.centerIndex * this.itemStep + this.scrollDir * this.scrollOffset, y + this.arrowYs[1], Graphics.HCENTER | Graphics.TOP);
            g.drawImage(this.selectedImages[this.visibleIndices[this.centerIndex]], this.baseX + this.centerIndex * this.itemStep + this.scrollDir * this.scrollOffset, y + this.selectedYs[this.visibleIndices[this.centerIndex]], Graphics.HCENTER | Graphics.TOP);
        } else {
            //绘制要选中的菜单
            g.drawImage(this.arrowImages[0], this.baseX + this.centerIndex * this.itemStep + this.scrollDir * this.scrollOffset, y + this.arrowYs[0], Graphics.HCENTER | Graphics.TOP);
            // Past half a step the looks swap: the outgoing centre is drawn normal and the
            // incoming item gets the selected arrow and image.
            g.drawImage(this.normalImages[this.visibleIndices[this.centerIndex]], this.baseX + this.centerIndex * this.itemStep + this.scrollDir * this.scrollOffset, y + this.normalYs[this.visibleIndices[this.centerIndex]], Graphics.HCENTER | Graphics.TOP);
            if (this.prevIndex >= 0 && this.prevIndex < this.visibleIndices.length) {//绘制当前需要要切换的菜单
                g.drawImage(this.arrowImages[1], this.baseX + this.prevIndex * this.itemStep + this.scrollDir * this.scrollOffset, y + this.arrowYs[1], Graphics.HCENTER | Graphics.TOP);
                g.drawImage(this.selectedImages[this.visibleIndices[this.prevIndex]], this.baseX + this.prevIndex * this.itemStep + this.scrollDir * this.scrollOffset, y + this.selectedYs[this.visibleIndices[this.prevIndex]], Graphics.HCENTER | Graphics.TOP);
            }
        }
        //绘制左右按钮
        g.setClip(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
        if (this.leftButtonImages != null) {
            // arrowState 1 highlights the left button and 2 the right one. handleKey sets them for
            // the next and previous directions, and the end of a scroll resets them to 0.
            int i = this.arrowState == 1 ? 1 : 0;
            g.drawImage(this.leftButtonImages[i], x + this.leftButtonPos[0], y + this.leftButtonPos[1], Graphics.TOP | Graphics.LEFT);
        }
        if (this.rightButtonImages != null) {
            int i = this.arrowState == 2 ? 1 : 0;
            g.drawImage(this.rightButtonImages[i], x + this.rightButtonPos[0], y + this.rightButtonPos[1], Graphics.TOP | Graphics.LEFT);
        }
        //菜单滚动
        if (this.scrolling) {
            // The offset grows after drawing, so this frame showed the previous offset; any
            // overshoot past itemStep is dropped when the scroll completes.
            this.scrollOffset += this.scrollStep;
            if (this.scrollOffset >= this.itemStep) {
                int oldindex = this.selectedIndex;
                //滚动完毕
                if (this.scrollDir < 0) {
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.itemCount) {
                        this.selectedIndex = 0;
                    }
                } else {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.itemCount - 1;
                    }
                }
                this.scrollOffset = 0;
                this.scrollDir = 0;
                this.arrowState = 0;
                this.scrolling = false;
                this.keyLocked = false;
                // Rebuilding here, instead of clearing to null, keeps the next paint from firing a
                // second onMenuActive_ on top of the two events below.
                this.visibleIndices = computeVisible();

                fireEvent("onMenuUnActive_".concat(this.labels[oldindex]));//之前选中菜单事件
                fireEvent("onMenuActive_".concat(this.labels[this.selectedIndex]));//当前选中菜单事件
            }
        }

    }

    /**
     * 键盘输入
     */
    protected final byte handleKey(byte type, int key) {
        // A base result of 1 or 3 ends handling here. This method itself returns 1 for events it
        // consumes and 2 for those it leaves alone.
        byte rst = super.handleKey(type, key);
        if (rst == 1 || rst == 3) {
            return rst;
        }
        if (type == 21 && isDirectionKey(key)) {
            if (key == 4 || key == 2) {//下一项
                // While a scroll runs, keyLocked turns further direction keys into no-ops, but
                // they still return 1 so they are consumed instead of passed on.
                if (!this.keyLocked) {
                    this.scrolling = true;
                    this.keyLocked = true;
                    this.scrollDir = -1;
                    this.scrollOffset = 0;
                    this.arrowState = 1;
                }
                return 1;
            } else if (key == 8 || key == 1) {//上一项
                if (!this.keyLocked) {
                    this.scrolling = true;
                    this.keyLocked = true;
                    this.scrollDir = 1;
                    this.scrollOffset = 0;
                    this.arrowState = 2;
                }
                return 1;
            }
        } else if (type == 23 && (key == 4 || key == 8)) {
            return 1;
        } else if (type == 23 && (key == 16 || key == 131072)) {//点击或提交
            // Selection is refused mid-scroll because selectedIndex changes only when the scroll
            // completes, so it would still name the outgoing item.
            if (!this.keyLocked) {
                return toResult(fireEvent("onMenuSelect_".concat(this.labels[this.selectedIndex])));
            }
            return 1;
        }
        return 2;
    }

    protected final byte handlePointer(byte type, int x, int y) {
        byte rst = super.handlePointer(type, x, y);
        if (rst == 1 || rst == 3) {
            return rst;
        }

        // Pointer input is swallowed while a scroll is in progress.
        if (this.keyLocked) {
            return 1;
        }

        // The parameters x and y are the pointer position and shadow the widget's fields, which
        // are reached here through this.y and centerX.
        if (type == 27) {
            int hw = this.arrowImages[1].getWidth() / 2;
            // A hit on the selected arrow selects. Its rectangle is centred on centerX and starts
            // arrowYs[1] below the widget top.
            if (inRect(centerX - hw, this.y + this.arrowYs[1], this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), x, y)) {
                fireEvent("onMenuSelect_".concat(this.labels[this.selectedIndex]));//当前选中菜单事件
                return 1;
            }
            // Only the vertical band of the normal arrows turns a tap into a scroll: left of the
            // centre arrow acts as key 4 and right of it as key 8. Both are routed through
            // handleKey so the lock and state rules stay in one place.
            if (y >= this.y + this.arrowYs[0] && y <= this.y + this.arrowYs[0] + this.arrowImages[0].getHeight()) {

                if (x >= frameRect[0] && x < centerX - hw) {
                    handleKey((byte) 21, 4);
                    return 1;
                }
                if (x > centerX + hw && x < frameRect[0] + frameRect[2]) {
                    handleKey((byte) 21, 8);
                    return 1;
                }
            }
        }
        return 2;
    }

}
