/*
 * Checks the toolkit side of pages in the running MIDlet: onCreate scripts and arrow keys moving
 * focus, and a resent widget keeping its place under one on a higher layer. It also covers
 * enabling and disabling by page update and centring inside a parent's padding. names lists a
 * parent's children in paint order for the layer check.
 */
package com.evnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 4 and 5: widgets from a page are attached, run their scripts and take focus by keys. */
public class ToolkitTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void attachedWidgetRunsOnCreateAndArrowKeysMoveFocus() throws Exception {
        Phone.page("widget root 0 x=0 y=0 w=176 h=220",
                "parent root",
                "widget a 2 x=10 y=10 w=60 h=20 text=\"A\" onCreate='b.setFocus();'",
                "widget b 2 x=10 y=40 w=60 h=20 text=\"B\"");
        // a's onCreate focuses b, so b holds focus before UP moves it to a.
        Phone.waitFor(() -> Phone.widget("b").isFocused());
        Phone.key(Phone.UP);
        assertTrue(Phone.widget("a").isFocused());
        assertTrue(!Phone.widget("b").isFocused());
    }

    @Test
    public void widgetSentAgainKeepsItsPlaceUnderAHigherLayer() throws Exception {
        Phone.page("widget root 0 x=0 y=0 w=176 h=220",
                "parent root",
                "widget a 2 x=10 y=10 w=60 h=20",
                "widget x 2 x=10 y=40 w=60 h=20",
                "widget b 2 x=10 y=40 w=60 h=20");
        Phone.send("widget b 2 mode=4 5=[\"none\"] 47=1");
        // b is restyled onto layer 1 before x is resent.
        Phone.waitFor(() -> Phone.widget("b").layerNum == 1);
        com.evnenex.mtk.Widget old = Phone.widget("x");
        Phone.send("parent root", "widget x 2 x=10 y=40 w=60 h=20");
        // x is rebuilt as a new object; it must come back before b, not at the end of root's
        // children.
        Phone.waitFor(() -> Phone.widget("x") != old);
        assertEquals("x is painted under b", "[a, x, b]", names(Phone.widget("root")));
    }

    @Test
    public void pageUpdateDisablesAndEnablesAWidget() throws Exception {
        Phone.page("widget root 0 x=0 y=0 w=176 h=220",
                "parent root",
                "widget a 2 x=10 y=10 w=60 h=20 onCreate='a.setFocus();'",
                "widget b 2 x=10 y=40 w=60 h=20");
        Phone.waitFor(() -> Phone.focused("a"));
        // According to the assertion below, mode=2 9=false disables b, so DOWN cannot move focus
        // to it.
        Phone.send("widget b 2 mode=2 9=false");
        Phone.key(Phone.DOWN);
        assertTrue("a disabled widget takes no focus", Phone.focused("a"));
        Phone.send("widget b 2 mode=2 9=true");
        Phone.key(Phone.DOWN);
        assertTrue(Phone.focused("b"));
    }

    @Test
    public void centredChildIsCentredInItsParentsPaddedArea() throws Exception {
        Phone.page("widget root 0 x=0 y=0 w=176 h=220 35=20 32=20",
                "parent root",
                "widget c 2 x=0 y=0 w=40 h=20 29=2 30=5");
        // x = 20 + (176 − 20 − 40) / 2 = 78 and y = 20 + (220 − 20 − 20) / 2 = 110.
        assertEquals(20 + (176 - 20 - 40) / 2, Phone.widget("c").x);
        assertEquals(20 + (220 - 20 - 20) / 2, Phone.widget("c").y);
    }

    static String names(com.evnenex.mtk.Widget parent) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < parent.children.size(); i++) {
            // The first child opens with a bracket and each later one is joined by a comma, giving
            // for example [a, x, b].
            s.append(i == 0 ? "[" : ", ").append(parent.children.get(i).name);
        }
        return s.append("]").toString();
    }
}
