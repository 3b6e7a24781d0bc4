/*
 * Plays frame sequences from one sprite image, advancing one step per paint. Frames are cut either
 * as a grid of widget-sized cells or by per-frame position, offset and size tables, and
 * setSequences parses the scripts that list them. paintContent draws the current frame, then
 * counts paints up to frameDelay before advancing. After each loop it holds the last frame for
 * repeatInterval milliseconds, and it stops on that frame with an onAnimateStop event once
 * repeatCount loops have run.
 */
package com.evnenex.mtk.control;

import com.evnenex.mtk.Widget;
import com.evnenex.util.CommonUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 精灵帧动画。 */
public final class SpriteAnimation extends Widget {
    /** 精灵图片 */
    public Image image = null;
    /** 绘制模式：0=合图（按控件宽高分割），1=按帧位置、偏移和大小裁剪。 */
    public byte drawMode = 0;
    /** 精灵帧在控件上的位置 */
    public int[][] framePositions;
    /** 精灵帧在图片上的偏移 */
    public int[][] frameOffsets;
    /** 精灵帧大小 */
    public int[][] frameSizes;
    /** 精灵帧动作数组。帧序号1-n */
    public int[][] sequences;
    /** 当前动作 */
    private int sequenceIndex = 0;
    /** 经过几帧切换 */
    public int frameDelay = 1;
    /** 重复次数 n=n次（结束后停留最后一帧） -1=一直 0=不绘制 */
    public int repeatCount = -1;
    /** 重复间隔时间(毫秒) */
    public int repeatInterval = 0;
    /** 是否播放 */
    public boolean playing = true;
    /** 当前动作中的帧位置 */
    private int frameIndex = 0;
    /** 累计帧数 */
    private int tickCount = 0;
    /** 最后重复播放时间 */
    private long lastLoopTime = 0L;
    /** 累计重复次数 */
    private int loopCount = 0;
    /** 是否已播放结束 */
    private boolean stopped = false;
    /** 当前绘制的帧 */
    private int currentFrame = 0;
    /** 一次循环结束时的最后一帧 */
    private int lastFrame = 0;
    public SpriteAnimation(String id) { super(id); }
    /** 设置帧在控件上的位置参数（x0,y0,x1,y1...） */
    public final void setFramePositions(int[] posArr) {
        if (posArr == null) {return ;}
        this.framePositions = new int[posArr.length/2][2];
        for (int i=0; i<posArr.length; i++) {
            // The flat array holds (x, y) pairs, one per frame; offsets and sizes below use the
            // same layout.
            this.framePositions[i/2][i%2] = posArr[i];
        }
    }
    /** 设置帧偏移参数 */
    public final void setFrameOffsets(int[] offsetArr) {
        if (offsetArr == null) {return ;}
        this.frameOffsets = new int[offsetArr.length/2][2];
        for (int i=0; i<offsetArr.length; i++) {
            this.frameOffsets[i/2][i%2] = offsetArr[i];
        }
    }
    /** 设置帧大小参数 */
    public final void setFrameSizes(int[] sizeArr) {
        if (sizeArr == null) {return ;}
        this.frameSizes = new int[sizeArr.length/2][2];
        for (int i=0; i<sizeArr.length; i++) {
            this.frameSizes[i/2][i%2] = sizeArr[i];
        }
    }
    /** 设置动作脚本（如 4,5,6;34,35） */
    public final void setSequences(String script) {
        if (script == null) {return ;}
        script = script.trim();
        // For example, "4,5,6;34,35" parses to {{4, 5, 6}, {34, 35}}; a non-numeric entry makes
        // Integer.parseInt throw.
        String[] tokens = CommonUtil.splitChar(script, ';');
        if (tokens != null) {
            this.sequences = new int[tokens.length][];
            for (int i=0; i<tokens.length; i++) {
                String[] subScript = CommonUtil.splitChar(tokens[i].trim(), ',');
                this.sequences[i] = new int[subScript.length];
                for (int n=0; n<subScript.length; n++) {
                    this.sequences[i][n] = Integer.parseInt(subScript[n].trim());
                }
            }
        }
    }
    /** 设置动作 */
    public final void setSequence(int seq) {
        // Restarts play from the first frame with the loop count cleared, so a finished animation
        // runs again and can fire onAnimateStop anew.
        resetState();
        this.sequenceIndex = seq;
    }

