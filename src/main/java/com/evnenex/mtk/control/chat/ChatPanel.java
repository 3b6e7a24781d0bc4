/*
 * A full-screen chat widget that wires together three named child widgets: a history list, a
 * toolbar and an input panel, bound once all three have been added through onChildChanged.
 * Incoming messages are queued as eight-element string arrays by enqueueMessage. Each paint drains
 * one of them into a wrapped bubble in the history list, and the oldest bubble is dropped once
 * maxMessages is reached. Text is typed in a native form (showEditForm, then commandAction) and
 * shown as a wrapped ChatMessageView inside the input panel. A caret is drawn over that view and
 * moved across its ChatLine segments by keys or pointer. A face grid popup (inputMode 2) inserts a
 * face string at the caret, and sending echoes the text locally and posts it with
 * gameScreen.sendPacket.
 */
package com.evnenex.mtk.control.chat;

import com.evnenex.GameScreen;
import com.evnenex.MainMIDlet;
import com.evnenex.MessageProcessor;
import com.evnenex.commons.GameSettings;
import com.evnenex.commons.SpriteFrame;
import com.evnenex.mtk.Widget;
import com.evnenex.mtk.control.ListControl;
import com.evnenex.mtk.control.LayoutControl;
import com.evnenex.mtk.control.ScrollBar;
import com.evnenex.protocol.ScriptEvent;
import com.evnenex.protocol.ValueTable;
import com.evnenex.util.CommonUtil;
import com.evnenex.util.Logger;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * 该控件用来实现游戏的聊天
 */
public final class ChatPanel extends Widget implements CommandListener {
    /**
     * Used only to log the over-length warning when a face insertion would exceed maxChars.
     */
    private Logger logger = Logger.forClass(getClass());
    /**
     * 最多显示信息条数
     */
    public int         maxMessages         = 50;
    /**
     * 文字的高度
     */
    public int         lineHeight;
    /**
     * 聊天发言缓冲区
     */
    public String      text                = "";
    /**
     * 默认字体
     */
    public Font        font                = GameSettings.defaultFont;
    /**
     * 行间距
     */
    public int         lineSpacing         = 2;
    /**
     * listscreen里的内边框框大小
     */
    public int         listInsetTop        = 2;
    /**
     * Applied to the list by initListScroll; bindScrollPanel adds the scroll bar's width to the
     * right inset when it sets paddingRight.
     */
    public int         listInsetBottom     = 2;
    public int         listInsetLeft       = 2;
    public int         listInsetRight      = 2;
    /**
     * listscreen控件
     */
    public ListControl listScreen          = null;
    /**
     * 历史回话区的背景色
     */
    public int         backgroundColor     = 0xe2f7fe;
    /**
     * 历史消息列表的名字
     */
    public String      listName            = "chatList";
    /**
     * 默认字体颜色
     */
    public int         defaultColor        = 0x207ab5;
    /**
     * Flag value used for locally sent messages, and as the fallback when element 6 of a queued
     * message is null.
     */
    public int         defaultFlag         = 0;
    /**
     * 历史回话区的背景图片
     */
    public Image       backgroundImage     = null;
    /**
     * 历史消息列表的滚动条
     */
    public ScrollBar   scrollPanel         = null;
    /**
     * Copied from the bound scroll bar's width and stays 0 when no scroll bar named scrollName
     * exists.
     */
    public int         scrollBarWidth      = 0;
    /**
     * Drawn by paintBackground over the highlight rectangle whenever it is not negative; the
     * rectangle fields start at 0, so nothing shows until they are set.
     */
    private int        highlightColor      = 0xa1f7ff;
    public int         highlightX;
    public int         highlightY;
    public int         highlightWidth;
    public int         highlightHeight;
    public String      scrollName          = "chatListScroll";
    /**
     * Gap between the screen bottom and the bottom edge of the face grid box, used both when
     * laying out the box and when drawing the face image.
     */
    private int        bottomMargin        = 23;
    /**
     * 当前状态
     */
    private int        state               = 2;
    /**
     * 0 means caret editing in the input panel and 2 means the face grid is open; a cancel key
     * turns 1 back into 0.
     */
    private int        inputMode           = 0;
    /**
     * 表情选择框弹出时设置该标志
     */
    private int        faceSelectFlag      = 0;
    public int         panelBackground     = 0xfcffa7;
    /**
     * 表情选择框的图片
     */
    public Image       faceImage           = null;
    /**
     * Size of one face in faceImage; computeLayout divides the image size by these to get the
     * grid's columns and rows.
     */
    public int         cellWidth           = 20;
    public int         cellHeight          = 20;
    /**
     * Text inserted for each face index; its length caps the index reachable with keys.
     */
    public String[]    faceStrings         = null;
    /**
     * 输入框对应的Item
     */
    private ChatMessageView inputBubble        = null;
    public String      inputName           = "chatInput";
    public LayoutControl inputPanel          = null;
    public String      inputPanelName      = "chatInputPanel";
    /**
     * Forced onto the input panel's height by initInputPanel; scrollToCursor uses it minus padding
     * as the visible text height.
     */
    public int         inputPanelHeight    = 50;
    /**
     * Inset on all four sides of the input panel; the caret and the input bubble are offset from
     * the panel origin by this amount.
     */
    public int         panelPadding        = 2;
    /**
     * 底栏
     */
    public LayoutControl toolBar               = null;
    public String      toolBarName         = "toolBarPanel";
    /**
     * 光标闪烁计数
     */
    private int        cursorBlink         = 0;
    /**
     * 光标的位置
     */
    private int cursorX;
    private int cursorY;

