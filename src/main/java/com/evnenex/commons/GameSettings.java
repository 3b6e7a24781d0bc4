/*
 * Global settings and runtime state kept in public static fields that other classes read and
 * assign directly, with no checks or synchronization.
 */
package com.evnenex.commons;

import com.evnenex.mtk.Widget;

import javax.microedition.lcdui.Font;

public final class GameSettings {
    
    
    public static boolean doubleBuffered = true;
    public static boolean debugMode = false;
    public static int gameLevel = 1;
    public static boolean paused = false;
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int clearKey = -8;
    /**
     * Read by PalmStore after each store operation; when false the record store stays open between
     * calls.
     */
    public static boolean closeStoreWhenIdle = true;
    public static int speedLow = 1;
    public static int speedHigh = 2;
    public static boolean networked = false;
    public static boolean playing = false;
    public static String title = null;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] dataBytes = null;
    public static String emptyText = "";
    public static int fontStyle = 0;
    public static int fontSize = 8;
    /**
     * Taken once at class load; SpriteFrame.buildFrameMap falls back to it for text frames that
     * have no font.
     */
    public static Font defaultFont = Font.getDefaultFont();
    
    
    public static boolean softkeysOn = true;
    public static boolean touchOn = true;
    public static boolean pointerOn = true;
    
    public static int keyRepeatMillis = 300;
    public static int rowHeight = 24;
    public static int lineHeight = 18;
    
    
	public static Widget currentScreen = null;
	
    public static int defaultVolume = 100;

}
