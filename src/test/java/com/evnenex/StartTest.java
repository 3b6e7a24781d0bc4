package com.evnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the MIDlet started in the host shows the splash, then the GameScreen with logo.ui. */
public class StartTest {

    @Test
    public void startShowsTheBundledFirstPage() throws Exception {
        Phone.start();
        assertNotNull(Phone.widget("title"));
        assertNotNull(Phone.widget("start"));
        assertEquals("the focus is on the Start button", Phone.widget("start"), Phone.engine().getTopFocus());
    }
}