    /**
     * Colour of the length text drawn above the input panel.
     */
    private int        textColor           = 0xffffff;
    /**
     * 输入框背景色
     */
    private int        bubbleColor         = 0x9de6ff;
    /**
     * Style flags passed to every ChatMessage built for the input bubble.
     */
    public int         styleFlags          = 0x6cb2;
    /**
     * 输入栏能输入最多文字
     */
    private int        maxChars            = 70;
    /**
     * Stays null until setMaxChars runs; computeLayout checks it to make sure the hint is built
     * once.
     */
    private String     maxCharsHint        = null;
    /**
     * 输入框
     */
    private TextField  inputField          = null;
    /**
     * 公开说/悄悄话 选择
     */
    private ChoiceGroup visibilityChoice    = null;
    /**
     * 取消,和确认按钮
     */
    private Command    cancelCommand       = null;
    private Command    okCommand           = null;
    /**
     * 表情按钮的名字
     */
    public String      faceButtonName      = "toolBar_face";
    /**
     * Row-major index into the face grid: row is faceIndex / faceColumns and column is faceIndex %
     * faceColumns.
     */
    private int        faceIndex           = 0;
    /**
     * 表情选择框的内边距
     */
    private int        gridPadding         = 8;
    /**
     * Outer and inner outline colours of the face grid box, drawn one pixel apart.
     */
    private int        borderColor         = 0x2d93d5;
    private int        innerBorderColor    = 0x7bf7ff;
    /**
     * 表情选择框背景色
     */
    private int        faceBoxBackground   = 0xffffff;
    /**
     * 当前选中的表情的高亮色
     */
    private int        selectionColor      = 0x37e1ec;
    /**
     * Grid dimensions and box geometry, all derived in computeLayout from faceImage,
     * cellWidth/cellHeight, gridPadding and bottomMargin.
     */
    private int        faceColumns;
    private int        faceRows;
    private int        faceBoxX;
    private int        faceBoxY;
    private int        faceBoxWidth;
    private int        faceBoxHeight;
    /**
     * Looked up by name in the toolbar; it is disabled at bind time and receives focus when a tap
     * opens the face grid.
     */
    Widget faceButton=null;

    
    /**
     * Gives each history bubble a unique name suffix and wraps back to 0 at Integer.MAX_VALUE.
     */
    private int itemCounter;
    /**
     * 输入内容的纵向滚动量
     */
    private int inputScrollY;
    /**
     * 光标所在的segment的index
     */
    private int activeSegment = -1;
    /**
     * 光标所在的segment中字符的index
     */
    private int activeCharIndex = 0;
    /**
     * 部分初始化数据已完成标志
     */
    private boolean initialized=false;
    /**
     * 没有分派的消息队列
     */
    private Vector pendingMessages=new Vector();
    /**
     * 回复对象的名字
     */
    private String pendingText=null;    
    /**
     * 公开说/悄悄话 的选中项
     */
    private int visibilityIndex=0;
    /**
     * 输入框的hint
     */
    private String hintText="你的发言";
    
    /**
     * Must be at least 0 for the focused history item to be acted on.
     */
    public int selectedItem;
    
    /**
     * Counts arrivals of the three required child names in onChildChanged and resets to 0 after
     * binding.
     */
    public int loadedCount=0;
    
    /**
     * When null, postChat sends nothing; otherwise the path before '?' becomes requestPath and the
     * query pairs become extra values.
     */
    public String requestUrl=null;

    public ChatPanel(String name) {
        super(name);
        //如果语言环境是英语
        if ("en_US".startsWith("en"))
          hintText="Your message";
    }

    /**
     * Forces full-screen bounds before the base layout runs; computeLayout runs only until
     * initialized is set.
     */
    public final void initLayout() {
        x = 0;
        y = 0;
        width = GameSettings.screenWidth;
        height = GameSettings.screenHeight;
        super.initLayout();
        if (!initialized)
        {
            computeLayout();
        }
    }
    /**
     * 初始化布局数据
     */
    private void computeLayout() {
        // The hint must exist before use, so the current limit is pushed through setMaxChars if
        // nothing has built it yet; faceImage must be set before this runs, since every box
        // dimension reads it.
        if (maxCharsHint==null)
           setMaxChars(maxChars); 
        lineHeight = font.getHeight();
        // Raises the spacing so that one text line plus its gap is at least as tall as a face
        // cell; with a font height of 16 and cellHeight 20, spacing becomes max(2, 4) = 4.
        lineSpacing = Math.max(lineSpacing, cellHeight - lineHeight);
        // Centres the box horizontally; for a 240-wide screen, a 160-wide image and padding 8,
        // faceBoxX = (240-160)/2-8 = 32 and faceBoxWidth = 176.
        faceBoxX = (GameSettings.screenWidth - faceImage.getWidth()) / 2 - gridPadding;
        // Places the box so its bottom sits bottomMargin above the screen bottom; its inner top
        // (faceBoxY + gridPadding) matches the top of the image drawn in paintInput.
        faceBoxY = GameSettings.screenHeight - bottomMargin - gridPadding * 2 - faceImage.getHeight();
        faceBoxWidth  = gridPadding * 2 + faceImage.getWidth();
        faceBoxHeight = gridPadding * 2 + faceImage.getHeight();
        // Whole cells only; a 160x60 image with 20x20 cells gives 8 columns and 3 rows.
        faceColumns = faceImage.getWidth() / cellWidth;
        faceRows    = faceImage.getHeight() / cellHeight;
        initialized=true;
        resetState();
    }
    
    /**
     * @param maxChars The maxChars to set.
     */
    public final void setMaxChars(int maxChars) {
        // The limit is used both as the TextField capacity in showEditForm and as the length cap
        // in insertFace.
        this.maxChars = maxChars;
        maxCharsHint="发言("+maxChars+"字以内)";
    }
    
    /**
     * 绑定历史消息列表的滚动条
     */
    private void bindScrollPanel()
    {
        // Finds the scroll bar among the list's own children; when it is absent, the list keeps
        // its plain right inset.
        scrollPanel = (ScrollBar)listScreen.children.findByName(scrollName);
        if (scrollPanel != null) {
            scrollPanel.sizeMode = 1;
            scrollBarWidth = scrollPanel.width;
            // With an inset of 2 and a 6-pixel bar, paddingRight becomes 8, so list items never
            // sit under the bar.
            listScreen.paddingRight=listInsetRight+scrollBarWidth;
            scrollPanel.autoHide=true;
        }
    }

    /**
     * @param text The text to set.
     */
    public final void setText(String text) {
        // String.valueOf turns a null argument into the four-character text "null" rather than
        // storing null.
        this.text = String.valueOf(text);
    }


