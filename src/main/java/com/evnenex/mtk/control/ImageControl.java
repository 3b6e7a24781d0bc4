/*
 * Shows an image requested by url inside a padded box, drawing a placeholder and then a
 * three-digit percentage until the image arrives. loadState goes from 0 to 1 in startLoad and to 2
 * in onImageLoaded, or straight to 2 when there is no url, and paintContent chooses what to draw
 * from it. initLayout must run before painting in state 0 or 1, because loadResources supplies the
 * icon, the digit strip and the network client that getProgressPercent reads. The request goes out
 * as a script event queued on the UI manager.
 */
package com.evnenex.mtk.control;

import com.evnenex.MainMIDlet;
import com.evnenex.mtk.Widget;
import com.evnenex.net.SocketClient;
import com.evnenex.protocol.ScriptEvent;
import com.evnenex.util.CommonUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageControl extends Widget {
    private Image image = null;
    public int imageWidth;
    public int imageHeight;
    public String url;
    /**
     * Placeholder border and fill colours, passed as RGB ints to Graphics.setColor in states 0 and
     * 1.
     */
    public int borderColor = 13224393;
    public int fillColor = 16777198;
    private boolean resourcesLoaded = false;
    private Image iconImage = null;
    private Image digitImage = null;
    /**
     * 0 before startLoad, 1 while the request is outstanding, and 2 once loaded or when there was
     * no url; isLoaded tests for 2.
     */
    private byte loadState = 0;
    /**
     * Percentage shown while loading; paintContent only lets it grow.
     */
    private int progress;
    private SocketClient downloader = null;
    private int padding = 3;
    private int iconMargin = 2;
    private int digitSpacing = 3;
    private int digitHeight = 5;
    private int digitX;
    private int digitY;
    private int digitValue;

    /**
     * The same 3-pixel padding is set on every side, and initLayout adds it to the image size.
     */
    public ImageControl(String controlName) {
        super(controlName);
        this.paddingLeft = this.padding;
        this.paddingRight = this.padding;
        this.paddingTop = this.padding;
        this.paddingBottom = this.padding;
    }

    public final void initLayout() {
        // A size of 0 is derived from the image size plus padding before super.initLayout; for
        // example, a 40x30 image with padding 3 gives 46x36.
        if (this.width == 0) {
            this.width = this.imageWidth + this.paddingLeft + this.paddingRight;
        }

        if (this.height == 0) {
            this.height = this.imageHeight + this.paddingTop + this.paddingBottom;
        }

        super.initLayout();
        // The guard loads the images and the network client once, so later relayouts do not reload
        // them.
        if (!this.resourcesLoaded) {
            this.loadResources();
        }

    }

    public final boolean isLoaded() {
        return this.loadState == 2;
    }

    /**
     * Stores the image and sets progress to 100 and the state to 2, so paintContent draws the
     * image. It then fires onImageLoadEnd and asks a PagedListPanel parent to refresh its images.
     */
    public final void onImageLoaded(Image img) {
        this.image = img;
        this.progress = 100;
        this.loadState = 2;
        this.fireEvent("onImageLoadEnd");
        if (this.parent != null && this.parent instanceof PagedListPanel) {
            ((PagedListPanel) this.parent).invalidateImages();
        }

    }

    private void loadResources() {
        this.downloader = MainMIDlet.getGameScreen().getNetwork();
        this.iconImage = CommonUtil.loadImage("picsign.png");
        this.digitImage = CommonUtil.loadImage("num.png");
        this.resourcesLoaded = true;
    }

    public final void paintContent(Graphics g) {
        g.setClip(this.boundsRect[0], this.boundsRect[1], this.boundsRect[2], this.boundsRect[3]);
        switch(this.loadState) {
            case 0:
            case 1:
                g.setColor(this.fillColor);
                // Fill and outline share the padded content area; the outline is one pixel smaller
                // because drawRect covers width+1 by height+1 pixels.
                g.fillRect(this.x + this.paddingLeft, this.y + this.paddingTop, this.width - this.paddingLeft - this.paddingRight, this.height - this.paddingTop - this.paddingBottom);
                g.setColor(this.borderColor);
                g.drawRect(this.x + this.paddingLeft, this.y + this.paddingTop, this.width - this.paddingLeft - this.paddingRight - 1, this.height - this.paddingTop - this.paddingBottom - 1);
                if (this.loadState == 0) {
                    g.drawImage(this.iconImage, this.x + this.paddingLeft + this.iconMargin, this.y + this.paddingTop + this.iconMargin, Graphics.TOP | Graphics.LEFT);
                    return;
                }

                // Taking the maximum keeps the readout from going backwards when the downloader
                // reports a smaller value, or 0 because its status is not 5.
                this.progress = Math.max(this.progress, this.getProgressPercent());
                this.digitX = this.x + this.paddingLeft + this.iconMargin;
                this.digitY = this.y + this.paddingTop + this.iconMargin;
                // The percentage is split into hundreds, tens and units cells 4 pixels apart
                // (spacing 3 plus 1), and a zero hundreds or tens digit is left blank; 75 draws 7
                // and 5 with the first cell empty, and 100 draws 1, a blank cell, then 0.
                this.digitValue = this.progress / 100;
                if (this.digitValue > 0) {
                    this.drawDigit(g, this.digitValue, this.digitX, this.digitY);
                }

                this.digitX += this.digitSpacing + 1;
                this.digitValue = this.progress % 100 / 10;
                if (this.digitValue > 0) {
                    this.drawDigit(g, this.digitValue, this.digitX, this.digitY);
                }

                this.digitX += this.digitSpacing + 1;
                this.digitValue = this.progress % 10;
                this.drawDigit(g, this.digitValue, this.digitX, this.digitY);
                this.digitX += this.digitSpacing + 1;
                // Trailing glyph at index 10 of the digit strip.
                g.setClip(this.digitX, this.digitY, 5, this.digitHeight);
                g.drawImage(this.digitImage, this.digitX - 10 * this.digitSpacing, this.digitY, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                if (this.image != null) {
                    g.drawImage(this.image, this.x + this.paddingLeft, this.y + this.paddingTop, Graphics.TOP | Graphics.LEFT);
                }
        }

    }

    /**
     * Acts only in state 0. With a url it queues a script that calls system.submit with the url
     * placed between quotes, resets progress to 0 and fires onImageLoadStart; without a url it
     * jumps to state 2 with no image, so nothing is drawn.
     */
    public final void startLoad() {
        if (this.loadState == 0) {
            if (this.url != null) {
                ScriptEvent imageRequestEvent = new ScriptEvent("onRequestImage");
                imageRequestEvent.setScript(new StringBuffer().append("system.submit(\"").append(this.url).append("\");").toString());
                MainMIDlet.getGameScreen().uiManager.enqueue(imageRequestEvent);
                this.progress = 0;
                this.loadState = 1;
                this.fireEvent("onImageLoadStart");
            } else {
                this.loadState = 2;
            }

        }
    }

    // Draws one glyph from the horizontal digit strip.
    private void drawDigit(Graphics g, int digit, int x, int y) {
        g.setClip(x, y, this.digitSpacing, this.digitHeight);
        // Example: digit 7 with spacing 3 draws the strip 21 pixels to the left, so the clipped
        // cell shows strip columns 21 to 23.
        g.drawImage(this.digitImage, x - digit * this.digitSpacing, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * While the downloader status is 5 this returns (input count minus output count) times 100
     * divided by the input count, so 200 and 50 give 75. A zero input count returns 0 rather than
     * dividing by zero, and any other status also returns 0.
     */
    private int getProgressPercent() {
        if (this.downloader.getStatus() == 5) {
            int totalBytes;
            return (totalBytes = this.downloader.getInputCount()) == 0 ? 0 : (totalBytes - this.downloader.getOutputCount()) * 100 / totalBytes;
        } else {
            return 0;
        }
    }
}
