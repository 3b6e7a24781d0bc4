/*
 * Runs the game's canvas. A thread started by the constructor sets up the UI engine, message
 * processor, UI manager and socket client, then repaints at a fixed frame interval. Key, pointer
 * and network callbacks turn input into Message objects on an event queue. A separate UpdateThread
 * wakes after each painted frame and hands those messages to the message processor, then advances
 * timer controls, the UI manager and network timeouts. The drawing and flushing flags keep paint()
 * and a flush from touching the engine at the same time, and outgoing messages wait in
 * pendingPackets until the connection is up.
 */
package com.evnenex;

import com.evnenex.commons.ConfigTables;
import com.evnenex.mtk.UiManager;
import com.evnenex.mtk.UiManager2;
import com.evnenex.mtk.Widget;
import com.evnenex.mtk.control.SoundControl;
import com.evnenex.mtk.control.StepProgressBar;
import com.evnenex.mtk.control.TimerControl;
import com.evnenex.module.PalmStore;
import com.evnenex.net.SocketClient;
import com.evnenex.protocol.ValueTable;
import com.evnenex.util.BufferedLogger;
import com.evnenex.util.CommonUtil;
import com.evnenex.util.Logger;
import com.evnenex.util.ObjectCache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Core game canvas implementing the main game loop and rendering.
 * Manages socket communication, key/pointer input routing,
 * and orchestrates game state updates each frame.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private BufferedLogger debugLog;
    private Logger netLog;
    protected MainMIDlet midlet = null;
    private boolean running = false;
    private boolean initialized = false;
    public Graphics backBuffer = null;
    /**
     * Milliseconds per frame; the default of 40 gives 25 frames per second, and setFrameRate()
     * replaces it with 1000/fps.
     */
    private long frameDelayMs = 40;
    private boolean paused = false;
    private SocketClient network = null;
    /**
     * Outgoing ValueTables waiting for a connection; onConnectSuccess() drains them in order, and
     * a network error or timeout discards them.
     */
    private Vector pendingPackets = new Vector();
    /**
     * Shared across instances; getEngine() creates it lazily, and initialize() always replaces it
     * with a fresh one.
     */
    private static UiManager2 engine = null;
    /**
     * Bitmask of held keys, one bit per mask value returned by keyToMask().
     */
    public int keyState;
    /**
     * Bits of keys released before any frame saw them held; clearKeyState() removes them from
     * keyState only after the frame ends.
     */
    private int releasedKeys;
    /**
     * keyState as it stood when the current frame began; keyReleased() uses it to decide whether a
     * key may be cleared at once.
     */
    private int prevKeyState;
    private boolean gameActionKeys = true;
    /**
     * Set by resetKeyState(); repeats and releases are dropped until the next keyPressed() clears
     * it.
     */
    private boolean ignoreInput = false;
    /**
     * True while flushEvents() walks eventQueue; addEvent() then diverts new messages to
     * pendingEvents.
     */
    private boolean dispatching = false;
    private final byte[] queueLock = new byte[0];
    private Vector eventQueue = new Vector();
    private Vector pendingEvents = new Vector();
    public MessageProcessor protocolHandler = null;
    public UiManager uiManager = null;
    /**
     * paint() notifies on this after each frame, and UpdateThread waits on it before each flush.
     */
    private final byte[] paintLock = new byte[0];
    /**
     * TimerControls stepped once per flush, after the queued events are handled.
     */
    private Vector controls = new Vector();
    /**
     * Comma-separated name,version pairs, kept in memory and mirrored to PalmStore under
     * "_resVerInfo".
     */
    private static String resVersionInfo = null;
    /**
     * Payload for the events queued on a network error or timeout; while null, no such event is
     * queued.
     */
    private String netErrorTag = null;
    private StepProgressBar inputListener = null;
    /**
     * Time of the last queued key press or repeat, used to throttle repeats.
     */
    private long lastKeyTime = 0L;
    /**
     * Drawn after the engine each frame, even while a flush keeps the engine from being drawn.
     */
    private Widget overlay = null;
    public Vector touchControls = new Vector();
    /**
     * Set by UpdateThread around each flush; paint() skips drawing the engine while it is true.
     */
    private boolean flushing = false;
    /**
     * Set by paint() while it draws the engine; UpdateThread skips a flush while it is true.
     */
    private boolean drawing = false;
    private UpdateThread updateThread = null;
    private int fontHeight = 0;

    public final MainMIDlet getMidlet() {
        return midlet;
    }

    /**
     * super(false) keeps key events flowing to keyPressed() and the other key callbacks. The
     * canvas's own off-screen buffer becomes backBuffer. Setup runs on the started thread, so
     * isInitialized() stays false until initialize() finishes.
     */
    public GameScreen(boolean fullScreen, MainMIDlet owner) {
        super(false);
        debugLog = BufferedLogger.forClass(getClass());
        netLog = Logger.forClass(getClass());
        midlet = owner;
        setFullScreenMode(fullScreen);
        backBuffer = getGraphics();
        MainMIDlet.gameScreen = this;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Creates the engine, the handlers and the socket client before anything can deliver input.
     * The logo resource then runs through the message processor, and only after that does
     * initialized turn true.
     */
    private void initialize() {
        engine = new UiManager2();
        protocolHandler = new MessageProcessor(this);
        uiManager = new UiManager(this);
        // When the ConnURL application property is absent, a built-in default address is used
        // instead.
        network = new SocketClient(MainMIDlet.connUrl != null ? MainMIDlet.connUrl : "socket://www.appserver.example:8081", this);
        network.setSynchronous(com.evnenex.commons.GameSettings.debugMode);
        loadResVersion();
        // The update thread starts before the logo loads, so queued events can be flushed from the
        // first painted frame.
        updateThread = new UpdateThread();
        updateThread.start();
        loadResource("logo.ui");
        initialized = true;
    }

    /**
     * Wraps raw bytes in a ValueTable and processes them at once on the caller's thread. Returns
     * false for null data or for any exception thrown while processing.
     */
    public final boolean sendBytes(byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            ValueTable msg = new ValueTable();
            msg.data = data;
            protocolHandler.processGml(msg);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Load a UI resource file from cache or bundled resources.
     * Caches the bytes on first load for subsequent access.
     */
    public final boolean loadResource(String resourcePath) {
        byte[] cached = null;
        // The cache is keyed by the path as given, and a failed read is not cached, so the next
        // call tries to read it again.
        if ((cached = (byte[]) ObjectCache.getInstance().get(resourcePath)) == null) {
            if ((cached = readResource(resourcePath)) != null) {
                ObjectCache.getInstance().put(resourcePath, cached);
            }
        } else {
            System.out.println("***************************");
        }
        // The result reflects only whether the bytes were found; the outcome of sendBytes() is not
        // checked.
        if (cached != null) {
            sendBytes(cached);
            return true;
        }
        return false;
    }

    /**
     * Read all bytes from a data input stream and close it; null if it is empty or fails.
     */
    private static byte[] readStream(DataInputStream dis) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = null;
            byte[] data = new byte[1024];
            int read;
            while ((read = dis.read(data, 0, data.length)) != -1) {
                bos.write(data, 0, read);
            }
            dis.close();
            if (bos.size() > 0) {
                buf = bos.toByteArray();
            }
            return buf;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] readResource(String resourcePath) {
        if (resourcePath == null || resourcePath.trim().equals("")) {
            return null;
        }
        // Relative names are made absolute, so "logo.ui" is read as "/logo.ui" from the root of
        // the class resources instead of relative to this package.
        if (!resourcePath.substring(0, 1).equals("/")) {
            resourcePath = new StringBuffer().append("/").append(resourcePath).toString();
        }
        // A missing resource yields a null stream, so the first read throws and readStream()
        // returns null.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        return readStream(dis);
    }

    public final SocketClient getNetwork() {
        return network;
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * platformRequest() throws when the platform cannot handle the URL; that case returns false.
     */
    public final boolean openUrl(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    public final boolean dialTel(String phoneNumber) {
        try {
            // For example, "12345" is requested as "tel:12345".
            String telUrl = new StringBuffer().append("tel:").append(phoneNumber).toString();
            midlet.platformRequest(telUrl);
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    public static UiManager2 getEngine() {
        if (engine == null) {
            engine = new UiManager2();
        }
        return engine;
    }

    /**
     * Integer division: 30 fps gives 33 ms per frame. An fps of 0 throws ArithmeticException.
     */
    public final void setFrameRate(int fps) {
        frameDelayMs = 1000 / fps;
    }

    /**
     * Game loop. Repaints at the configured frame rate,
     * sleeping for any remaining time to hit the target FPS.
     */
    public final void run() {
        initialize();
        running = true;
        while (running) {
            try {
                long frameStart = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long elapsed;
                // Sleeps out the rest of the frame, or at least 5 ms when the frame used nearly
                // all of it. With 40 ms frames, a 12 ms frame sleeps 28 ms, while a 37 ms frame
                // (not below 35) sleeps 5 ms.
                if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelayMs - 5L) {
                    Thread.sleep(frameDelayMs - elapsed);
                } else {
                    Thread.sleep(5L);
                }
            } catch (Exception e) {
                BufferedLogger.debug(new StringBuffer().append("!!! Exception : ").append(e.getClass().getName()).toString());
                e.printStackTrace();
            } catch (Error err) {
                BufferedLogger.debug(new StringBuffer().append("!!! Error : ").append(err.getClass().getName()).toString());
                err.printStackTrace();
            }
        }
        // Reached once stop() clears running; it releases the engine, thread and socket, then
        // closes the MIDlet.
        cleanup();
        exitMidlet();
    }

    private void flushEvents() {
        try {
            // dispatching is set under queueLock so that addEvent() cannot slip a message into
            // eventQueue while this walk is under way.
            synchronized (queueLock) {
                dispatching = true;
            }
            for (int i = 0; i < eventQueue.size(); i++) {
                Message evt;
                // Messages disabled by resetKeyState() are skipped but still cleared below.
                if ((evt = (Message) eventQueue.elementAt(i)).enabled) {
                    // An event whose handler throws (a script that calls itself without end
                    // overflows the stack) is dropped like the others and stops no later event.
                    try {
                        protocolHandler.onMessage(evt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error err) {
                        err.printStackTrace();
                    }
                }
                evt.enabled = false;
                // Dropping the payload releases packet data and timestamps held by handled
                // messages.
                evt.payload = null;
            }
            eventQueue.removeAllElements();
            // Messages that arrived during the walk become the queue for the next flush, keeping
            // their arrival order.
            synchronized (queueLock) {
                if (pendingEvents.size() > 0) {
                    for (int i = 0; i < pendingEvents.size(); i++) {
                        eventQueue.addElement(pendingEvents.elementAt(i));
                    }
                    pendingEvents.removeAllElements();
                }
            }
            dispatching = false;
            // Advance all active UI controls one step
            if (controls.size() > 0) {
                for (int i = 0; i < controls.size(); i++) {
                    ((TimerControl) controls.elementAt(i)).updateElapsed();
                }
            }
            // Runs after the events, so the UI manager sees their effects within the same flush.
            uiManager.update();
            network.checkTimeouts();
            CommonUtil.runGcIfRequested();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
    }

    /**
     * The loop ends after the current frame; run() then cleans up and closes the MIDlet.
     */
    public final void stop() {
        running = false;
    }

    private void cleanup() {
        try {
            disposeEngine();
            stopThreads();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exitMidlet() {
        try {
            // Clears the current displayable before telling the platform the MIDlet is destroyed.
            Display.getDisplay(midlet).setCurrent(null);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void disposeEngine() {
        engine.reset();
    }

    private void stopThreads() {
        // Ends the update thread's loop, then drops the connection.
        updateThread.stopLoop();
        network.disconnect();
    }

    /**
     * Only controls whether paint() copies the off-screen buffer to the screen.
     */
    public final void resume() {
        paused = false;
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Render frame to back buffer, composite the overlay,
     * then flush to screen. Reads key state before rendering so input
     * is stable for the entire frame.
     */
    public final void paint(Graphics g) {
        // Order matters: keys are snapshotted first, the engine and overlay are drawn, the buffer
        // is copied, released keys are cleared, and then UpdateThread is woken. The tip and debug
        // log are drawn last, straight onto g, so they sit on top of the copied buffer.
        try {
            saveKeyState();
            // While a flush is under way, the engine is not drawn this frame and the previous
            // buffer contents remain.
            if (!flushing) {
                drawing = true;
                // When double buffered, drawing goes to the canvas's off-screen buffer, which
                // super.paint() copies to the screen below.
                if (com.evnenex.commons.GameSettings.doubleBuffered) {
                    // The widgets leave their own clip on the buffer, so the clear takes it back first.
                    backBuffer.setClip(0, 0, com.evnenex.commons.GameSettings.screenWidth,
                            com.evnenex.commons.GameSettings.screenHeight);
                    backBuffer.setColor(0);
                    backBuffer.fillRect(0, 0, com.evnenex.commons.GameSettings.screenWidth,
                            com.evnenex.commons.GameSettings.screenHeight);
                    engine.paint(backBuffer);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, com.evnenex.commons.GameSettings.screenWidth,
                            com.evnenex.commons.GameSettings.screenHeight);
                    engine.paint(g);
                }
                drawing = false;
            }
            // Composite overlay
            if (overlay != null) {
                if (com.evnenex.commons.GameSettings.doubleBuffered) {
                    overlay.paint(backBuffer);
                } else {
                    overlay.paint(g);
                }
            }
            // While paused, the buffer is drawn but not copied to the screen.
            if (!paused && com.evnenex.commons.GameSettings.doubleBuffered) {
                super.paint(g);
            }
            clearKeyState();
            synchronized (paintLock) {
                // Wakes UpdateThread, which flushes events between this frame and the next.
                paintLock.notify();
            }
            drawTip(g);
            drawDebugLog(g);
        } catch (Exception e) {
            BufferedLogger.debug(new StringBuffer().append("!!! Exception : ").append(e.getClass().getName()).toString());
            e.printStackTrace();
        } catch (Error err) {
            BufferedLogger.debug(new StringBuffer().append("!!! Error : ").append(err.getClass().getName()).toString());
            err.printStackTrace();
        }
    }

    /**
     * tipCount counts frames a widget has been pressed before its tip shows; tipStartTime and
     * tipElapsed time how long the tip has been visible; tipTarget is the widget being tracked.
     */
    int tipCount = 0;
    long tipStartTime = 0L;
    long tipElapsed = 0L;
    Widget tipTarget = null;

    /**
     * Render the tooltip for the currently pressed widget.
     * Tracks press duration to show/hide tips after delays.
     */
    private void drawTip(Graphics g) {
        if (engine.pressed != null) {
            if (engine.pressed.hasId(tipTarget)
                    && engine.pressed.tipText != null
                    && engine.pressed.tipText.trim().length() > 0) {
                // While counting, tipStartTime is reset each frame, so the visible time is
                // measured from the frame on which the count reached 10.
                if (tipCount >= 10 && tipElapsed <= tipTarget.delayMs) {
                    g.setFont(Widget.smallFont);
                    int padX = 2;
                    int padY = 2;
                    int tipWidth = g.getFont().stringWidth(tipTarget.tipText) + padX;
                    int tipHeight = g.getFont().getHeight() + padY;
                    // Placed at two thirds of the widget's width and 3 px below it. With a 240 px
                    // screen and a 50 px tip, a tipX of 220 is pulled back to 189.
                    int tipX = tipTarget.x + tipTarget.width * 2 / 3;
                    int tipY = tipTarget.y + tipTarget.height + 3;
                    if (tipX + tipWidth >= com.evnenex.commons.GameSettings.screenWidth) {
                        tipX = com.evnenex.commons.GameSettings.screenWidth - tipWidth - 1;
                    }
                    if (tipY + tipHeight >= com.evnenex.commons.GameSettings.screenHeight) {
                        // When the tip would run past the bottom, it moves up by its own height
                        // plus the widget's height.
                        tipY = com.evnenex.commons.GameSettings.screenHeight
                                - tipHeight - tipTarget.height + 1;
                    }
                    g.setColor(tipTarget.tipBgColor);
                    g.fillRect(tipX - 1, tipY - 1, tipWidth, tipHeight);
                    g.setColor(tipTarget.tipBorderColor);
                    g.drawRect(tipX - 1, tipY - 1, tipWidth, tipHeight);
                    g.setColor(tipTarget.tipTextColor);
                    g.drawString(tipTarget.tipText, tipX, tipY, Graphics.TOP | Graphics.LEFT);
                    tipElapsed = System.currentTimeMillis() - tipStartTime;
                } else {
                    tipCount++;
                    tipStartTime = System.currentTimeMillis();
                }
            } else {
                tipTarget = engine.pressed;
                tipCount = 0;
                tipElapsed = 0L;
                tipStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Draws each buffered log line in red, one line height apart from the top, indented by the
     * same line height; an empty buffer draws nothing.
     */
    private void drawDebugLog(Graphics g) {
        g.setColor(0xff0000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int lineHeight = g.getFont().getHeight();
        fontHeight = lineHeight;
        int lineNum = 0;
        for (Enumeration lines = BufferedLogger.getBuffer().elements(); lines.hasMoreElements(); lineNum += lineHeight) {
            g.drawString((String) lines.nextElement(), fontHeight, lineNum, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void addEvent(Message msg) {
        // The check and the add hold queueLock, under which flushEvents() sets dispatching, so an
        // event never lands in eventQueue after its flush has begun.
        synchronized (queueLock) {
            if (!dispatching) {
                eventQueue.addElement(msg);
            } else {
                pendingEvents.addElement(msg);
            }
        }
    }

    private void saveKeyState() {
        prevKeyState = keyState;
    }

    /**
     * A key both pressed and released within one frame stays set for that whole frame and is
     * cleared only here.
     */
    private void clearKeyState() {
        keyState &= ~releasedKeys;
        releasedKeys = 0;
    }

    private void queueKey(byte type, int value) {
        // While GameSettings.playing is set, no key or pointer message is queued.
        if (com.evnenex.commons.GameSettings.playing) {
            return;
        }
        Message msg;
        (msg = new Message()).type = type;
        msg.arg = value;
        // The payload carries the time of the input as a Long.
        msg.payload = new Long(System.currentTimeMillis());
        addEvent(msg);
    }

    public final void keyPressed(int keyCode) {
        if (com.evnenex.commons.GameSettings.playing) {
            return;
        }
        // A fresh press ends the ignore state that resetKeyState() set, so later repeats and
        // releases count again.
        if (ignoreInput) {
            ignoreInput = false;
        }
        keyCode = keyToMask(keyCode);
        // The mask is queued, not the raw code; a code that maps to 0 is still queued and still
        // leaves keyState unchanged.
        queueKey((byte) 21, keyCode);
        keyState = keyState | keyCode;
        lastKeyTime = System.currentTimeMillis();
    }

    public final void keyRepeated(int keyCode) {
        if (com.evnenex.commons.GameSettings.playing) {
            return;
        }
        if (ignoreInput) {
            return;
        }
        // A negative keyRepeatMillis turns off key repeat entirely.
        if (com.evnenex.commons.GameSettings.keyRepeatMillis < 0) {
            return;
        }
        // Throttles repeats. With keyRepeatMillis at 200 and the last event at 1000 ms, a repeat
        // at 1150 only sets the held bit, while one at 1210 is queued and restarts the interval.
        if (System.currentTimeMillis() - lastKeyTime >= com.evnenex.commons.GameSettings.keyRepeatMillis) {
            lastKeyTime = System.currentTimeMillis();
            queueKey((byte) 21, keyToMask(keyCode));
        }
        keyState = keyState | keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        if (com.evnenex.commons.GameSettings.playing) {
            return;
        }
        if (ignoreInput) {
            return;
        }
        // Releasing the key mapped to 16 also empties the on-screen debug log.
        if ((keyCode = keyToMask(keyCode)) == 16) {
            BufferedLogger.getBuffer().removeAllElements();
        }
        queueKey((byte) 23, keyCode);
        // If the key was held when this frame began, it is cleared now. Otherwise it is marked in
        // releasedKeys, so a tap that falls between two frames is still seen as held for one frame
        // before clearKeyState() removes it.
        if ((prevKeyState & keyCode) != 0) {
            keyState &= ~keyCode;
        } else {
            releasedKeys |= keyCode;
        }
    }

    public final void setGameActionKeys(boolean enabled) {
        gameActionKeys = enabled;
    }

    /**
     * Maps a raw key code to one bit. The codes listed at the end of the switch map directly. Any
     * other code tries, in order: five codes when gameActionKeys is off, then the game action,
     * then soft and clear keys in networked mode or the ConfigTables lookup otherwise. A code that
     * matches nothing yields 0.
     */
    private int keyToMask(int keyCode) {
        switch (keyCode) {
            default:
                // With game-action keys off, these five codes get their own bits before
                // getGameAction() can claim them.
                if (!gameActionKeys) {
                    switch (keyCode) {
                        case 50:
                            return 128;
                        case 52:
                            return 512;
                        case 53:
                            return 1024;
                        case 54:
                            return 2048;
                        case 56:
                            return 8192;
                    }
                }
                // getGameAction() can throw for a code it does not accept; the catch lets the
                // lookup go on to the later checks.
                try {
                    switch (getGameAction(keyCode)) {
                        case DOWN:
                            return 2;
                        case UP:
                            return 1;
                        case FIRE:
                            return 16;
                        case RIGHT:
                            return 8;
                        case LEFT:
                            return 4;
                    }
                } catch (Exception e) {
                }
                if (com.evnenex.commons.GameSettings.networked) {
                    if (com.evnenex.commons.GameSettings.gameLevel == 1) {
                        // Codes are compared by absolute value. The two soft keys swap when
                        // gameLevel is not 1, matching the touch corners in pointerPressed().
                        if (Math.abs(keyCode) == Math.abs(com.evnenex.commons.GameSettings.leftSoftKey)) {
                            return 131072;
                        }
                        if (Math.abs(keyCode) == Math.abs(com.evnenex.commons.GameSettings.rightSoftKey)) {
                            return 262144;
                        }
                    } else {
                        if (Math.abs(keyCode) == Math.abs(com.evnenex.commons.GameSettings.rightSoftKey)) {
                            return 131072;
                        }
                        if (Math.abs(keyCode) == Math.abs(com.evnenex.commons.GameSettings.leftSoftKey)) {
                            return 262144;
                        }
                    }
                    // The clear key gets a bit only while GameSettings.paused is set.
                    if (com.evnenex.commons.GameSettings.paused
                            && Math.abs(keyCode) == Math.abs(com.evnenex.commons.GameSettings.clearKey)) {
                        return 524288;
                    }
                } else {
                    // Row 0 holds key codes and row 1 their masks at the same index; the first
                    // match wins.
                    for (int k = 0; k < ConfigTables.tableValues[0].length; k++) {
                        if (keyCode == ConfigTables.tableValues[0][k]) {
                            return ConfigTables.tableValues[1][k];
                        }
                    }
                }
                return 0;
            case 35:
                return 65536;
            case 48:
                return 32;
            case 49:
                return 64;
            case 51:
                return 256;
            case 55:
                return 4096;
            case 57:
                return 16384;
            case 42:
                return 32768;
        }
    }

    /**
     * Disables every queued message of type 21 through 27, the range the key and pointer helpers
     * use, so flushEvents() skips them. It also drops all held keys and ignores repeats and
     * releases until the next press.
     */
    public final void resetKeyState() {
        for (int i = 0; i < eventQueue.size(); i++) {
            Message msg;
            if ((msg = (Message) eventQueue.elementAt(i)).type >= 21 && msg.type <= 27) {
                msg.enabled = false;
            }
        }
        keyState = 0;
        ignoreInput = true;
    }

    private void queuePointer(byte type, int x, int y) {
        if (com.evnenex.commons.GameSettings.playing) {
            return;
        }
        Message msg;
        (msg = new Message()).type = type;
        // The payload is the touch position as {x, y}.
        msg.payload = new int[]{x, y};
        addEvent(msg);
    }

    protected final void pointerPressed(int x, int y) {
    	 // With both sizes positive, the bottom strip lineHeight tall has two corners rowHeight
    	 // wide that act as soft keys, queued like key presses but without touching keyState. On a
    	 // 240x320 screen with lineHeight 30 and rowHeight 40, a tap at (20, 300) hits the left
    	 // corner, one at (210, 300) hits the right, and one at (120, 300) becomes a pointer
    	 // event.
    	 if ( com.evnenex.commons.GameSettings.rowHeight > 0
         && com.evnenex.commons.GameSettings.lineHeight > 0
         && y >= com.evnenex.commons.GameSettings.screenHeight - com.evnenex.commons.GameSettings.lineHeight ) {
     if ( x <= com.evnenex.commons.GameSettings.rowHeight ) {
         // As in keyToMask(), the two corner bits swap when gameLevel is not 1.
         if ( com.evnenex.commons.GameSettings.gameLevel == 1 ) {
             queueKey( (byte) 21, 131072 );
         } else {
             queueKey( (byte) 21,262144);
         }
         return;
     } else if ( x >= com.evnenex.commons.GameSettings.screenWidth
             - com.evnenex.commons.GameSettings.rowHeight ) {
         if ( com.evnenex.commons.GameSettings.gameLevel == 1 ) {
             queueKey( (byte) 21, 262144);
         } else {
             queueKey( (byte) 21, 131072);
         }
         return;
     }
 }
        if (com.evnenex.commons.GameSettings.pointerOn) {
            queuePointer((byte) 25, x, y);
        }
    }

    protected final void pointerReleased(int x, int y) {
    	 // Mirrors pointerPressed(), so a press and release in the same corner queue a matching
    	 // pair of key messages.
    	 if ( com.evnenex.commons.GameSettings.rowHeight > 0
         && com.evnenex.commons.GameSettings.lineHeight > 0
         && y >= com.evnenex.commons.GameSettings.screenHeight - com.evnenex.commons.GameSettings.lineHeight ) {
     if ( x <= com.evnenex.commons.GameSettings.rowHeight ) {
         if ( com.evnenex.commons.GameSettings.gameLevel == 1 ) {
             queueKey( (byte) 23,131072 );
         } else {
             queueKey( (byte) 23, 262144);
         }
         return;
     } else if ( x >= com.evnenex.commons.GameSettings.screenWidth
             - com.evnenex.commons.GameSettings.rowHeight ) {
         if ( com.evnenex.commons.GameSettings.gameLevel == 1 ) {
             queueKey( (byte) 23, 262144 );
         } else {
             queueKey( (byte) 23, 131072);
         }
         return;
     }
 }
        if (com.evnenex.commons.GameSettings.pointerOn) {
            queuePointer((byte) 27, x, y);
        }
    }

    /**
     * Drags are not checked against the soft-key corners.
     */
    protected final void pointerDragged(int x, int y) {
        if (com.evnenex.commons.GameSettings.pointerOn) {
            queuePointer((byte) 26, x, y);
        }
    }

    /**
     * Handle an incoming network packet according to its type byte.
     */
    public final void onPacket(byte[] data) {
        // A null array or one shorter than five bytes throws, and the catch drops the packet.
        try {
            netLog.debug(new StringBuffer().append("-----dataLen:").append(data.length).append(",").append(System.currentTimeMillis()).toString());
            byte packetType;
            // The byte at offset 4 selects the handling; type 4 additionally advances the step
            // listener to step 2 before the switch.
            if ((packetType = data[4]) == 4) {
                dispatchKey((byte) 2);
            }
            switch (packetType) {
                case 2:
                    network.sendCommand(1);
                    return;
                case 3:
                    // The byte at 12 is the number of bytes skipped before a 4-byte length. With a
                    // flag of 2, the length is read at 15 to 18 and the data copied from 19. The
                    // copy happens only when the length is positive and fits in the array;
                    // otherwise dataBytes is left as it was.
                    byte flag = data[12];
                    int lenOffset = 13 + flag;
                    int dataLen;
                    if (lenOffset >= 0 && lenOffset + 4 <= data.length
                            && (dataLen = CommonUtil.readInt(data, lenOffset)) > 0
                            && dataLen <= data.length - lenOffset - 4) {
                        com.evnenex.commons.GameSettings.dataBytes = new byte[dataLen];
                        System.arraycopy(data, lenOffset + 4,
                                com.evnenex.commons.GameSettings.dataBytes, 0, dataLen);
                    }
                    break;
                case 0:
                case 4:
                case 5:
                    long t1 = System.currentTimeMillis();
                    ValueTable gml = new ValueTable();
                    gml.data = data;
                    long t2 = System.currentTimeMillis();
                    netLog.debug(new StringBuffer().append("----data2GmlTime:")
                            .append(t2 - t1).toString());
                    // The packet is processed at once only while a pending screen is set and no
                    // flush is running. Otherwise it is queued as a type 40 message and handled on
                    // the update thread.
                    if (midlet.getPendingScreen() == null || dispatching) {
                        Message msg;
                        (msg = new Message()).type = 40;
                        msg.payload = gml;
                        addEvent(msg);
                    } else {
                        protocolHandler.processGml(gml);
                    }
                    break;
                case 1:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setNetErrorTag(String tag) {
        netErrorTag = tag;
    }

    /**
     * Drops the connection and every queued outgoing packet, then tells the scripts with a type 42
     * message when an error tag is set.
     */
    public final void onNetError(SocketClient client, Exception error) {
        BufferedLogger.debug("-->> netException: " + error.getMessage());
        client.disconnect();
        pendingPackets.removeAllElements();
        if (netErrorTag != null) {
            Message event;
            (event = new Message()).type = 42;
            event.payload = netErrorTag;
            addEvent(event);
        }
    }

    /**
     * Same as onNetError() but queues a type 41 message.
     */
    public final void onNetTimeout(SocketClient client) {
        BufferedLogger.debug("-->> netTimeout");
        client.disconnect();
        pendingPackets.removeAllElements();
        if (netErrorTag != null) {
            Message event;
            (event = new Message()).type = 41;
            event.payload = netErrorTag;
            addEvent(event);
        }
    }

    /**
     * On successful connection, flush all queued outgoing packets
     * to the server in order.
     */
    public final synchronized void onConnectSuccess(SocketClient client) {
        BufferedLogger.debug("--> connectSuccess");
        // Clears the bytes stored by an earlier type 3 packet.
        com.evnenex.commons.GameSettings.dataBytes = null;
        boolean firstPacket = true;
        while (pendingPackets.size() > 0) {
            ValueTable queued = (ValueTable) pendingPackets.elementAt(0);
            pendingPackets.removeElementAt(0);
            // Only the first packet drained on a connection gets true for fillSystemHeaders();
            // later ones, and those sent directly by sendPacket(), get false.
            com.evnenex.protocol.GmlCodec.fillSystemHeaders(queued, firstPacket);
            client.queueData(com.evnenex.protocol.GmlCodec.encode(queued));
            firstPacket = false;
        }
    }

    /**
     * Send a GML message to the server. If not yet connected, or while queued packets still wait
     * for onConnectSuccess() (which takes the same lock), the message is queued and, when the
     * status is below -1, a connection is started.
     */
    public final synchronized void sendPacket(ValueTable msg) {
        if (!network.isConnected() || pendingPackets.size() > 0) {
            pendingPackets.addElement(msg);
            // Only a status below -1 starts a connection; any other status leaves the message
            // queued.
            if (network.getStatus() < -1) {
                network.connect();
            }
        } else {
            com.evnenex.protocol.GmlCodec.fillSystemHeaders(msg, false);
            network.queueData(com.evnenex.protocol.GmlCodec.encode(msg));
        }
    }

    /**
     * Loads the stored pairs, or whatever PalmStore returns when nothing is saved under the key.
     */
    private static void loadResVersion() {
        resVersionInfo = PalmStore.getInstance().loadString("_resVerInfo");
    }

    /**
     * Persist the version number for a named resource.
     * Stored format: "name1,version1,name2,version2,..."
     */
    public static void saveResVersion(String resName, int version) {
        if (resName == null) {
            return;
        }
        if (resVersionInfo != null) {
            // Entries alternate name, version; the loop steps by two and compares names only.
            String[] entries = CommonUtil.splitChar(resVersionInfo, ',');
            boolean found = false;
            for (int i = 0; i < entries.length; i += 2) {
                if (entries[i].equals(resName)) {
                    found = true;
                    entries[i + 1] = String.valueOf(version);
                    break;
                }
            }
            if (!found) {
                // A new name is appended, so "a,3" with ("b", 5) becomes "a,3,b,5". A known name
                // is updated in place and the string rebuilt, so ("a", 4) then gives "a,4,b,5".
                // Either way the result is saved.
                resVersionInfo = resVersionInfo.concat(",").concat(resName)
                        .concat(",").concat(String.valueOf(version));
            } else {
                resVersionInfo = "";
                for (int i = 0; i < entries.length; i++) {
                    resVersionInfo = resVersionInfo.concat(entries[i]);
                    if (i < entries.length - 1) {
                        resVersionInfo = resVersionInfo.concat(",");
                    }
                }
            }
        } else {
            resVersionInfo = resName.concat(",").concat(String.valueOf(version));
        }
        PalmStore.getInstance().saveString("_resVerInfo", resVersionInfo);
    }

    /**
     * Null is ignored; the same control added twice is stepped twice per flush, and
     * removeControl() removes one occurrence at a time.
     */
    public final void addControl(TimerControl ctrl) {
        if (ctrl != null) {
            controls.addElement(ctrl);
        }
    }

    public final void removeControl(TimerControl ctrl) {
        if (ctrl != null) {
            controls.removeElement(ctrl);
        }
    }

    /**
     * A null listener is ignored; use clearInputListener() to remove it.
     */
    public final void setInputListener(StepProgressBar listener) {
        if (listener != null) {
            inputListener = listener;
        }
    }

    public final void clearInputListener() {
        inputListener = null;
    }

    /**
     * Advance the registered step listener to the given step.
     */
    public final void dispatchKey(byte step) {
        if (inputListener != null) {
            inputListener.advanceStep(step);
        }
    }

    /**
     * Set the percentage of a step on the registered step listener.
     */
    public final void dispatchKeyValue(byte step, int value) {
        if (inputListener != null) {
            inputListener.setStepPercent(step, value);
        }
    }

    /**
     * A null widget is ignored; use clearOverlay() to remove one.
     */
    public final void setOverlay(Widget w) {
        if (w != null) {
            overlay = w;
        }
    }

    public final void clearOverlay(Widget w) {
        // Clears only when the given widget is still the overlay, so a stale caller cannot remove
        // a newer one.
        if (overlay == w) {
            overlay = null;
        }
    }

    /**
     * Null is ignored; the same control may be added more than once.
     */
    public final void addTouchControl(SoundControl ctrl) {
        if (ctrl != null) {
            touchControls.addElement(ctrl);
        }
    }

    public final void removeTouchControl(SoundControl ctrl) {
        if (ctrl != null) {
            touchControls.removeElement(ctrl);
        }
    }

    /**
     * Waits for each painted frame and then flushes queued events,
     * unless a paint is in progress, until stopLoop() is called.
     */
    private final class UpdateThread extends Thread {

        /**
         * Checked only after each wake, so the loop ends after the next notify following
         * stopLoop().
         */
        private boolean looping = true;

        public final void stopLoop() {
            looping = false;
        }

        /**
         * Starting with flushing set keeps paint() from drawing the engine until the first flush
         * after the first frame has finished.
         */
        public final void run() {
            flushing = true;
            while (looping) {
                synchronized (paintLock) {
                    try {
                        // Waits for the notify that paint() sends at the end of each frame; a
                        // notify that arrives while a flush is running is not counted.
                        paintLock.wait();
                    } catch (InterruptedException e1) {
                    }
                }
                // If a paint has begun drawing the engine, this frame's flush is skipped and the
                // events wait for the next wake.
                if (!drawing) {
                    flushing = true;
                    flushEvents();
                    flushing = false;
                }
            }
        }
    }

}