    public final void paint(Graphics g) {
        if (visible && !isDestroyed()) {
            // Only one queued message is turned into a bubble per frame, so a burst of messages
            // shows up over several paints.
            if (pendingMessages.size()>0)
                dispatchPending();
            g.setFont(font);
            // Order matters: the list background goes under the children, and the caret or face
            // grid drawn by paintInput goes on top of them.
            paintBackground(g);
            super.paint(g);
            paintInput(g);
        }
    }

    /**
     * 绘制历史消息区的背景
     * @param g
     */
    private void paintBackground(Graphics g) {
        // Resets the clip to the whole screen so the fills are not cut by any clip left from
        // earlier drawing.
        g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        // A negative colour turns the fill off.
        if (backgroundColor >= 0 && listScreen!=null) {
            g.setColor(backgroundColor);
            g.fillRect(listScreen.x, listScreen.y, listScreen.width, listScreen.height);
        }
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, listScreen.x, listScreen.y, Graphics.TOP | Graphics.LEFT);
        }
        if (highlightColor >=0) {
            g.setColor(highlightColor);
            g.fillRect(highlightX, highlightY, highlightWidth, highlightHeight);
        }
    }

    /**
     * 绘制底边条输入框的样式
     * @param g
     */
    private void paintInput(Graphics g) {
        g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        g.setColor(textColor);
        if (inputBubble!=null)
        {
            // The length text is right-aligned 2 pixels from the screen edge, 11 pixels plus half
            // a font height above the input panel.
            g.drawString(inputBubble.message.lengthText,GameSettings.screenWidth-2, inputPanel.y-11-font.getHeight()/2, Graphics.TOP | Graphics.RIGHT);
        }
        if (inputMode == 0 && inputPanel != null && inputPanel.isFocused()) {
            g.setColor(0x000000);
            // The caret shows while cursorBlink % 20 is 11..19, so it is on for 9 of every 20
            // painted frames; the counter only advances while this branch runs.
            if (cursorBlink % 20 > 10)
            {
                // Two one-pixel lines form a 2-pixel caret, inset 2 pixels from the top and bottom
                // of the text line.
                g.drawLine(inputPanel.x + panelPadding + cursorX, inputPanel.y + panelPadding + cursorY + 2,
                        inputPanel.x + panelPadding + cursorX, inputPanel.y + panelPadding + cursorY + lineHeight - 2);
                g.drawLine(inputPanel.x + panelPadding + cursorX+1, inputPanel.y + panelPadding + cursorY + 2,
                        inputPanel.x + panelPadding + cursorX+1, inputPanel.y + panelPadding + cursorY + lineHeight - 2);
                
            }
            cursorBlink++;
        }
        else if (inputMode == 2) { // 表情选择框
            //绘制表情选择框及其边框
            g.setColor(faceBoxBackground);
            g.fillRoundRect(faceBoxX, faceBoxY, faceBoxWidth, faceBoxHeight, 5, 5);
            g.setColor(innerBorderColor);
            g.drawRoundRect(faceBoxX+1, faceBoxY+1, faceBoxWidth-3, faceBoxHeight-3, 5, 5);
            g.setColor(borderColor);
            g.drawRoundRect(faceBoxX, faceBoxY, faceBoxWidth-1, faceBoxHeight-1, 5, 5);
            //绘制表情序号 faceIndex选中的高亮背景框
            g.setColor(selectionColor);
            // The highlighted cell follows faceIndex; with 8 columns, index 10 is row 1, column 2,
            // so the cell starts 40 pixels right and 20 pixels down from the box's inner corner.
            g.fillRoundRect(faceBoxX + gridPadding + (faceIndex%faceColumns) * cellWidth, 
                    faceBoxY + gridPadding + (faceIndex/faceColumns) * cellHeight, 
                    cellWidth, cellHeight, 5, 5);
           //在屏幕底部中央显示表情图片
            g.drawImage(faceImage, GameSettings.screenWidth/2,GameSettings.screenHeight - bottomMargin - gridPadding,Graphics.HCENTER|Graphics.BOTTOM);
        }
    }

    /**
     * Runs only when the base handler returned neither 1 nor 3; the result defaults to 2, and 1
     * marks the event consumed. The branches handle event 21 with key codes 1, 2, 4 and 8 for the
     * four directions, and event 23 with 16, 131072 and 262144.
     */
    protected final byte handleKey(byte eventType, int keyCode) {
        byte ret;
        if ((ret = super.handleKey(eventType, keyCode)) != 1 && ret != 3) {
            //如果未处理也未失去焦点
            ret = 2;
            if (state == 1) {
                if (eventType == 21) {
                    if (keyCode == 1) {
                        // Scrolls the history by one line pitch (lineHeight + lineSpacing); only
                        // the downward key reports the event as consumed.
                        listScreen.scrollBy(lineSpacing + lineHeight);
                    }
                    else if (keyCode == 2) {
                        listScreen.scrollBy(-lineSpacing - lineHeight);
                        ret = 1;
                    }
                }
                else if (eventType == 23) {
                    //CANCEL = 0x40000
                    if (keyCode == 262144) {
                        // Cancel in this state leaves the chat by firing the onChatExit event to
                        // script.
                        fireEvent("onChatExit");
                    }
                }
            }
            else if (state == 1 && eventType == 23) {
                if (keyCode != 16 && keyCode != 131072) {
                    //CANCEL = 0x40000
                    if (keyCode == 262144) {
                        state = 0;
                        listScreen.unselect();
                        listScreen.visible = false;
                        listScreen.setFocusChild(null);
                        setFocusChild(null);
                        //退出切换到另一个widget
                        getManager().requestFocus(this);
                    }
                }
                else if (listScreen.focusedChild!=null && selectedItem>=0) {
                    ChatMessageView msg=(ChatMessageView)listScreen.focusedChild;
                    switch (msg.message.messageType)
                    {
                        case 0:
                            pendingText = msg.message.senderName;
                            if (!GameSettings.emptyText.equals(pendingText) && !pendingText.equals("你"))
                                new StringBuffer().append("回复").append(pendingText).append("(").append(maxChars)
                                        .append("字以内)").toString();
                            else
                                pendingText=null;
                            state=3;inputMode=0;visibilityIndex=0;
                            //退出切换到另一个widget，清空listscreen的focus,然后呈现在前台
                            listScreen.unselect();
                            listScreen.visible = false;
                            listScreen.setFocusChild(null);
                            setFocusChild(null);
                            getManager().requestFocus(this);
                            break;
                        case 1:
                            if (msg.message.targetName!=null)
                                GameScreen.getEngine().removeComponent(GameScreen.getEngine().findComponent(msg.message.targetName));
                            break;
                        case 3:
                            if (msg.message.targetName!=null)
                                MainMIDlet.gameScreen.uiManager.raiseEvent("CHAT_EVENT_NAME_SCRIPT",msg.message.targetName,true);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (state == 2 || state==3) {
                //弹出表情选择框
                if (toolBar.isFocused() && toolBar.focusedChild!=null 
                        && toolBar.focusedChild.name.equals(faceButtonName)
                        && eventType == 23 && keyCode == 16 && inputMode != 2) {
                    inputMode = 2;
                    faceSelectFlag = 1;
                    setControlsEnabled(false);
                    return 1;
                }
                if (eventType == 21) {
                    if (isDirectionKey(keyCode))
                    {
                        switch (inputMode) {
                            case 0:
                                // Caret movement needs both an input bubble and a focused input
                                // panel.
                                if (inputBubble != null && inputPanel.isFocused())
                                    moveCursor(keyCode);
                                break;
                            case 2:
                                // Each move stays inside the grid; with 8 columns, index 8 (row 1,
                                // column 0) ignores left, and up only works from row 1 onward.
                                if (keyCode == 4) { //表情下标向左移动
                                    if (faceIndex % faceColumns > 0)
                                        faceIndex--;
                                }
                                else if (keyCode == 8) { //表情下标向右移动
                                    if (faceIndex % faceColumns < faceColumns - 1)
                                        faceIndex++;
                                }
                                else if (keyCode == 1) { //表情下标向上移动
                                    if (faceIndex / faceColumns > 0)
                                        faceIndex -= faceColumns;
                                }
                                else if (keyCode == 2) { //表情下标向下移动
                                    if (faceIndex / faceColumns < faceRows - 1)
                                        faceIndex += faceColumns;
                                }
                                // Cells beyond the defined faces cannot be reached by keys; with
                                // 20 faces in an 8x3 grid, moving down from index 15 lands on 23
                                // and is clamped to 19.
                                faceIndex=Math.min(faceIndex, faceStrings.length-1);
                                break;
                            default:
                                break;
                        }
                    }
                }
                else if (eventType == 23) {
                    if (keyCode != 131072 && keyCode != 16) {
                        //CANCEL = 0x40000
                        if (keyCode == 262144) {
                            // Cancel closes the grid and re-enables the controls that opening it
                            // disabled.
                            if (inputMode == 1)
                                inputMode = 0;
                            else if (inputMode == 2) {
                                // Closing the face selector unlocks the panel, as inserting does.
                                inputMode = 0;
                                faceSelectFlag = 0;
                                setControlsEnabled(true);
                            }
                        }
                        else if (!isDirectionKey(keyCode) && inputPanel.isFocused()) {
                            showEditForm(null, hintText, inputBubble==null?null:inputBubble.message.text);
                        }
                    }
                    else {
                        if (keyCode == 131072) {
                            inputMode = 0;
                            // Only non-empty input is sent; inputMode is already 0 here, so the
                            // face-grid block below does not also run for a send.
                            if (inputBubble != null && (inputBubble.message!=null & inputBubble.message.text.length()>0)) {
                                // Echoes the message locally in the eight-field queue format: type
                                // 0, subtype 0, emptyText as sender, no target, the text, the
                                // default colour and flag, and a timestamp.
                                enqueueMessage(new String[]{String.valueOf(0),String.valueOf(0),GameSettings.emptyText,null,inputBubble.message.text, String.valueOf(defaultColor), String.valueOf(defaultFlag), CommonUtil.formatTimestamp()});
                                postChat(0,null,inputBubble.message.text);
                                // After posting, the bubble is removed, the panel is cleared and
                                // refocused, and the caret returns to the origin.
                                getManager().removeComponent(inputBubble);
                                inputBubble=null;
                                getManager().clearChildren(inputPanel);
                                getManager().requestFocus(inputPanel);
                                cursorX=0;cursorY=0;
                            }
                        }
                        else if (keyCode == 16 && inputPanel.isFocused()) {
                            showEditForm(null, hintText, inputBubble==null?null:inputBubble.message.text);
                        }
                        //关闭表情选择框并插入选中的表情
                        if (inputMode == 2) {
                            inputMode = 0;
                            faceSelectFlag = 0;
                            insertFace(faceIndex);
                            getManager().requestFocus(inputPanel);
                        }
                    }
                }
            }
            // While the grid is open, every event that reaches here reports consumed, so keys are
            // not passed on.
            if (faceSelectFlag == 1 && inputMode == 2) {
                ret = 1;
            }            
        }
        return ret;
    }
   
    protected final byte handlePointer(byte eventType, int x, int y) {
        byte ret;
        if ((ret = super.handlePointer(eventType, x, y)) != 1 && ret != 3) {
            if (state == 2 || state == 3) {
                if (eventType == 25) {
                    // A tap on the face button opens the grid, disables the other controls and
                    // moves focus to the button.
                    faceButton = getManager().findComponentIn(toolBar, faceButtonName);
                    if (faceButton != null && faceButton.contains(x, y) && inputMode!=2)
                    {
                        inputMode = 2;
                        faceSelectFlag = 1;
                        setControlsEnabled(false);
                        getManager().requestFocus(faceButton);
                        return 1;
                    }
                    // Tapping the input panel while the grid is closed switches back to caret
                    // editing, and the caret is then placed at the tap point.
                    if (inputMode != 2 && inputPanel.contains(x, y))
                    {
                        inputMode = 0;
                    }
                    switch (inputMode)  {
                        case 0:
                            if (inputBubble != null)
                                placeCursor(x,y);
                            break;
                        case 2:
                            if (inRect(faceBoxX + gridPadding,faceBoxY + gridPadding, faceImage.getWidth(), faceImage.getHeight(), x, y))
                            {
                                // Maps a tap to a cell; with padding 8, 20-pixel cells and 8
                                // columns, a tap 45 across and 27 down from the box corner gives
                                // row (27-8)/20 = 0 and column (45-8)/20 = 1, which is index 1.
                                faceIndex = (y - faceBoxY - gridPadding) / cellHeight * faceColumns;   //Y轴空间
                                faceIndex += Math.min((x - faceBoxX - gridPadding) / cellWidth, faceColumns - 1); //X轴空间
                            }
                            break;
                        default:
                            break;
                    }
                }
                else if (eventType == 27) {
                    switch (inputMode) {
                        case 0:
                            // The editing form opens only in state 2; in state 3 the tap just
                            // focuses the panel.
                            if (inputPanel.contains(x, y))
                            {   
                                if (!inputPanel.isFocused())
                                    getManager().requestFocus(inputPanel);
                                if (state==2)
                                showEditForm(null, hintText, inputBubble==null?null:inputBubble.message.text);
                            }
                            break;
                        case 2:
                            if (inRect(faceBoxX+gridPadding,faceBoxY+gridPadding, faceImage.getWidth(), faceImage.getHeight(), x, y))
                            {
                                int cellIndex = (y - faceBoxY - gridPadding) / cellHeight * faceColumns;
                                cellIndex += Math.min((x-faceBoxX-gridPadding)/cellWidth,faceColumns-1);
                                // Event 27 inserts only when it lands on the same cell that event
                                // 25 last selected; ending on another cell leaves the grid open.
                                if (faceIndex==cellIndex) {
                                    inputMode = 0;
                                    faceSelectFlag = 0;
                                    insertFace(faceIndex);
                                    getManager().requestFocus(inputPanel);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Any pointer event the base handler left unconsumed is reported as consumed by this
            // panel.
            ret = 1;
        }
        return ret;
    }

    /**
     * The focused child sees the key first unless the face grid is open; this panel's own handler
     * runs only if the child did not take it. focusedChild must be non-null.
     */
    public final boolean handleKey(byte eventType, int param, long currentTime) {
        boolean ret = false;
        if (inputMode != 2)
            ret = focusedChild.handleKey(eventType, param, currentTime);
        if (ret == false) {
            ret = handleKey(eventType, param) == 1;
        }
        //焦点从底栏上下移动到历史消息列表
        if (!ret && focusedChild.name.equals(toolBarName) && eventType == 21 && (param == 1 || param == 2) && state!=0)
        {
            Widget newComp;
            // Up or down from the toolbar, when the nearest visible widget in that direction is
            // the history list, moves focus into the list: to the lowest fully visible selectable
            // item, or to the last item if none is fully visible.
            if ((newComp=getManager().findNearest(param, focusedChild, getManager().getVisibleChildren(this))) != null && newComp.name.equals(listName))
            {
                state = 0;
                Widget temp=findVisibleChild();
                if (temp!=null)
                    getManager().requestFocus(temp);
                else
                   getManager().requestFocus(listScreen.getLastItem());
                return true;
            }
        }
        // Whenever focus is anywhere but the history list, the state returns to 2.
        if (!focusedChild.name.equals(listName))
            state = 2;
        return ret;
    }

    public final boolean dispatchPointer(byte eventType, int x, int y) {
        //如果本窗口不可以enable和visible
        if (disabled || !visible)
            return false;
        // Only a result of 1 from handlePointer counts as handled.
        int ret = handlePointer(eventType, x, y);
        if (ret == 1)
            return true;
        return false;
    }

    private void initListScroll() {
        listScreen.paddingTop= listInsetTop;
        listScreen.paddingBottom= listInsetBottom;
        listScreen.paddingLeft= listInsetLeft;
        listScreen.scrollToFocus=true;
        // Item gap equals the line spacing already raised by computeLayout.
        listScreen.gap=lineSpacing;
        ScriptEvent scriptEvent = new ScriptEvent("onListScrollEOF");
        // The end-of-list event runs the script "toolBarPanel.setFocus();" (with the default
        // name), which sends focus back to the toolbar when scrolling passes the end.
        String script = toolBarName+".setFocus();";
        scriptEvent.setScript(script);
        listScreen.setScrollMode(1);
        listScreen.setEndEvent(scriptEvent);
        bindScrollPanel();
    }

    private void resetState()
    {
        // Back to input-side state with caret mode, no reply target and the first visibility
        // option.
        state=2;inputMode=0;pendingText=null;visibilityIndex=0;
    }
    
    private void initFaceButton()
    {
        toolBar.mode = 0;
        // The toolbar must contain a child named faceButtonName, since the result is dereferenced
        // right away.
        faceButton=toolBar.children.findByName(faceButtonName);
        faceButton.enabled = false;
        cursorX=0;cursorY=0;
    }
    private void initInputPanel()
    {
        if (inputPanel != null)
        {
            inputPanel.paddingTop= panelPadding;
            inputPanel.paddingBottom= panelPadding;
            inputPanel.paddingLeft= panelPadding;
            inputPanel.paddingRight= panelPadding;
            inputPanel.height= inputPanelHeight;
            // The panel is disabled, so setControlsEnabled skips it by name, yet it is given focus
            // for caret drawing and key routing.
            inputPanel.enabled = false;
            // A single-colour frame the size of the panel, filled with bubbleColor, is added as a
            // part of the panel.
            SpriteFrame spriteFrame = new SpriteFrame();
            spriteFrame.id = 20000;
            spriteFrame.type = 3;
            spriteFrame.x = 0;
            spriteFrame.y = 0;
            spriteFrame.width = inputPanel.width;
            spriteFrame.height = inputPanel.height;
            spriteFrame.frameMap = new byte[] {0};
            spriteFrame.setSlots(new int[] {bubbleColor});
            spriteFrame.buildFrameMap();
            inputPanel.addPart(spriteFrame);
            getManager().requestFocus(inputPanel);
            cursorX=0;cursorY=0;
        }
    } 
    /**
     * 弹出文字输入表单
     */
    public final void showEditForm(String targetName,String title, String initialText)
    {
        Form f = new Form(title);
        // Input length is capped at maxChars by the TextField itself.
        inputField = new TextField(null, initialText, maxChars, TextField.ANY);
        okCommand = new Command(okLabel, Command.OK, GameSettings.speedLow);
        cancelCommand = new Command(cancelLabel, Command.EXIT,GameSettings.speedHigh);
        f.append(inputField);
        // The public/whisper choice is added only when a target name is given and is preselected
        // from visibilityIndex.
        if (targetName!=null) {
            visibilityChoice = new ChoiceGroup("",ChoiceGroup.EXCLUSIVE,new String[]{"公开说","悄悄话"},
                    null);
            visibilityChoice.setSelectedIndex(visibilityIndex,true);
            f.append(visibilityChoice);
        }
        else {
            visibilityChoice=null;
        }
        f.addCommand(okCommand);
        f.addCommand(cancelCommand);
        // This object listens for the form's commands, so commandAction receives the OK or cancel.
        f.setCommandListener(this);
        MainMIDlet.gameScreen.getMidlet().setScreen(f);
    }
    /**
     * 处理输入表单的确认，把输入的文字放进输入框
     */
    public final void commandAction(Command c, Displayable d) {
        // Only OK replaces the input bubble; cancel just returns to caret mode and the game
        // screen.
        if (c==okCommand) {
            if (inputBubble!=null) {
                getManager().removeComponent(inputBubble);
                inputBubble=null;
            }
            // Empty input leaves no bubble and puts the caret at the first segment's start.
            if (inputField.getString().equals(""))
            {
                cursorX=0;cursorY=0;
                activeSegment=0;
                activeCharIndex=0;
            }
            else {
                // Wrap width is the panel width minus padding on both sides; a 240-wide panel with
                // padding 2 wraps at 236.
                ChatMessage message=new ChatMessage(this,inputPanel.width-2*panelPadding,0,
                        null,null,inputField.getString(),0,0,styleFlags,CommonUtil.formatTimestamp());
                inputBubble =new ChatMessageView(inputName,message);
                inputBubble.wrapText = true;
                inputBubble.showBackground=false;
                inputPanel.focusedChild = inputBubble;
                getManager().addChild(inputPanel,inputBubble);
                getManager().moveBy(inputBubble,inputPanel.x+panelPadding,inputPanel.y+panelPadding);
                inputScrollY = 0;
                // The caret goes to the end of the last segment, that is, after the last character
                // typed.
                ChatLine line=(ChatLine)message.lines.elementAt(message.lines.size()-1);
                cursorX=line.x+line.width;cursorY=line.baseY;
                activeSegment=message.lines.size()-1;
                activeCharIndex=((ChatLine)message.lines.elementAt(activeSegment)).length;
                    scrollToCursor();
            }
            if (visibilityChoice!=null)
                visibilityIndex=visibilityChoice.getSelectedIndex();
        }
        inputMode=0;
        MainMIDlet.gameScreen.getMidlet().showGameScreen(false);
    }

    private void scrollToCursor() {
        // d is the room left below the caret line; with a 50-high panel and padding 2 (46
        // visible), cursorY 40 and lineHeight 16 give d = -10, so bubble and caret shift up 10.
        int d=(inputPanel.height-2*panelPadding)-cursorY-lineHeight;
        if (d<0)
        {
            getManager().moveBy(inputBubble,0,d);
            cursorY+=d;
            inputScrollY+=d;
        }
        else {
            // If the caret is above the visible top (for example cursorY -8), it shifts everything
            // down by 8 to bring the caret to 0.
            d=-cursorY;
            if (d>0)    
            {
                getManager().moveBy(inputBubble,0,d);
                cursorY+=d;
                inputScrollY+=d;
            }
        }
    }
    
    /**
     * 光标移动函数
     * @param direction
     */
    private void moveCursor(int direction) {
        // Left and right move within the current segment or across to its neighbour on the same
        // visual line; up and down change line through selectSegment.
        if (inputBubble == null) return;
        if (activeSegment<0) return;
        ChatLine line=(ChatLine)inputBubble.message.lines.elementAt(activeSegment);
        if (direction == 4) {
            if (line.x!=cursorX) {
                if (line.kind==0) {
                    // Finds how many characters lie left of the caret and steps back over the last
                    // of them; a non-text segment is skipped as a whole to its start.
                    int index=charIndexAt(line.content,cursorX-line.x);
                    cursorX-=font.charWidth(line.content.charAt(index-1));
                    activeCharIndex--;
                }
                else {
                    cursorX-=line.width;
                    activeCharIndex=0;
                }
            }
            else if (!line.firstInLine) {
                // At a segment's left edge, moves into the previous segment on the same line; the
                // caret steps one character in from that segment's end, or over the whole segment
                // if it is not text.
                activeSegment--;
                ChatLine line1=(ChatLine)inputBubble.message.lines.elementAt(activeSegment);
                if (line1.kind!=0) {
                    cursorX-=line1.width;
                    activeCharIndex=0;
                }
                else {
                    cursorX-=font.charWidth(line1.content.charAt(line1.content.length()-1));
                    activeCharIndex=line1.length-1;
                }
            }
        }
        else if (direction == 8) {
            if (line.x+line.width!=cursorX) {
                if (line.kind==0) {
                    // The character at the caret's index is the one stepped over to the right.
                    int index=charIndexAt(line.content,cursorX-line.x);
                    cursorX+=font.charWidth(line.content.charAt(index));
                    activeCharIndex++;
                }
                else {
                    cursorX+=line.width;
                    activeCharIndex=line.length;
                }
            }
            else if (!line.lastInLine) {
                // At a segment's right edge, enters the next segment on the same line, one
                // character in or past the whole non-text segment.
                activeSegment++;
                ChatLine line1=(ChatLine)inputBubble.message.lines.elementAt(activeSegment);
                if (line1.kind!=0) {
                    cursorX+=line1.width;
                    activeCharIndex=line1.length;
                }
                else {
                    cursorX+=font.charWidth(line1.content.charAt(0));
                    activeCharIndex=1;
                }
            }
        }
        else if (direction == 1) {
            if (line.lineIndex==0) return;
            // Moves one line pitch up, then selectSegment snaps the caret to the nearest position
            // on that line; nothing happens on the first line.
            cursorY-=font.getHeight()+lineSpacing;
            selectSegment(line.lineIndex-1);
            scrollToCursor();
        }
        else if (direction == 2) {
            // Nothing happens on the last line.
            if (line.lineIndex==inputBubble.message.getLineCount()-1) return;
            cursorY+=font.getHeight()+lineSpacing;
            selectSegment(line.lineIndex+1);
            scrollToCursor();
        }
    }
    
    private void placeCursor(int x,int y) {
        // Converts the tap to bubble-local y and picks the first line whose band from y to y plus
        // the font height and spacing contains it; taps outside every line are ignored.
        y-=inputBubble.y;
        int newLine=-1;
        for (int i=0;i<inputBubble.message.lines.size();i++) {
            ChatLine line=(ChatLine)inputBubble.message.lines.elementAt(i);
            if (line.y<=y &&
                line.y+font.getHeight()+lineSpacing>=y) {
                y=line.baseY;
                newLine=line.lineIndex;
                break;
            }
        }
        if (newLine<0) return;
        // Caret coordinates are relative to the panel's content origin, so cursorY includes any
        // scroll offset of the bubble.
        cursorX=x-inputPanel.x-panelPadding;
        cursorY=y+inputBubble.y-inputPanel.y-panelPadding;
        selectSegment(newLine);
        scrollToCursor();
    }
    
    /**
     * 返回前缀宽度恰好等于给定宽度的字符数，找不到时返回整个字符串的长度
     */
    private int charIndexAt(String text,int increment) {
        // Compares prefix widths one character at a time; for "abc" at 6 pixels per character, an
        // increment of 12 matches at i = 2 and returns 2.
        if (increment==0) return 0;
        int i=1;
        while (true) 
        {
            int d=font.stringWidth(text.substring(0,i));
            if (d==increment) return i;
            i++;
            if (i>text.length())
                return text.length();
        }
    }
    
    private void selectSegment(int line) {
        // Among segments on the requested line, picks the one whose horizontal span holds the
        // caret. If the caret lies past the line's last segment, it snaps to that segment's end;
        // if neither applies, nothing changes.
        for (int i=0;i<inputBubble.message.lines.size();i++) 
        {
            ChatLine seg=(ChatLine)inputBubble.message.lines.elementAt(i);
            if (seg.lineIndex==line) {
                if (seg.x<=cursorX &&
                    seg.x+seg.width>=cursorX) {
                    activeSegment=i;
                    if (seg.kind==0) {
                        char[] chars=seg.content.toCharArray();
                        int bestDistance=-1;
                        int bestX=0;
                        int bestIndex=0;
                        int x=0;
                        // Tests every character boundary, including the end, and keeps the
                        // nearest, with ties going to the earlier one; with seg.x 10, 6-pixel
                        // characters and caret 20, the boundaries at 10, 16 and 22 give index 2
                        // and caret 22.
                        for (int j=0;j<=chars.length;j++) {
                            int distance=Math.abs(seg.x+x-cursorX);
                            if (bestDistance<0 || distance<bestDistance) {
                                bestDistance=distance;
                                bestX=x;
                                bestIndex=j;
                            }
                            if (j<chars.length)
                                x+=font.charWidth(chars[j]);
                        }
                        cursorX=seg.x+bestX;
                        activeCharIndex=bestIndex;
                    }
                    else {
                        // A non-text segment snaps to its nearer edge, and an exact tie goes to
                        // the end.
                        if (Math.abs(seg.x-cursorX)<Math.abs(seg.x+seg.width-cursorX))
                        {
                            cursorX=seg.x;
                            activeCharIndex=0;
                        }
                        else {
                            cursorX=seg.x+seg.width;
                            activeCharIndex=seg.length;
                        }
                    }
                    return;
                }
                if (seg.lastInLine && seg.x+seg.width<cursorX) {
                    activeSegment=i;
                    cursorX=seg.x+seg.width;
                    activeCharIndex=seg.length;
                    return;
                }
            }
        }
    }
    /**
     * 插入表情
     */
    private void insertFace(int faceSelectIndex) {
        // Controls are re-enabled first, so they come back even when the insertion is rejected.
        setControlsEnabled(true);
        String text;
        int line=-1;
        int segment=activeSegment;
        if (inputBubble!=null) {
            //构造聊天消息显示的item,以便计算消息显示信息
            ChatLine chatLine=(ChatLine)inputBubble.message.lines.elementAt(activeSegment);
            line=chatLine.lineIndex;
            // The face text is spliced at the caret's offset in the whole message; with startIndex
            // 0, activeCharIndex 2 and text "hello", a face "[x]" gives "he[x]llo".
            text=inputBubble.message.text.substring(0,chatLine.startIndex+activeCharIndex)+
                 faceStrings[faceSelectIndex] + 
                 inputBubble.message.text.substring(chatLine.startIndex+activeCharIndex);
            // Over-length results are dropped and the old bubble is left in place.
            if (text.length()>maxChars) {
                logger.debug("Warning : MSG overlen");
                return;
            }
            getManager().removeComponent(inputBubble);
        }
        else {
            text=faceStrings[faceSelectIndex];
            segment=-1;
        }
        ChatMessage message=new ChatMessage(this,inputPanel.width-2*panelPadding,0,
                null,null,text,0,0,styleFlags,CommonUtil.formatTimestamp());
        inputBubble =new ChatMessageView(inputName,message);
        inputBubble.wrapText = true;
        inputBubble.showBackground=false;
        getManager().addChild(inputPanel,inputBubble);
        // The rebuilt bubble is shifted by inputScrollY so the current scroll position carries
        // over.
        getManager().moveBy(inputBubble,inputPanel.x+panelPadding,inputPanel.y+panelPadding+inputScrollY); 
        inputPanel.focusedChild = inputBubble;
        int i=0;
        if (segment==-1)
            i=0;
        else {
            // Chooses the segment the caret lands after: the old index when the caret was at a
            // segment start, otherwise the next one; with no previous bubble it is segment 0.
            if (activeCharIndex==0)
                i=segment;
            else
                i=segment+1;
        }
        ChatLine chatLine=(ChatLine)inputBubble.message.lines.elementAt(i);
        cursorX=chatLine.x+chatLine.width;
        cursorY=chatLine.baseY+inputScrollY;
        int lines=0;
        if (segment==-1)
                lines=0;
        else {
            // If that segment begins a visual line, the target line is the one after the old line;
            // selectSegment then snaps the caret there and scrollToCursor keeps it visible.
            if (chatLine.firstInLine)
               lines=line+1;
            else
               lines=line;
        }
        selectSegment(lines);
        scrollToCursor();
    }
    
    /**
     * 将消息添加到历史消息列表
     */
    private synchronized void addChatBubble(int messageType,int messageSubType,String sender,String target,String text, int color, int flags, String timeString) {
        // Removes the first item once the visible count reaches maxMessages, so at most that many
        // visible items remain after the add.
        if (listScreen.getVisibleCount()>=maxMessages)
            getManager().removeComponent(listScreen.getFirstItem());
        // Bubble wrap width excludes the list's left and right padding, including any scroll bar
        // width added by bindScrollPanel.
        ChatMessage message=new ChatMessage(this,listScreen.width-listScreen.paddingLeft-listScreen.paddingRight,
                          messageType,sender,target,text,messageSubType,color,flags,timeString);
        ChatMessageView newBubble = new ChatMessageView(new StringBuffer().append("CHATPANEL_ITEM_").append(itemCounter++).toString(),message);
        newBubble.wrapText = true;
        if (itemCounter==Integer.MAX_VALUE)
            itemCounter=0;
        newBubble.selected = true;
        getManager().addChild(listScreen,newBubble);
        getManager().moveBy(newBubble,listScreen.x+listScreen.paddingLeft,0);
        // Pending component changes are flushed before the visibility check; if the newest item is
        // not fully visible, the list scrolls by its height plus the gap.
        MessageProcessor.flushComponents();
        if (!listScreen.isLastVisible())
            listScreen.scrollBy(-newBubble.height - listScreen.gap);        
    }
    
    /**
     * 系统消息的数组加入队列里面
     * 
     * @param message
     */
    public final void enqueueMessage(String[] message) {
        // A message needs eight fields: type, subtype, sender, target, text, colour, flags and
        // time. Shorter arrays and null are ignored.
        if (message==null || message.length<8) return; 
        pendingMessages.addElement(message);
    }
    
    /**
     * 分派一条待处理的消息
     *
     */
    private void dispatchPending() {
         // Taken first in, first out; type and subtype go through Integer.parseInt, so they must
         // be numeric text.
         String[] message=(String[])pendingMessages.elementAt(0);
         pendingMessages.removeElementAt(0);
         int messageType=Integer.parseInt(message[0]);
         int msgSubType=Integer.parseInt(message[1]);
         String sender=message[2];
         String target=message[3];
         String text=message[4];
         int color;
         if (message[5]==null)
          color=defaultColor;
         else
          color=CommonUtil.toInt(message[5],defaultColor);
         int flags;
         if (message[6]==null)
          flags=defaultFlag;
         else
          flags=CommonUtil.toInt(message[6],defaultFlag);
         String time=message[7];
        addChatBubble(messageType, msgSubType, sender, target,text,color,flags,time);
    }
    
    /**
     * 从后往前找出完全显示在列表内的可选中的列表项
     * @return
     */
    private Widget findVisibleChild() {
        Widget comp=null;
        if (listScreen.children!=null) {
            
            // Scans from the last child upward and returns the first selectable item lying fully
            // inside the list's padded area.
            for (int i = listScreen.children.size() - 1; i >= 0; i--) {
               
                if (!ListControl.isSelectable(comp = listScreen.children.get(i)))
                    continue;
              
                if (comp.y >= listScreen.y + listScreen.paddingTop &&
                    comp.y + comp.height <= listScreen.y + listScreen.height - listScreen.paddingBottom)
                    return comp;
            }
        }
        return null;
    }
    
 private void postChat(int messageType,String target,String text)
    {
         if (requestUrl==null) return;
         ValueTable valueTable=new ValueTable();
         // "chat/send?room=5&x" gives requestPath "chat/send" and room=5; "x" has no '=' and is
         // skipped.
         String[] arr=CommonUtil.splitChar(requestUrl,'?');
         valueTable.putValue("requestPath",arr[0]);
         //解析requestPath里的参数
         if (arr.length>1)
         {
            String entry=arr[1];
            String[] params=CommonUtil.splitString(entry, "&");
            for (int c=0;c<params.length;c++) {
                String[] couple=CommonUtil.splitString(params[c], "=");
                if (couple.length>1)
                    valueTable.putValue(couple[0],couple[1]);
            }
         }
         // A null target is sent as an empty receiver.
         valueTable.putValue("receiver",target==null?"":target);
         valueTable.putValue("chatMsg",text);
         valueTable.putValue("chatType",String.valueOf(messageType));
         valueTable.putValue("action","message");
         //post request
         MainMIDlet.gameScreen.sendPacket(valueTable);         
    }

    private void setControlsEnabled(boolean enabled) {
        Widget comp;
        Widget[] comps=children.toArray();
    if (comps!=null) {
            for (int i=0;i<comps.length;i++) {
                comp=comps[i];
                // The input panel is always left as it is; the other children are enabled or
                // disabled together.
                if (comp!=null && !comp.name.equals(inputPanelName)) 
                    comp.enabled = enabled;
            }
        }
    }
    
    /* 子控件加入时调用，三个子控件都加入后完成初始化
     * @param childComp
     */
    public final void onChildChanged(Widget childComp) {
        // Counts adding events rather than distinct names, so a repeated name also counts toward
        // the three needed.
        if (childComp.name.equals(listName)) loadedCount++;
        if (childComp.name.equals(toolBarName)) loadedCount++;
        if (childComp.name.equals(inputPanelName)) loadedCount++;
        // When the count reaches three, each child with one of the three names is bound and
        // initialised in child order, and the counter is reset for the next round.
        if (loadedCount>=3) {
                Widget[] comps=children.toArray();
                for (int i=0;i<comps.length;i++){    
                    if (comps[i].name.equals(listName)) {
                        listScreen=(ListControl)comps[i];
                        initListScroll();
                    }
                    if (comps[i].name.equals(toolBarName)) {
                        toolBar=(LayoutControl)comps[i];
                        initFaceButton();
                    }
                    if (comps[i].name.equals(inputPanelName)) {
                        inputPanel=(LayoutControl)comps[i];
                        initInputPanel();
                    }
                }
                loadedCount=0;
        }
    }

}