    public final void initLayout() {
        if (this.drawMode == 1) {
            // A zero width or height is derived as the furthest frame edge; positions (0,0) and
            // (10,4) with sizes 20x30 give width 30 and height 34. frameSizes needs an entry for
            // every position.
            if (width == 0) {
                int maxx = 0;
                for (int i=0; i<framePositions.length; i++) {
                    int x = framePositions[i][0]+frameSizes[i][0];
                    if (x > maxx) {maxx = x;}
                }
                width = maxx;
            }
            if (height == 0) {
                int maxy = 0;
                for (int i=0; i<framePositions.length; i++) {
                    int y = framePositions[i][1]+frameSizes[i][1];
                    if (y > maxy) {maxy = y;}
                }
                height = maxy;
            }
        }
        super.initLayout();
    }

    public final void paintContent(Graphics g) {
        if (image == null || sequences == null) {return ;}
        if (repeatCount == 0) {return ;}
        if (sequenceIndex < 0 || sequenceIndex > sequences.length-1) {return ;}
        // 时间修正
        if (lastLoopTime > 0 && playing && (System.currentTimeMillis()-lastLoopTime) >= repeatInterval) {
            lastLoopTime = 0;
        }
        // 确定当前帧
        if (lastLoopTime == 0 && !stopped) {
            // Sequence entries are 1-based, so an entry of 0 gives -1 and draws nothing for that
            // step. During a pause or after stopping, the last frame of the loop is shown instead.
            currentFrame = sequences[sequenceIndex][frameIndex]-1;
        }else {
            currentFrame = lastFrame;
        }
        // 绘制帧
        if (currentFrame >= 0) {
            if (drawMode == 0) {
                g.setClip(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
                // Grid mode shifts the whole image so that the wanted cell shows inside the
                // clipped bounds. Cells per row are image width divided by widget width, for
                // example 128 / 32 = 4, so frame 5 is column 1, row 1, drawn at x - 32 and y -
                // height.
                g.drawImage(image,
                            x-currentFrame%(image.getWidth()/width)*width,
                            y-currentFrame/(image.getWidth()/width)*height,
                            Graphics.TOP | Graphics.LEFT
                );
            } else {
                // Frame mode clips to the frame's rectangle and draws only when clipTo reports
                // true, with the image shifted left and up by the frame's offset.
                if (clipTo(g, boundsRect, x+framePositions[currentFrame][0], y+framePositions[currentFrame][1], frameSizes[currentFrame][0], frameSizes[currentFrame][1])) {
                    g.drawImage(image,
                                x-frameOffsets[currentFrame][0],
                                y-frameOffsets[currentFrame][1],
                                Graphics.TOP | Graphics.LEFT
                    );
                }
            }
        }
        // 执行循环递增
        if (playing && lastLoopTime == 0 && !stopped) {
            tickCount++;
            // Each frame is held for frameDelay paints; with 3, each frame shows on three paints.
            if (tickCount >= frameDelay) {
                tickCount = 0;
                frameIndex++;
                // 结束一次循环
                if (frameIndex >= sequences[sequenceIndex].length) {
                    // The end of a loop starts the pause timer and remembers the last frame to
                    // show meanwhile.
                    lastLoopTime = System.currentTimeMillis();
                    lastFrame = sequences[sequenceIndex][frameIndex-1]-1;
                    frameIndex = 0;
                    loopCount++;
                    // With repeatCount above 0, the animation stops once that many loops have run;
                    // a negative count loops forever.
                    if (repeatCount > 0) {
                        if (loopCount >= repeatCount) {//循环结束
                            stopped = true;
                            fireEvent("onAnimateStop");
                        }
                    }
                }
            }
        }
    }

    /**
     * Leaves playing untouched, so a paused animation stays paused after setSequence.
     */
    private void resetState() {
        stopped = false;
        sequenceIndex = 0;
        frameIndex = 0;
        tickCount = 0;
        lastLoopTime = 0;
        loopCount = 0;
        currentFrame = 0;
        lastFrame = 0;
    }

}
