/*
 * An invisible, disabled and fixed widget that counts down duration milliseconds and fires
 * onTimeEnd once. It adds itself to the game screen when constructed and removes itself in
 * onDestroy. Time advances only when updateElapsed is called, which compares the time since
 * startTime against remaining. pause subtracts the elapsed time from remaining, and resume starts
 * a fresh interval.
 */
package com.evnenex.mtk.control;

import com.evnenex.MainMIDlet;
import com.evnenex.mtk.Widget;

import javax.microedition.lcdui.Graphics;

public final class TimerControl extends Widget {
    public boolean running = true;
    public long duration;
    private long remaining;
    /**
     * -1 means the clock has not started; updateElapsed starts it on its first call while running.
     */
    private long startTime;
    private boolean ended = false;

    public TimerControl(String widgetName) {
        super(widgetName);
        this.visible = false;
        this.enabled = false;
        this.fixed = true;
        MainMIDlet.getGameScreen().addControl(this);
    }

    public final void initLayout() {
        super.initLayout();
        this.resetTimer();
    }

    public final void resetTimer() {
        this.ended = false;
        this.startTime = -1L;
        this.remaining = this.duration;
    }

    public final void resume() {
        if (!this.ended && !this.running) {
            this.running = true;
            this.startTime = System.currentTimeMillis();
        }
    }

    public final void pause() {
        if (!this.ended && this.running) {
            this.updateElapsed();
            if (!this.ended) {
                // A 5000 ms duration paused after 2000 ms leaves 3000 ms for the next interval.
                this.remaining -= System.currentTimeMillis() - this.startTime;
            }
        }

        this.running = false;
        this.startTime = -1L;
    }

    public final void paint(Graphics g) {
    }

    public final void updateElapsed() {
        if (!this.ended && this.running) {
            if (this.startTime < 0L) {
                this.startTime = System.currentTimeMillis();
            }

            // The end fires only once elapsed time exceeds remaining; ended then blocks further
            // updates until resetTimer.
            if (this.remaining < System.currentTimeMillis() - this.startTime) {
                this.fireTimeEnd();
            }

        }
    }

    private void fireTimeEnd() {
        this.ended = true;
        this.fireEvent("onTimeEnd");
    }

    public final void onDestroy() {
        super.onDestroy();
        MainMIDlet.getGameScreen().removeControl(this);
    }
}
