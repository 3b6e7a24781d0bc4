/*
 * Drives each control with key presses on the running game screen and checks positions, scroll
 * offsets and data on the widgets. page() wraps a test's widget lines under a full-screen root
 * that also holds three small focusable probe buttons. Event scripts move the focus to a probe,
 * and fired() waits for that and then gives the focus back, so the next key lands on the control
 * again. Reflection reads private fields such as a scroll bar's thumbOffset and reaches
 * Displayable's command list.
 */
package com.evnenex;

import static com.evnenex.Phone.focused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evnenex.mtk.Widget;
import com.evnenex.mtk.control.CarouselMenu;
import com.evnenex.mtk.control.ListControl;
import com.evnenex.mtk.control.PagedListPanel;
import com.evnenex.mtk.control.ScrollBar;
import com.evnenex.mtk.control.ScrollableLabel;
import com.evnenex.mtk.control.TextInput;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: each control, built by ComponentFactory from a page, does its own job. Control events are
 * seen through probes: a script moves the focus to the probe widget named after the event.
 */
public class ControlsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** A full-screen root holding the given widget lines and focusable probes p1..p3. */
    static void page(String... lines) throws Exception {
        // The probes come first, so a test's lines follow them under root until one of those lines
        // names another parent.
        List<String> all = new ArrayList<>(Arrays.asList("widget root 0 x=0 y=0 w=176 h=220", "parent root",
                "widget p1 2 x=0 y=204 w=20 h=12 text=\"1\"", "widget p2 2 x=30 y=204 w=20 h=12 text=\"2\"",
                "widget p3 2 x=60 y=204 w=20 h=12 text=\"3\""));
        all.addAll(Arrays.asList(lines));
        Phone.page(all.toArray(new String[0]));
    }

    static void focus(String name) {
        Phone.engine().requestFocus(Phone.widget(name));
        // Returns only once the widget reports the focus, so the next key goes to it.
        Phone.waitFor(() -> focused(name));
    }

    /** Waits until the probe shows that its event ran, then gives the focus back. */
    static void fired(String probe, String back) {
        // An event is seen only by its effect, the probe taking the focus. Handing the focus back
        // makes the next key reach the control again.
        Phone.waitFor(() -> focused(probe));
        focus(back);
    }

    static int thumb(ScrollBar bar) throws Exception {
        Field f = ScrollBar.class.getDeclaredField("thumbOffset");
        f.setAccessible(true);
        // Two frames let the bar pick up the latest scroll of the container it follows before the
        // private field is read.
        Phone.frames(2);
        return f.getInt(bar);
    }

    /**
     * Far wider than the 60-pixel labels it fills, so it wraps to more lines than a 40-pixel-high
     * label shows.
     */
    static final String LONG = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen";

    @Test
    public void toggleTextButtonConfirmsAndSwitchTurnsOnAndOff() throws Exception {
        // 1301=1 makes sw a switch whose Fires turn it on and off in turn, while bt, without it,
        // only confirms.
        page("widget bt 2 x=10 y=10 w=60 h=20 text=\"B\" onBtnConfirm='p1.setFocus();'",
                "widget sw 2 x=10 y=40 w=60 h=20 text=\"S\" 1301=1 onBtnChangeOn='p2.setFocus();' onBtnChangeOff='p3.setFocus();'");
        focus("bt");
        Phone.key(Phone.FIRE);
        fired("p1", "sw");
        assertFalse("a button does not stay pressed", Phone.widget("bt").selected);
        Phone.key(Phone.FIRE);
        fired("p2", "sw");
        assertTrue(Phone.widget("sw").selected);
        Phone.key(Phone.FIRE);
        fired("p3", "sw");
        assertFalse(Phone.widget("sw").selected);
    }

    @Test
    public void textInputEditsThroughTheSystemTextBox() throws Exception {
        page("widget ti 1 x=8 y=10 w=160 h=20 text=\"Al\" 1502=\"Name\" onInputOver='p1.setFocus();' onInputCancel='p2.setFocus();'");
        TextInput ti = (TextInput) Phone.widget("ti");
        focus("ti");
        Phone.key(Phone.FIRE);
        Form form = textBox();
        assertEquals("the box starts with the text", "Al", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("Bob");
        // The command goes straight to the control's commandAction. OK stores the box text as the
        // control's data, and EXIT leaves the old data in place.
        ti.commandAction(command(form, Command.OK), form);
        assertEquals("Bob", ti.getData());
        Phone.waitFor(() -> MainMIDlet.getDisplay().getCurrent() == MainMIDlet.gameScreen);
        fired("p1", "ti");

        Phone.key(Phone.FIRE);
        form = textBox();
        ((TextField) form.get(0)).setString("Carl");
        ti.commandAction(command(form, Command.EXIT), form);
        assertEquals("Cancel keeps the old text", "Bob", ti.getData());
        fired("p2", "ti");
    }

    @Test
    public void centredTextInputDrawsItsCursorJustAfterTheText() throws Exception {
        page("widget ti 1 x=8 y=10 w=160 h=20 1303=2 1509=20 1510=0xff0000 text=\"Al\"");
        focus("ti");
        int width = com.evnenex.commons.GameSettings.defaultFont.stringWidth("Al");
        // Width 160 from x=8 puts the centre at 88, so the centred text ends at 88 + width -
        // width/2. The cursor is looked for 2 pixels past that, in the 1510 colour, at y=20, the
        // middle of the 20-high box at y=10.
        assertEquals("2 px after the text centred on 88", 0xff0000, MediaControlsTest.pixel("ti", 88 + width - width / 2 + 2, 20));
    }

    static Form textBox() {
        Phone.waitFor(() -> MainMIDlet.getDisplay().getCurrent() instanceof Form);
        return (Form) MainMIDlet.getDisplay().getCurrent();
    }

    static Command command(Displayable screen, int type) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(screen)) {
            if (((Command) c).getCommandType() == type) {
                return (Command) c;
            }
        }
        // Fails the test instead of returning null, so a missing command shows at once.
        throw new AssertionError("no command of type " + type);
    }

    @Test
    public void scrollableLabelScrollsByLinesAndPagesAndReportsItsEnd() throws Exception {
        page("widget lab 3 x=10 y=10 w=60 h=40 1208=0 text=\"" + LONG + "\" onLabelScrollEOF='p1.setFocus();'");
        ScrollableLabel lab = (ScrollableLabel) Phone.widget("lab");
        focus("lab");
        Phone.key(Phone.DOWN);
        // One Down scrolls by one line, so the offset after it is taken as the line step.
        int line = lab.getScrollOffset(0);
        assertTrue(line > 0);
        Phone.key(Phone.RIGHT);
        assertTrue("a page is more than a line", lab.getScrollOffset(0) > 2 * line);
        // At most ten more Downs. The Down that arrives with the text already at its end fires
        // onLabelScrollEOF, which focuses p1 and stops the loop.
        for (int i = 0; i < 10 && !focused("p1"); i++) {
            Phone.key(Phone.DOWN);
        }
        assertTrue("Down at the end fired onLabelScrollEOF", focused("p1"));
        assertEquals(lab.getScrollRange(0), lab.getScrollOffset(0));
    }

    @Test
    public void layoutControlGridPlacesCellsAndArrowsMoveFocusInTheGrid() throws Exception {
        page("widget grid 4 x=10 y=10 w=150 h=100 1001=2 1005=3 1006=2", "parent grid",
                "widget g0 2 x=0 y=0 w=40 h=20", "widget g1 2 x=0 y=0 w=40 h=20", "widget g2 2 x=0 y=0 w=40 h=20",
                "widget g3 2 x=0 y=0 w=40 h=20", "widget g4 2 x=0 y=0 w=40 h=20");
        // Cells are 150/3 by 100/2, that is 50 by 50, with each 40x20 button centred in its cell.
        // g4, index 4 in rows of three, sits in column 1, row 1, at x = 10+50+(50-40)/2 = 65 and y
        // = 10+50+(50-20)/2 = 75.
        assertEquals("column 1", 10 + 50 + 5, Phone.widget("g4").x);
        assertEquals("row 1", 10 + 50 + 15, Phone.widget("g4").y);
        focus("g0");
        Phone.key(Phone.RIGHT);
        assertTrue(focused("g1"));
        // Down from g1 goes three ahead to g4, the cell below it; Left then steps back to g3.
        Phone.key(Phone.DOWN);
        assertTrue(focused("g4"));
        Phone.key(Phone.LEFT);
        assertTrue(focused("g3"));
    }

    static final String ROWS = "widget i1 3 x=10 y=0 w=100 h=20 1206=false text=\"1\"\n"
            + "widget i2 3 x=10 y=0 w=100 h=20 1206=false text=\"2\"\n"
            + "widget i3 3 x=10 y=0 w=100 h=20 1206=false text=\"3\"\n"
            + "widget i4 3 x=10 y=0 w=100 h=20 1206=false text=\"4\"\n"
            + "widget i5 3 x=10 y=0 w=100 h=20 1206=false text=\"5\"";

    @Test
    public void listControlMovesItsSelectionAndReportsChangeSelectAndStart() throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList("widget list 8 x=10 y=10 w=100 h=50 1003=2 "
                + "onListChange='p1.setFocus();' onListSelect='p2.setFocus();' onListScrollBOF='p3.setFocus();'", "parent list"));
        lines.addAll(Arrays.asList(ROWS.split("\n")));
        page(lines.toArray(new String[0]));
        focus("i1");
        Phone.key(Phone.DOWN);
        assertSame(Phone.widget("i2"), Phone.widget("list").focusedChild);
        fired("p1", "i2");
        Phone.key(Phone.FIRE);
        fired("p2", "i2");
        Phone.key(Phone.DOWN);
        // The list ends at y = 10+50 = 60, so the 20-high i3 is scrolled up until its bottom meets
        // that edge, at y = 40.
        assertEquals("the selection is scrolled into view", 60 - 20, Phone.widget("i3").y);
        focus("i1");
        assertEquals(10, Phone.widget("i1").y);
        // Up on the first row, with the list already at its top, fires onListScrollBOF.
        Phone.key(Phone.UP);
        Phone.waitFor(() -> focused("p3"));
    }

    @Test
    public void scrollBarFollowsTheListItIsLinkedTo() throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList("widget list 8 x=10 y=10 w=100 h=50 1003=2 "
                + "onListScrollEOF='p1.setFocus();'", "parent list"));
        lines.addAll(Arrays.asList(ROWS.split("\n")));
        lines.add("widget bar 21 x=104 y=10 w=6 h=50 49=true 1404=50 img1405=\"6x10:0xffffff\"");
        page(lines.toArray(new String[0]));
        ListControl list = (ListControl) Phone.widget("list");
        ScrollBar bar = (ScrollBar) Phone.widget("bar");
        // Though listed inside the list, the bar keeps its own y instead of being stacked as a
        // row.
        assertEquals("the bar is not laid out as a row", 10, bar.y);
        assertEquals(0, thumb(bar));
        focus("i1");
        Phone.key(Phone.RIGHT);
        int off = list.getScrollOffset(0);
        assertTrue(off > 0 && off < list.getScrollRange(0));
        // The thumb moves over 40 pixels, 50 less its 10-pixel image, in proportion to offset over
        // range.
        assertEquals(40 * off / list.getScrollRange(0), thumb(bar));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(list.getScrollRange(0), list.getScrollOffset(0));
        assertEquals("the thumb ends at the end of the track", 40, thumb(bar));
        // A further Right with the list at its end fires onListScrollEOF.
        Phone.key(Phone.RIGHT);
        Phone.waitFor(() -> focused("p1"));
    }

    static final String CAROUSEL = "widget car 23 x=8 y=40 w=160 h=60 1004=4 1801=[\"A\",\"B\",\"C\"] img1803=\"24x8:0x808080\" "
            + "img1804=\"24x8:0xffff00\" 1807=[10,10,10] 1808=[10,10,10] img1840=\"20x20:0xff0000\" img1841=\"20x20:0x00ff00\" "
            + "img1842=\"20x20:0x0000ff\" img1860=\"24x24:0xff8080\" img1861=\"24x24:0x80ff80\" img1862=\"24x24:0x8080ff\" ";

    @Test
    public void carouselMenuTurnsToTheNextEntryAndSelectsItsValue() throws Exception {
        page(CAROUSEL + "onMenuActive_B='p1.setFocus();' onMenuSelect_B='p2.setFocus();'");
        CarouselMenu car = (CarouselMenu) Phone.widget("car");
        focus("car");
        assertEquals("A", car.getData());
        // Left turns the carousel forward from A to B, firing onMenuActive_B.
        Phone.key(Phone.LEFT);
        fired("p1", "car");
        assertEquals("B", car.getData());
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> focused("p2"));
    }

    @Test
    public void pagedListPanelMovesByItemsPagesAndLinesAndReportsItsEnds() throws Exception {
        page("widget pg 26 x=8 y=10 w=160 h=60 2205=[1,60,2,60] onPageScrollEOF='p1.setFocus();' onPageScrollBOF='p2.setFocus();'",
                "parent pg", "widget r0 2 x=0 y=0 w=60 h=20", "widget r1 2 x=0 y=0 w=60 h=20");
        PagedListPanel pg = (PagedListPanel) Phone.widget("pg");
        focus("r0");
        // Right first moves the focus along the row. Only past r1 does it turn a page, here 60
        // pixels.
        Phone.key(Phone.RIGHT);
        assertTrue("Right moves along the row", focused("r1"));
        Phone.key(Phone.RIGHT);
        assertEquals("past the row's end Right turns a page", 60, pg.getScrollOffset(0));
        Phone.key(Phone.RIGHT);
        assertEquals(pg.getScrollRange(0), pg.getScrollOffset(0));
        // With the last page shown, one more Right fires onPageScrollEOF.
        Phone.key(Phone.RIGHT);
        fired("p1", "pg");
        Phone.key(Phone.UP);
        // Up scrolls back by one line of the default font, not by a page.
        assertEquals("Up scrolls a line back", pg.getScrollRange(0) - pg.getScrollOffset(0),
                com.evnenex.commons.GameSettings.defaultFont.getHeight());
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(0, pg.getScrollOffset(0));
        assertTrue("back at the start the first item takes the focus", focused("r0"));
        // With the focus on the panel itself at offset 0, Left fires onPageScrollBOF.
        focus("pg");
        Phone.key(Phone.LEFT);
        Phone.waitFor(() -> focused("p2"));
    }

    @Test
    public void scrollLayoutScrollsItsItemsByItselfAndWrapsThemRound() throws Exception {
        page("widget sl 22 x=8 y=10 w=160 h=30 1001=0 1601=10 1605=10", "parent sl",
                "widget s0 2 x=0 y=0 w=60 h=20", "widget s1 2 x=0 y=0 w=60 h=20");
        Widget s0 = Phone.widget("s0");
        Widget s1 = Phone.widget("s1");
        // Items are chained left to right with a 10-pixel gap: s1.x = s0.x + 60 + 10.
        assertEquals("items are chained with the gap", s0.x + 70, s1.x);
        int x = s0.x;
        Phone.frames(5);
        assertTrue("they move left", s0.x < x);
        // s0 first scrolls past the left edge, then reappears on the right, which only happens
        // after the wrap.
        Phone.waitFor(() -> s0.x < 0);
        Phone.waitFor(() -> s0.x > 100);
        // The layout's right edge is 8 + 160 = 168, so a restart puts s0 between 140 and 168, with
        // the gap between the items unchanged.
        assertTrue("when the last has left, they start again from the right edge", s0.x <= 8 + 160 && s0.x > 140);
        assertEquals(s0.x + 70, s1.x);
    }

    // Rules and branches the jobs rest on.

    @Test
    public void switchPressCancelledByLeavingBeforeTheReleaseIsUndoneWithoutAnEvent() throws Exception {
        page("widget sw 2 x=10 y=40 w=60 h=20 text=\"S\" 1301=1 onBtnChangeOn='p2.setFocus();'");
        focus("sw");
        // Press and release are given separately so the focus can move between them; the switch
        // already shows on at the press.
        MainMIDlet.gameScreen.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> Phone.widget("sw").selected);
        focus("p1");
        MainMIDlet.gameScreen.keyReleased(Phone.FIRE);
        Phone.frames(5);
        // Losing the focus before the release turns the switch back off, and p1 keeping the focus
        // shows that onBtnChangeOn never ran.
        assertFalse(Phone.widget("sw").selected);
        assertTrue("onBtnChangeOn did not run", focused("p1"));
    }

    @Test
    public void carouselWrapsRoundAndRefusesSelectionDuringAStep() throws Exception {
        page(CAROUSEL + "onMenuSelect_A='p2.setFocus();' onMenuSelect_C='p2.setFocus();'");
        CarouselMenu car = (CarouselMenu) Phone.widget("car");
        focus("car");
        // Right turns the other way, so from A it wraps round to C, index 2. FIRE is pressed while
        // that step is still moving.
        MainMIDlet.gameScreen.keyPressed(Phone.RIGHT);
        MainMIDlet.gameScreen.keyReleased(Phone.RIGHT);
        MainMIDlet.gameScreen.keyPressed(Phone.FIRE);
        MainMIDlet.gameScreen.keyReleased(Phone.FIRE);
        Phone.waitFor(() -> car.selectedIndex == 2);
        Phone.frames(5);
        // Whichever of A or C the FIRE had selected, its script would have focused p2.
        assertTrue("FIRE during the step selected nothing", focused("car"));
    }

    @Test
    public void layoutControlColumnScrollsToTheFocusAndItsScrollBarFollows() throws Exception {
        page("widget col 4 x=10 y=10 w=100 h=60 1001=1 1003=2", "parent col",
                "widget c0 2 x=10 y=0 w=60 h=20", "widget c1 2 x=10 y=0 w=60 h=20", "widget c2 2 x=10 y=0 w=60 h=20",
                "widget c3 2 x=10 y=0 w=60 h=20", "widget cbar 21 x=104 y=10 w=6 h=60 49=true 1404=60 img1405=\"6x10:0xffffff\"");
        Widget col = Phone.widget("col");
        // c1 sits one 20-pixel row and a 2-pixel gap below the top at 10: 10 + 20 + 2 = 32.
        assertEquals("a column of 4 rows of 20 with gaps of 2", 32, Phone.widget("c1").y);
        focus("c0");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertTrue(focused("c3"));
        // Rows take 4*20 + 3*2 = 86 pixels in a 60-pixel view, a scroll range of 26. c3, at 10 +
        // 3*22 = 76 unscrolled, moves to 50 with its bottom on the view's bottom. The scroll is
        // then at its range and the thumb at its end, 60 - 10 = 50.
        assertEquals("the focused row is pulled into view", 10 + 60 - 20, Phone.widget("c3").y);
        assertEquals(50, thumb((ScrollBar) Phone.widget("cbar")));
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals(10, Phone.widget("c0").y);
        assertEquals(0, thumb((ScrollBar) Phone.widget("cbar")));
    }

    @Test
    public void freeLayoutWithItsOnlyChildHiddenHasNothingToScroll() throws Exception {
        page("widget lay 4 x=10 y=10 w=100 h=60", "parent lay", "widget h 2 x=10 y=10 w=60 h=20 8=false",
                "widget lbar 21 x=104 y=10 w=6 h=60 49=true 1404=60 1406=true img1405=\"6x10:0xff0000\"");
        // A hidden child counts for nothing, so the range is 0 and the bar with 1406=true hides
        // itself. The pixel its red thumb would cover reads 0xffffff instead.
        assertEquals(0, ((com.evnenex.mtk.control.LayoutControl) Phone.widget("lay")).getScrollRange(0));
        assertEquals("the bar hides itself", 0xffffff, MediaControlsTest.pixel("lbar", 106, 12));
    }

    @Test
    public void listFollowingTheFocusKeepsItsScrollWhenARowComesIn() throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList("widget list 8 x=10 y=10 w=100 h=50 1003=2 1101=true", "parent list"));
        lines.addAll(Arrays.asList(ROWS.split("\n")).subList(0, 4));
        page(lines.toArray(new String[0]));
        // i4, the last of four rows, is scrolled into view with its bottom at 60, so y = 40.
        focus("i4");
        assertEquals(40, Phone.widget("i4").y);
        Phone.send("parent list", "widget i5 3 x=10 y=0 w=100 h=20 1206=false text=\"5\"");
        // A new row leaves the scroll where the focus put it, and i5 goes below i4 at 40 + 20 + 2
        // = 62, out of view.
        assertEquals(40, Phone.widget("i4").y);
        assertEquals(62, Phone.widget("i5").y);
    }

    @Test
    public void labelOfMediumSizeIsDrawnInTheMediumFont() throws Exception {
        page("widget lab 3 x=10 y=10 w=60 h=40 1201=1 text=\"A\"");
        // 1201=1 picks the medium font, so a line is that font's height.
        assertEquals("lines are medium-font high", Widget.mediumFont.getHeight(), ((ScrollableLabel) Phone.widget("lab")).lineHeight);
    }

    @Test
    public void labelInPageModeTurnsPagesWithFireAndLetsTheArrowsThrough() throws Exception {
        // Unlike the 1208=0 label above, this one pages its text on Fire. Down moves the focus on
        // to the widget below instead of scrolling.
        page("widget lab 3 x=10 y=10 w=60 h=40 text=\"" + LONG + "\"", "widget below 2 x=10 y=60 w=60 h=20");
        ScrollableLabel lab = (ScrollableLabel) Phone.widget("lab");
        focus("lab");
        Phone.key(Phone.FIRE);
        assertTrue(lab.getScrollOffset(0) > 0);
        Phone.key(Phone.DOWN);
        assertTrue("Down left the label", focused("below"));
    }

    @Test
    public void marqueeTickerScrollsItsLineAndComesBackFromTheRight() throws Exception {
        page("widget mq 3 x=10 y=10 w=60 h=16 1206=false 1218=true 1221=2 1219=8 text=\"a marquee line wider than the label\"");
        Field f = ScrollableLabel.class.getDeclaredField("textX");
        f.setAccessible(true);
        Widget mq = Phone.widget("mq");
        // textX going negative shows the line moving left past the label's start, and its later
        // passing 40 shows it starting again from the right.
        Phone.waitFor(() -> {
            try {
                return f.getInt(mq) < 0;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        Phone.waitFor(() -> {
            try {
                return f.getInt(mq) > 40;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void scrollLayoutWithItsItemsHiddenStillPaintsItsFixedChild() throws Exception {
        // The only item is hidden, so the red pixel at (20,20) can come only from the red part
        // drawn for title.
        page("widget sl 22 x=8 y=10 w=160 h=30 1001=0 1601=10", "parent sl",
                "widget hid 2 x=0 y=0 w=60 h=20 8=false",
                "widget title 2 x=8 y=10 w=60 h=20 49=true g100=\"3:0,0,60,20:color=0xff0000\"");
        assertEquals(0xff0000, MediaControlsTest.pixel("sl", 20, 20));
    }

    @Test
    public void anEmptyScrollLayoutTakesTheFocus() throws Exception {
        page("widget sl 22 x=8 y=10 w=160 h=30");
        // The page holds no items, and focus() waits until the empty layout reports the focus.
        focus("sl");
    }
}
