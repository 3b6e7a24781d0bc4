/*
 * Lays out one chat message for a ChatPanel: the constructor builds a header from sender, target,
 * channel and message type, then splits the header and the spoken text into positioned ChatLine
 * pieces stored in lines. layoutText breaks text at explicit newlines, at the panel width and
 * around face strings from owner.faceStrings, which become icon pieces cut from owner.faceImage.
 * Both layout calls share lineIndex, so row numbers run on from the header into the body, and the
 * body starts at the y the header call returned. ChatMessageView reads the resulting height and
 * lines to draw the message.
 */
package com.evnenex.mtk.control.chat;

import java.util.Vector;

public final class ChatMessage {

    /** 该消息的最大宽度 */
    public int maxWidth;
    /** 该消息的高度 */
    public int height; //pixel
    /**
     * ChatLine pieces in layout order, each either a text run (kind 0) or a face icon (kind 1),
     * with x and y relative to the message's top-left corner.
     */
    public Vector lines = new Vector(); //vector of ChatLine
    public ChatPanel owner = null;
    public String senderName = null;
    public String targetName = null;
    public String text = null;
    public byte messageType = 0;
    /**
     * Row counter shared by both layoutText calls; once the constructor ends it holds the index of
     * the last row, which is why getLineCount adds one.
     */
    private int lineIndex = 0; //message中当前的行索引
    /**
     * Decimal length of the original text, e.g. "hello" gives "5".
     */
    public String lengthText = null;
    private String verb = "说";

    /**
     * 聊天框中的消息的构造函数
     * @param owner 聊天窗口
     * @param panelWidth 聊天框的宽度
     * @param senderType 消息类型
     * @param senderName 发言者的姓名
     * @param tagetName 发言的对象，为空表示普通发言
     * @param initText 实际所说的话
     * @param channel 频道
     * @param systemColor 标题文字颜色
     * @param talkColor 聊天颜色
     * @param channelName 频道名称
     */
    public ChatMessage(ChatPanel owner, int panelWidth, int senderType,
                       String senderName, String tagetName, String initText,
                       int channel, int systemColor, int talkColor,
                       String channelName) {

        maxWidth = panelWidth;
        this.owner = owner;
        this.senderName = senderName;
        this.targetName = tagetName;
        this.messageType = (byte) senderType;
        text = initText;
        lengthText = String.valueOf(text.length());
        String headText = null;

        // The locale is fixed here, so the English verb and phrasing are used; e.g. sender Bob on
        // channel World gives the header "Bob says (World):" followed by a newline.
        String locale = "en_US";
        if (locale.startsWith("en")) {
            verb = " says";
        }

        if (senderName != null) { //有发言者
            if (tagetName == null) { //没有发言对象
                if (senderType == 2) {
                    //类型2：文本直接接在发言者名字后
                    headText = senderName + initText;
                    // Clearing initText means the whole message is laid out in systemColor,
                    // without face icons and without a trailing newline in the header.
                    initText = "";
                }
                else {
                    headText = senderName + verb + " (" + channelName + "):\n";
                }
            }
            else {
                if (channel == 0) { //频道为0时为普通对话，否则为悄悄话
                    if (locale.startsWith("en")) {
                        // The verb agrees with the sender: a name starting with "you", ignoring
                        // case, gives "are", e.g. "You are talking with Ann:(World)".
                        headText = senderName +
                                   (senderName.toLowerCase().
                                    startsWith("you") ? " are" : " is") +
                                   " talking with " + tagetName + ":(" +
                                   channelName + ")" + "\n";
                    }
                    else {
                        headText = senderName.concat("对").concat(tagetName).concat(
                                "说:(") + channelName + ")" + "\n";
                    }
                }
                else {
                    if (locale.startsWith("en")) {
                        headText = senderName +
                                   (senderName.toLowerCase().
                                    startsWith("you") ? " are" : " is") +
                                   " talking with " + tagetName +
                                   " privately :(" + channelName + ")" + "\n";
                    }
                    else {
                        headText = senderName.concat("悄悄对").concat(tagetName).concat(
                                "说:(") + channelName + ")" + "\n";
                    }
                }
            }
        }
        else {
            // Without a sender only type 2 gets a header, namely the text itself; other types
            // leave headText null and only the body is laid out.
            if (senderType == 2) {
                headText = initText;
                initText = "";
            }
        }

        // From here on, lineIndex counts rows across the header and the body together.
        lineIndex = 0;
        int rowY = 0;
        if (headText != null) {
            // The header starts half a line spacing below the top as padding. Every header except
            // type 2 ends in a newline, so the body begins on a fresh row at the y returned here.
            rowY = layoutText(headText, maxWidth, systemColor,
                                      owner.lineSpacing / 2, false);
        }

        // layoutText returns the top of its last row, so the height adds one font height and the
        // bottom half spacing. E.g. font height 12 and spacing 4 with a one-line header: the
        // header sits at y 2, its newline moves to 18, a one-row body stays at 18, and height = 18
        // + 12 + 2 = 32.
        rowY = layoutText(initText, maxWidth, talkColor, rowY, true);
        height = rowY + owner.font.getHeight() + owner.lineSpacing / 2;
    }

