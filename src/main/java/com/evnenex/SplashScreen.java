/*
 * Shows a logo and slogan on a white screen while the main GameScreen is built, then hands the
 * display to it. The constructor starts a thread that sets up the screen and loads the images,
 * then repaints about every 30 ms. The first paint configures device settings and creates
 * GameScreen; once it reports ready and more than 30 frames have been shown, paint switches the
 * display and stops the loop.
 */
package com.evnenex;

import com.evnenex.commons.GameSettings;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashScreen extends GameCanvas implements Runnable {
    /**
     * One off-screen graphics object for every frame; super.paint then copies it to the screen.
     */
    private Graphics screenGraphics = getGraphics();
    private Image logoImage = null;
    private Image sloganImage = null;
    private boolean running = true;
    /**
     * Pairs of screen width and the layout height used to centre the images; an unlisted width
     * gets 125% of the width.
     */
    private final int[][] screenSizeTable = {
            {128, 160},
            {176, 220},
            {208, 320},
            {240, 320}
    };
    /**
     * Layout height for centring only, worked out on the first paint; separate from
     * GameSettings.screenHeight.
     */
    private int screenHeight;
    /**
     * Zero until initScreen sets 1, so paint draws nothing before the images are loaded.
     */
    private int state;
    private MainMIDlet midlet = null;
    /**
     * Frames drawn so far; used to keep the splash up for at least 31 frames.
     */
    private int frameCount = 0;

    public SplashScreen(MainMIDlet midlet) {
        super(false);
        this.midlet = midlet;

        Thread thread = new Thread(this);
        thread.start();
    }

    private void initScreen() {
        GameSettings.title = System.getProperty("microedition.platform");

        // One device, found by a substring of the platform name, stays out of full-screen mode;
        // all others go full screen.
        if (GameSettings.title != null && GameSettings.title.indexOf("SonyEricssonP9") >= 0) {
            setFullScreenMode(false);
        } else {
            setFullScreenMode(true);
        }
        GameSettings.screenWidth = getGraphics().getClipWidth();
        GameSettings.screenHeight = getGraphics().getClipHeight();

        try {
            // Read through this class: the host resolves createImage(String) against the current
            // MIDlet, which it does not know yet while this thread starts from the constructor.
            this.logoImage = Image.createImage(getClass().getResourceAsStream("/monternet.png"));
            this.sloganImage = Image.createImage(getClass().getResourceAsStream("/slogan.png"));
        } catch (Exception e) {
        }

        // Set last, so paint starts drawing only after the images have been attempted.
        this.state = 1;
    }


    public final void run() {
        initScreen();
        long processTime = 0L;
        while (this.running) {
            try {
                processTime = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                // Pads each frame to 30 ms: a frame that took 12 ms sleeps 18 ms, and a frame of
                // 30 ms or more does not sleep.
                if ((processTime = System.currentTimeMillis() - processTime) < 30) {
                    Thread.sleep(30 - processTime);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keys are ignored during the splash, and repeats forward here too.
     */
    public final void keyPressed(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    public final void paint(Graphics g) {
        // Size is read from the canvas on each paint, so drawing follows the current size after
        // the change to full-screen mode.
        if (GameSettings.screenHeight != this.getHeight()) {
            GameSettings.screenHeight = this.getHeight();
        }
        if (GameSettings.screenWidth != this.getWidth()) {
            GameSettings.screenWidth = this.getWidth();
        }
        this.screenGraphics.setColor(0xFFFFFF);
        this.screenGraphics.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);

        if (this.screenHeight == 0) {
            for (int i = 0; i < this.screenSizeTable.length; i++) {
                if (GameSettings.screenWidth == this.screenSizeTable[i][0]) {
                    this.screenHeight = this.screenSizeTable[i][1];
                    break;
                }
            }
            if (this.screenHeight == 0) {
                // Example: width 240 is in the table and gives 320; width 200 is not and gives 200
                // * 125 / 100 = 250.
                this.screenHeight = (GameSettings.screenWidth * 125) / 100;
            }
        }

        switch (this.state) {
            case 1:
            case 2: {
                // GameScreen is built on this thread inside paint, once, with device settings
                // applied first so it sees them.
                if (MainMIDlet.gameScreen == null) {
                    configureDevice();
                    MainMIDlet.gameScreen = new GameScreen(true, this.midlet);
                }

                // Logo above slogan with a 10-pixel gap, centred as a pair: with height 320, logo
                // 40 and slogan 20, the logo is drawn at y 125 and the slogan at y 175.
                this.screenGraphics.drawImage(this.sloganImage, (GameSettings.screenWidth - this.sloganImage.getWidth()) >> 1, (this.screenHeight - this.sloganImage.getHeight() + this.logoImage.getHeight() + 10) >> 1, Graphics.TOP | Graphics.LEFT);
                this.screenGraphics.drawImage(this.logoImage, (GameSettings.screenWidth - this.logoImage.getWidth()) >> 1, (this.screenHeight - this.sloganImage.getHeight() - this.logoImage.getHeight() - 10) >> 1, Graphics.TOP | Graphics.LEFT);

                this.frameCount++;
                // Needs both a ready GameScreen and more than 30 frames, so the splash lasts at
                // least about a second even if setup is quicker.
                if (MainMIDlet.gameScreen.isInitialized() && this.frameCount > 30) {
                    this.state += 1;

                    MainMIDlet.getDisplay().setCurrent(MainMIDlet.gameScreen);
                    this.releaseResources();
                    this.midlet.worker = null;
                }
                break;
            }
        }
        super.paint(g);
    }

    /**
     * Picks a platform code from the platform name, or from a height of 204 when the name is
     * missing. The name "j2me" and unmatched names change nothing, and the font is rebuilt from
     * the settings in every case.
     */
    private static void configureDevice() {
        System.out.println("Screen Size : " + GameSettings.screenWidth + " * " + GameSettings.screenHeight);
        int platform = 0;
        if (GameSettings.title == null) {
            if (GameSettings.screenHeight == 204) {
                platform = 2;
            }
        } else if (GameSettings.title.equals("j2me")) {
            // Matched exactly, while codes 3 and 4 below are chosen by name prefix.
            platform = 1;
        } else if (GameSettings.title.startsWith("Nokia")) {
            platform = 3;
        } else if (GameSettings.title.startsWith("SonyEricsson")) {
            platform = 4;
        }

        switch (platform) {
            case 1:
                break;
            case 2:
                GameSettings.gameLevel = 0;
                GameSettings.speedLow = 2;
                GameSettings.speedHigh = 1;
                GameSettings.debugMode = true;
                break;
            case 3:
                GameSettings.debugMode = false;
                break;
            case 4:
                GameSettings.debugMode = true;
                break;
        }

        // Only platform 3 gets the smaller font size, before the font is built below.
        if (platform == 3) {
            GameSettings.fontSize = 8;
        }
        GameSettings.defaultFont = Font.getFont(Font.FACE_SYSTEM, GameSettings.fontStyle, GameSettings.fontSize);
    }

    /**
     * Clearing running ends the run loop after its current frame, and dropping the images lets the
     * collector free them.
     */
    private void releaseResources() {
        this.running = false;
        this.logoImage = null;
        this.sloganImage = null;
        System.gc();
        Thread.yield();
    }
}
