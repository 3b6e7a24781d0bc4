/*
 * Checks, through the Phone helper, how a page sent to the running MIDlet changes its live widgets
 * and variables. Header scripts run around widget creation, and per-widget modes update, replace,
 * restyle or delete a widget. A widget given only one coordinate keeps the other at zero, a sound
 * whose data does not resolve does not block the page, and a variable owned by a widget dies with
 * it. Each test loads a fresh page, sends follow-up packets and reads the result back by widget
 * name.
 */
package com.evnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evnenex.mtk.Widget;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: a page's widgets are added, updated, replaced, restyled and deleted; its scripts run. */
public class PageTest {

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start boots the emulator only on its first call in the JVM, so every test class
        // can call it and they all share one screen.
        Phone.start();
    }

    @Test
    public void preLoadRunsBeforeTheWidgetsAndOnLoadAfterThem() throws Exception {
        Phone.page("widget n1 2 x=0 y=0 w=50 h=20");
        // Sent with send rather than page, so n1 from the previous page is still on screen when
        // preLoad removes the n-prefixed widgets; n2 and n3 arrive afterwards and survive.
        Phone.send("header preLoad() = system.removeByPrefix(\"n\");",
                "header onLoad() = n3.setFocus();",
                "widget n2 2 x=0 y=30 w=50 h=20",
                "widget n3 2 x=0 y=60 w=50 h=20");
        assertNull(Phone.widget("n1"));
        assertNotNull(Phone.widget("n2"));
        // onLoad focuses n3, which can only succeed if it runs after n3 was created.
        Phone.waitFor(() -> Phone.widget("n3").isFocused());
    }

    @Test
    public void updateReplaceStyleAndDeleteModesChangeTheLiveWidgets() throws Exception {
        Phone.page("widget w 2 x=10 y=10 w=50 h=20 text=\"A\"",
                "widget box 0 x=0 y=100 w=176 h=100",
                "parent box",
                "widget c1 0 x=0 y=100 w=10 h=10",
                "widget c2 0 x=0 y=120 w=10 h=10");
        Widget w = Phone.widget("w");
        Phone.send("widget w 2 mode=2 x=30 text=\"B\"");
        assertSame(w, Phone.widget("w"));
        // After mode=2 the same object holds the new x and text, while mode=3 below builds a new
        // object.
        assertEquals(30, w.x);
        assertEquals("B", w.text);

        Phone.send("widget w 2 mode=3 x=10 y=10 w=50 h=20 text=\"C\"");
        assertNotSame(w, Phone.widget("w"));
        assertEquals("C", Phone.widget("w").text);

        Phone.send("widget box 0 mode=4 4=2 2=\"styled\" 5=[\"c1\"]");
        assertEquals("styled", Phone.widget("box").text);
        assertNull(Phone.widget("c1"));
        assertNotNull(Phone.widget("c2"));

        Phone.send("widget w 2 mode=1");
        assertNull(Phone.widget("w"));
    }

    @Test
    public void aNewWidgetGivenOnlyOneCoordinateKeepsTheOtherAtZero() throws Exception {
        Phone.page("widget only_x 2 x=30 w=50 h=20", "widget only_y 2 y=40 w=50 h=20");
        assertEquals(30, Phone.widget("only_x").x);
        assertEquals(0, Phone.widget("only_x").y);
        assertEquals(0, Phone.widget("only_y").x);
        assertEquals(40, Phone.widget("only_y").y);
    }

    @Test
    public void aSoundWhoseDataIsNotThereStillLetsTheRestOfThePageIn() throws Exception {
        // Phone.page waits for the last widget, after, so reaching the assertion shows the page
        // got past the sound.
        Phone.page("widget snd 28 focusable=false 2401=3 2402=\"$no_such_sound\"", "widget after 2 x=0 y=0 w=50 h=20");
        assertNotNull(Phone.widget("snd"));
    }

    @Test
    public void variablesOwnedByAWidgetGoWithIt() throws Exception {
        Phone.page("var v@owner = 5", "widget owner 0 x=0 y=0 w=10 h=10");
        assertEquals(new Integer(5), Phone.engine().findValue("v").resolveFully());
        Phone.send("widget owner 0 mode=1");
        assertNull(Phone.engine().findValue("v"));
    }
}
