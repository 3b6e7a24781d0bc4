/*
 * Widget that draws one laid-out ChatMessage and opens the panel's edit form when tapped. Its size
 * is copied from the message at construction, and painting walks message.lines, drawing text runs
 * as strings and face pieces as one cell of the shared face sheet.
 */
package com.evnenex.mtk.control.chat;

import com.evnenex.mtk.Widget;

import javax.microedition.lcdui.Graphics;

public final class ChatMessageView
    extends Widget {
    /** 该控件所表示的消息对象 */
    public ChatMessage message = null;
    /** 是否显示背景栏 */
    public boolean showBackground = true;
    /** 由ChatPanel设置，绘制时不读取（消息在ChatMessage中已折行） */
    public boolean wrapText = false;

    /**
     * 消息控件的构造方法
     * @param name 窗口名
     * @param aMessage 消息对象
     */
    public ChatMessageView(String name, ChatMessage aMessage) {
        super(name);
        message = aMessage;
        width = aMessage.maxWidth;
        height = aMessage.height;
    }

    /**
     * 绘制消息的文字和表情图片
     * @param g 绘制图像
     */
    public final void paintContent(Graphics g) {
        if (boundsRect == null) {
            return;
        }

        if (message == null) {
            return;
        }

        // All drawing is clipped to boundsRect (x, y, width, height), and each piece's coordinates
        // are offset by the widget's position.
        g.setClip(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
        if (showBackground && isFocused()) { //如果可显示背景
            g.setColor(message.owner.panelBackground);
            g.fillRect(x, y, width, height);
        }
        ChatLine aLine;
        g.setFont(message.owner.font);
        for (int i = 0; i < message.lines.size(); i++) {
            aLine = (ChatLine) message.lines.elementAt(i);
            if (aLine.kind == 0) {
                g.setColor(aLine.color);
                g.drawString(aLine.content, x + aLine.x, y + aLine.y,
                             Graphics.LEFT | Graphics.TOP);
            }
            else {
                // The whole sheet is drawn shifted back by the cell's offset so that, under the
                // clip from clipTo, only that cell shows. The widget clip is then restored for the
                // pieces that follow.
                if (clipTo(g, boundsRect, x + aLine.x, y + aLine.y,
                      message.owner.cellWidth, message.owner.cellHeight)) {
                    g.drawImage(message.owner.faceImage,
                                x + aLine.x - aLine.iconX,
                                y + aLine.y - aLine.iconY,
                                Graphics.LEFT | Graphics.TOP);
                    g.setClip(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
                }
            }
        }
    }

    /**
     * 事件处理
     * @param eventType 事件类型
     * @param x 指针的x坐标
     * @param y 指针的y坐标
     * @return 总是返回1
     */
    protected final byte handlePointer(byte eventType,
                               int x, int y) {
        // Event type 27 inside the widget opens the edit form with the full message text, but only
        // when the parent is a ChatPanel.
        if (eventType == 27) {
            if (contains(x, y)) { //点击该控件时打开编辑窗口
                if (parent != null) {
                    if (parent instanceof ChatPanel) {
                        ((ChatPanel) parent).showEditForm(null, "你的发言",
                                message.text);
                    }
                }
            }
        }
        return 1; //总是返回1，屏蔽传入的消息
    }
}
