/*
 * Starts the application and switches between screens. The constructor reads the connection URL
 * and shows a splash screen running on its own thread; the game screen later registers itself in
 * the static gameScreen. A non-game screen shown through setScreen() is remembered as pending so
 * that startApp() can restore it, and every switch resets the game screen's key state.
 */
package com.evnenex;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point and display manager.
 * Handles application lifecycle and screen transitions
 * between the game screen and other screens.
 */
public class MainMIDlet extends MIDlet {

    private static Display display = null;
    public SplashScreen worker = null;
    public static GameScreen gameScreen = null;
    /**
     * Total heap in units of 1000 bytes: 2,048,000 bytes gives 2048.
     */
    public static int memoryKb;
    public static String connUrl = null;
    private Displayable pendingScreen = null;

    public static GameScreen getGameScreen() {
        return gameScreen;
    }

    public static Display getDisplay() {
        return display;
    }

    public MainMIDlet() {
        // These statics outlive any one instance, so they are reset before the new splash screen
        // is set up.
        display = null;
        gameScreen = null;
        worker = null;

        loadConfig();

        memoryKb = (int) (Runtime.getRuntime().totalMemory() / 1000L);
        display = Display.getDisplay(this);
        worker = new SplashScreen(this);
        Thread thread = new Thread(worker);
        thread.start();
        display.setCurrent(worker);
    }

    private void loadConfig() {
        // Null when the property is not set; GameScreen then falls back to its built-in address.
        connUrl = getAppProperty("ConnURL");
    }

    public void startApp() {
        try {
            // Until the game screen has finished initializing, the splash screen stays shown.
            if (gameScreen == null || !gameScreen.isInitialized()) {
                display.setCurrent(worker);
                return;
            }
            Displayable pending;
            // On resume, a pending screen takes priority over the game screen.
            if ((pending = getPendingScreen()) != null) {
                display.setCurrent(pending);
            } else {
                showGameScreen(false);
            }
            gameScreen.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseApp() {
        notifyPaused();
        if (gameScreen != null) {
            gameScreen.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    // ---- Screen navigation ----

    public final Displayable getPendingScreen() {
        return pendingScreen;
    }

    /**
     * Show the given screen in place of the game screen and remember it
     * as the pending screen until showGameScreen() is called.
     */
    public final void setScreen(Displayable screen) {
        if (screen == null) {
            return;
        }
        pendingScreen = screen;
        // Held keys and queued input are dropped so nothing stays pressed while the other screen
        // is up.
        gameScreen.resetKeyState();
        getDisplay().setCurrent(screen);
    }

    public final void showGameScreen(boolean playing) {
        // The pending screen is forgotten before the game screen is shown, so a later startApp()
        // returns here.
        clearPendingScreen();
        gameScreen.resetKeyState();
        getDisplay().setCurrent(gameScreen);
    }

    public final void clearPendingScreen() {
        pendingScreen = null;
    }
}
