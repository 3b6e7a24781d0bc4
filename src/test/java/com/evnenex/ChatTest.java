/*
 * Builds a chat panel from a page and drives it with keys and with the edit form's OK command. It
 * then reads the history back from the ChatMessageView children of the list. panel() lays the chat
 * out and waits for its input to take the focus, write() types through the edit form, and
 * history() collects message texts in list order.
 */
package com.evnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnenex.mtk.Widget;
import com.evnenex.mtk.control.chat.ChatMessageView;
import com.evnenex.mtk.control.chat.ChatPanel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8, chat: a ChatPanel with its history, input and sending, built from a page. */
public class ChatTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** The panel and its parts (list, tool bar with the face button, input panel), each attached in turn. */
    static ChatPanel panel(String attributes) throws Exception {
        // The given attributes go on the end of the chat line. Each parent line makes the widgets
        // after it children of the named widget.
        Phone.page("widget chat 17 x=0 y=0 w=176 h=220 img1905=\"40x20:0xffff00,0x00ffff\" 1906=[\":)\",\":(\"] " + attributes,
                "parent chat",
                "widget chatList 8 x=4 y=0 w=172 h=150",
                "parent chatList",
                "widget chatListScroll 21 x=170 y=0 w=6 h=150 49=true",
                "parent chat",
                "widget toolBarPanel 4 x=0 y=196 w=176 h=22",
                "parent toolBarPanel",
                "widget toolBar_face 2 x=2 y=198 w=40 h=18 text=\"Face\"",
                "parent chat",
                "widget chatInputPanel 4 x=0 y=160 w=176 h=30");
        ChatPanel chat = (ChatPanel) Phone.widget("chat");
        // Keys pressed before the input panel exists and holds the focus would not reach it.
        Phone.waitFor(() -> chat.inputPanel != null && chat.inputPanel.isFocused());
        return chat;
    }

    /** FIRE on the input panel opens the edit form; the user types the text and presses OK. */
    static void write(ChatPanel chat, String text) throws Exception {
        Phone.key(Phone.FIRE);
        Displayable form = Display.getDisplay(Phone.start().getMidlet()).getCurrent();
        ((TextField) ((Form) form).get(0)).setString(text);
        // getCommands is not public on Displayable, so reflection reaches the form's commands. OK
        // is then handed to the panel as the host would hand it on its soft key.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getCommandType() == Command.OK) {
                chat.commandAction((Command) c, form);
            }
        }
        Phone.frames(3);
    }

    /** The texts of the history's messages, oldest first. */
    static List<String> history(ChatPanel chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.listScreen.children.size(); i++) {
            Widget w = chat.listScreen.children.get(i);
            if (w instanceof ChatMessageView) {
                texts.add(((ChatMessageView) w).message.text);
            }
        }
        return texts;
    }

    @Test
    public void sentChatReachesTheServerAndItsAnswerShowsInTheHistory() throws Exception {
        // The answer's template holds ${chatMsg} and ${room}. The assertion below shows them
        // filled with the sent text and with the room parameter of the 1916 url, giving "got hello
        // :) in lobby".
        MediaControlsTest.serve("chat_answer",
                "widget chat 17 mode=2 1950=[\"0\",\"0\",\"Server\",\"you\",\"got ${chatMsg} in ${room}\",\"0\",\"0\",\"now\"]");
        ChatPanel chat = panel("1916=\"chat_answer?room=lobby\"");
        write(chat, "hello :)");
        Widget input = chat.inputPanel.children.get(0);
        // The typed text becomes the input panel's first child, placed 2 pixels below the panel's
        // top.
        assertEquals("the typed text sits in the input panel", chat.inputPanel.y + 2, input.y);
        Phone.key(Phone.SOFT1);
        // Two entries: the sent message first, then the server's answer.
        Phone.waitFor(() -> history(chat).size() == 2);
        assertEquals("[hello :), got hello :) in lobby]", history(chat).toString());
        assertEquals("history lines sit in the list", chat.listScreen.x + 2, chat.listScreen.getLastItem().x);
        assertTrue("the input is emptied", chat.inputPanel.children == null || chat.inputPanel.children.size() == 0);
    }

    @Test
    public void historyKeepsOnlyTheNewestMaxMessages() throws Exception {
        ChatPanel chat = panel("1910=2");
        Phone.send("widget chat 17 mode=2 1950=[\"0\",\"0\",\"A\",\"you\",\"one\",\"0\",\"0\",\"t\"]"
                + " 1951=[\"0\",\"0\",\"B\",\"you\",\"two\",\"0\",\"0\",\"t\"] 1952=[\"0\",\"0\",\"C\",\"you\",\"three\",\"0\",\"0\",\"t\"]");
        // Waiting on the size would pass as soon as two messages are in. The last text proves all
        // three arrived, and with 1910=2 the oldest, "one", is dropped.
        Phone.waitFor(() -> history(chat).contains("three"));
        assertEquals("[two, three]", history(chat).toString());
    }

    @Test
    public void caretStepsOverAFaceAndAFaceFromTheGridGoesInThere() throws Exception {
        ChatPanel chat = panel("");
        write(chat, "ab:)cd");
        // The caret starts after "cd". Two Lefts pass d and c, and the third passes the
        // two-character face ":)" in one step, leaving the caret between "ab" and ":)".
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.LEFT);
        }
        // Down leaves the input for the tool bar's face button below it, and Fire opens the face
        // grid. Right moves to the grid's second face ":(", and Fire puts it at the caret.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Widget input = chat.inputPanel.children.get(0);
        assertEquals("ab:(:)cd", ((ChatMessageView) input).message.text);
        assertEquals("still in the input panel", chat.inputPanel.y + 2, input.y);
    }
}
