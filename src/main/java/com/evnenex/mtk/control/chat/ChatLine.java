package com.evnenex.mtk.control.chat;

/**
 * One laid-out run of a chat message: a piece of text or a single emoticon cell. ChatMessage
 * builds them (ChatMessage.lines), ChatMessageView draws them and ChatPanel moves the caret over
 * them.
 */
public final class ChatLine {
    /** 0 = text, 1 = emoticon cell */
    public int kind;
    /** index of the wrapped line this run sits on */
    public int lineIndex;
    /** offset of the run in the message text */
    public int startIndex;
    /** position in the message; for an emoticon y is centred on the text row */
    public int x;
    public int y;
    /** top of the text row the run sits on */
    public int baseY;
    /** text color */
    public int color;
    /** the text of a text run */
    public String content;
    /** characters the run covers (for an emoticon, the length of its face string) */
    public int length;
    /** width in pixels */
    public int width;
    /** the run starts its line */
    public boolean firstInLine;
    /** the run ends its line */
    public boolean lastInLine;
    /** position of the emoticon cell in the face image */
    public int iconX;
    public int iconY;
}