    public final int getLineCount() {
        return lineIndex + 1; //计算出message中总行数
    }

    /**
     * Appends pieces for text starting at row top beginY and returns the top y of the last row
     * used; only text laid out with drawImage true is searched for faces.
     */
    private int layoutText(String text, int maxWidth, int textColor,
                           int beginY, boolean drawImage) {
        int curPosX = 0; //当前X位置
        int curPosY = beginY; //当前Y位置
        ChatLine aLine;
        int stringWidth; //当前字符的宽度
        char testChar;
        Vector faceVector = null; //vector of int[3]

        if (drawImage) { //for Talk Message
            faceVector = new Vector();
            int curFindPos = 0;
            int tempFindPos;
            int tempFaceId;
            // First pass: take the earliest occurrence of any face string at or after curFindPos,
            // record {position, length, faceId}, then continue after that match. This keeps
            // faceVector sorted by position with no overlapping matches; at equal positions the
            // lower faceId wins because the comparison is strict.
            do { //遍历所有的face图片（看看可替换的face字符是否存在）
                tempFindPos = -1;
                tempFaceId = 0;
                for (int faceId = 0; faceId < owner.faceStrings.length;
                     faceId++) {
                    int findPos = text.indexOf(owner.faceStrings[faceId],
                            curFindPos);
                    if (findPos >= 0) {
                        if (tempFindPos < 0) {
                            tempFindPos = findPos;
                            tempFaceId = faceId;
                        }
                        else if (findPos < tempFindPos) {
                            tempFindPos = findPos;
                            tempFaceId = faceId;
                        }
                    }
                }

                //查找到最接近的face索引号（<0表示没有找到）并将其放在faces队列中
                //同时，也查找到下一个最近的索引
                if (tempFindPos >= 0) {
                    faceVector.addElement(new int[] {
                                          tempFindPos,
                                          owner.faceStrings[tempFaceId].length(),
                                          tempFaceId
                    });
                    curFindPos = tempFindPos + owner.faceStrings[tempFaceId].length();
                }
            } while (tempFindPos >= 0 && curFindPos < text.length());
        }

        //将文本转换成char[]

        char[] srcChars = text.toCharArray();
        int srcBeginIndex = 0; //要处理的当前行的开始索引
        int lineWidth = 0;
        // Second pass: lineWidth sums character widths since srcBeginIndex. A text run is emitted
        // when a face, a newline or a width overflow is reached, and the leftover text is emitted
        // after the loop.
        for (int i = 0; i < srcChars.length; i++) {
            if (faceVector != null && faceVector.size() > 0) { //如果face图片存在
                int[] faceAinfo = (int[]) faceVector.elementAt(0);
                // A face at i first flushes the pending text run onto the current row without
                // marking it last, since the icon follows it on the same row.
                if (i == faceAinfo[0]) { //在该位置生成face图片
                    faceVector.removeElementAt(0); //总是从第一个删除
                    if (i > srcBeginIndex) {
                        aLine = new ChatLine();
                        aLine.kind = 0;
                        aLine.lineIndex = lineIndex;
                        aLine.startIndex = srcBeginIndex;
                        aLine.x = curPosX;
                        aLine.y = curPosY;
                        aLine.baseY = curPosY;
                        aLine.color = textColor;
                        aLine.content = new String(srcChars, srcBeginIndex,
                                i - srcBeginIndex);
                        aLine.length = aLine.content.length();
                        aLine.width = owner.font.stringWidth(aLine.content);
                        aLine.firstInLine = curPosX == 0;
                        lines.addElement(aLine);
                        curPosX += aLine.width;
                    }
                    // The icon stays on this row only if its whole cell fits; otherwise the
                    // previous piece is marked as ending the row, and the icon opens a new row at
                    // x 0.
                    if (curPosX + owner.cellWidth <= maxWidth) {
                        aLine = new ChatLine();
                        aLine.kind = 1;
                        aLine.length = faceAinfo[1];
                        aLine.lineIndex = lineIndex;
                        aLine.startIndex = i;
                        aLine.x = curPosX;
                        // Centres the cell vertically within the font height; e.g. font height 16
                        // and cell height 12 shift it down by 2.
                        aLine.y = curPosY +
                                  (owner.font.getHeight() - owner.cellHeight) /
                                  2;
                        aLine.baseY = curPosY;
                        aLine.width = owner.cellWidth;
                        aLine.iconX = getCellX(faceAinfo[2]);
                        aLine.iconY = getCellY(faceAinfo[2]);
                        aLine.firstInLine = curPosX == 0;
                        lines.addElement(aLine);
                        curPosX += aLine.width;
                    }
                    else {
                        (aLine = (ChatLine) lines.elementAt(lines.size() - 1)).
                                lastInLine = true;
                        lineIndex++;
                        curPosY += owner.font.getHeight() + owner.lineSpacing;
                        aLine = new ChatLine();
                        aLine.kind = 1;
                        aLine.length = faceAinfo[1];
                        aLine.lineIndex = lineIndex;
                        aLine.startIndex = i;
                        aLine.x = 0;
                        aLine.y = curPosY +
                                  (owner.font.getHeight() - owner.cellHeight) /
                                  2;
                        aLine.baseY = curPosY;
                        aLine.width = owner.cellWidth;
                        aLine.iconX = getCellX(faceAinfo[2]);
                        aLine.iconY = getCellY(faceAinfo[2]);
                        aLine.firstInLine = true;
                        lines.addElement(aLine);
                        curPosX = aLine.width;
                    }
                    // Skips the rest of the face string (the loop's i++ adds the last step) and
                    // restarts text right after it.
                    i += faceAinfo[1] - 1;
                    srcBeginIndex = i + 1;
                    lineWidth = 0; //从下一个字符开始
                    continue;
                }
            }
            testChar = srcChars[i];
            stringWidth = owner.font.charWidth(testChar);
            lineWidth += stringWidth;
            // A newline ends the row and is never part of a run. An empty run, such as a blank
            // line, adds no piece but still advances y and lineIndex.
            if (testChar == '\n') {
                if (i > srcBeginIndex) {
                    aLine = new ChatLine();
                    aLine.kind = 0;
                    aLine.lineIndex = lineIndex;
                    aLine.x = curPosX;
                    aLine.y = curPosY;
                    aLine.baseY = curPosY;
                    aLine.color = textColor;
                    aLine.content = new String(srcChars, srcBeginIndex,
                                               i - srcBeginIndex);
                    aLine.length = aLine.content.length();
                    aLine.width = owner.font.stringWidth(aLine.content);
                    aLine.startIndex = srcBeginIndex;
                    aLine.firstInLine = curPosX == 0;
                    aLine.lastInLine = true;
                    lines.addElement(aLine);
                }
                curPosY += owner.font.getHeight() + owner.lineSpacing;
                srcBeginIndex = i + 1;
                lineWidth = 0;
                curPosX = 0;
                lineIndex++;
            }
            else if (curPosX + lineWidth > maxWidth && i > 0) {
                // Overflow: the run ends before char i, and i-- makes that char be read again at x
                // 0 on the next row. E.g. maxWidth 100 with 12-pixel chars from x 0: the ninth
                // char brings lineWidth to 108, so eight chars stay and the ninth opens the next
                // row. The i > 0 test keeps the very first char on its row whatever its width.
                if (i > srcBeginIndex) {
                    aLine = new ChatLine();
                    aLine.kind = 0;
                    aLine.lineIndex = lineIndex;
                    aLine.x = curPosX;
                    aLine.y = curPosY;
                    aLine.baseY = curPosY;
                    aLine.color = textColor;
                    aLine.content = new String(srcChars, srcBeginIndex,
                                               i - srcBeginIndex);
                    aLine.length = aLine.content.length();
                    aLine.width = owner.font.stringWidth(aLine.content);
                    aLine.startIndex = srcBeginIndex;
                    aLine.firstInLine = curPosX == 0;
                    aLine.lastInLine = true;
                    lines.addElement(aLine);
                }
                curPosY += owner.font.getHeight() + owner.lineSpacing;
                srcBeginIndex = i;
                i--;
                lineWidth = 0;
                curPosX = 0;
                lineIndex++;
            }
        }
        // Flushes text after the last break or face. Afterwards the last piece is marked
        // lastInLine even when it is an icon; with empty text no piece is added, and the mark
        // lands on the last header piece.
        if (srcChars.length > srcBeginIndex) {
            aLine = new ChatLine();
            aLine.kind = 0;
            aLine.lineIndex = lineIndex;
            aLine.x = curPosX;
            aLine.y = curPosY;
            aLine.baseY = curPosY;
            aLine.color = textColor;
            aLine.content = new String(srcChars, srcBeginIndex,
                                       srcChars.length - srcBeginIndex);
            aLine.length = aLine.content.length();
            aLine.width = owner.font.stringWidth(aLine.content);
            aLine.startIndex = srcBeginIndex;
            aLine.firstInLine = curPosX == 0;
            aLine.lastInLine = true;
            lines.addElement(aLine);
        }
        (aLine = (ChatLine) lines.elementAt(lines.size() - 1)).lastInLine = true;
        return curPosY;
    }

    /**
     * Face cells are read row-major from a sheet with faceImage width / cellWidth columns; e.g.
     * width 64 and cell 16 give 4 columns, so index 6 sits at x 32.
     */
    private int getCellX(int index) {
        return index % (owner.faceImage.getWidth() / owner.cellWidth) *
                owner.cellWidth;
    }

    /**
     * Row of the cell times cellHeight; index 6 with 4 columns is row 1.
     */
    private int getCellY(int index) {
        return index / (owner.faceImage.getWidth() / owner.cellWidth) *
                owner.cellHeight;
    }
}
