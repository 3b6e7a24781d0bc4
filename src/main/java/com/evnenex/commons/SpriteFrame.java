/*
 * Holds one drawable element whose numeric type selects its handling: types 1 and 6 size
 * themselves from text and font, 2 and 4 reduce their size by one each way, 8 owns an image from a
 * path or bytes, and 9 borrows its parent's image. frameMap starts as slot numbers in 0 to 3, and
 * buildFrameMap turns it into a four-entry lookup from slot to position, copying missing slots
 * from others. The set methods size their arrays from frameMap when called and do nothing while it
 * is null. Cell helpers locate a tile index in a sheet of width by height cells.
 */
package com.evnenex.commons;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
    
    public short id;           
    public byte type;       
    public int z;           
    public int x;            
    public int y;         
    public boolean[] visibleFlags = null;
    
    
    public int width;
    public int height;
    public int arcWidth;
    public int arcHeight;
    public int[] slotValues = null;
    
    
    public String text = null;        
    public Font font = null;          
    public int anchor = Graphics.TOP | Graphics.LEFT;       
    public int[] offsets = null;         
    
    
    public Image image = null;
    public byte[] imageData = null;
    public String imagePath = null;

    public int[] tileIndices = null;
    public int firstIndex = 1;
    public SpriteFrame parent = null;
    public boolean loaded = false;
    
    public byte[] frameMap = null;


    public int[] extraValues = null;


    
    /**
     * Missing positions default to -1; with a 4-entry frameMap, newSlots {5, 6} gives {5, 6, -1,
     * -1}, and values beyond the length are dropped.
     */
    public final void setSlots(int[] newSlots) {
        if ((frameMap == null) || (newSlots == null))
            return;
        slotValues = new int[frameMap.length];
        for (int i = 0; i < slotValues.length; i++)
            slotValues[i] = -1;
        System.arraycopy(newSlots, 0, slotValues, 0, Math.min(newSlots.length, slotValues.length));
    }


    
    /**
     * Doubles the array and copies at most the old length of extra into the new half, padding with
     * -1: {1, 2} plus {7} gives {1, 2, 7, -1}. extra must be non-null once slotValues is set.
     */
    public final void appendSlots(int[] extra) {
        if (slotValues == null)
            return;
        int[] merged = new int[slotValues.length * 2];
        for (int i = 0; i < merged.length; i++)
            merged[i] = -1;
        System.arraycopy(slotValues, 0, merged, 0, slotValues.length);
        System.arraycopy(extra, 0, merged, slotValues.length, Math.min(extra.length, slotValues.length));
        slotValues = merged;
    }


    
    /**
     * Missing offsets default to 0, so unset positions draw unshifted.
     */
    public final void setOffsets(int[] off) {
        if ((frameMap == null) || (off == null))
            return;
        offsets = new int[frameMap.length];
        for (int i = 0; i < offsets.length; i++)
            offsets[i] = 0;
        System.arraycopy(off, 0, offsets, 0, Math.min(off.length, offsets.length));
    }


    
    /**
     * Missing positions default to visible.
     */
    public final void setVisibleFlags(boolean[] values) {
        if ((frameMap == null) || (values == null))
            return;
        visibleFlags = new boolean[frameMap.length];
        for (int i = 0; i < visibleFlags.length; i++)
            visibleFlags[i] = true;
        System.arraycopy(values, 0, visibleFlags, 0, Math.min(visibleFlags.length, values.length));
    }


    
    /**
     * Missing tile indices default to -1.
     */
    public final void setTileIndices(int[] indices) {
        if ((frameMap == null) || (indices == null))
            return;
        tileIndices = new int[frameMap.length];
        for (int i = 0; i < tileIndices.length; i++)
            tileIndices[i] = -1;
        System.arraycopy(indices, 0, tileIndices, 0, Math.min(indices.length, tileIndices.length));
    }


    
    /**
     * Each frameMap value must lie in 0 to 3, or the write into map throws. Example: {2, 0} sets
     * map[2]=0 and map[0]=1, then slot 1 and slot 3 copy slot 0, giving {1, 1, 0, 1}.
     */
    public final void buildFrameMap() {
        byte[] map = new byte[]{-1, -1, -1, -1};
        if (frameMap != null) {
            for (int i = 0; i < frameMap.length; i++)
                map[frameMap[i]] = (byte) i;
            // An empty slot 0 takes the first filled later slot, so {3} ends as {0, 0, 0, 0} after
            // the chain below.
            if (map[0] < 0)
                for (int i = 1; i < map.length; i++)
                    if (map[i] >= 0) { map[0] = map[i]; break; }
            if (map[1] < 0)
                map[1] = map[0];
            if (map[2] < 0)
                map[2] = map[1];
            if (map[3] < 0)
                map[3] = map[0];
        } else if ((type == 8) || (type == 9)) {
            // Image frames without a map use position 0 for all four slots and a single tile at
            // firstIndex.
            map = new byte[]{ 0, 0, 0, 0 };
            tileIndices = new int[]{ firstIndex };
        }

        frameMap = map;
        // Image frames that had a map but no tile indices get one firstIndex entry per slot.
        if ((tileIndices == null) && ((type == 8) || (type == 9))) {
            tileIndices = new int[map.length];
            for (int i = 0; i < tileIndices.length; i++)
                tileIndices[i] = firstIndex;
        }
        if ((type == 1) || (type == 6)) {
            if (font == null)
                font = GameSettings.defaultFont;
            // text must be non-null here, because stringWidth measures it.
            width = font.stringWidth(text);
            height = font.getHeight();
        }
        if ((type == 2) || (type == 4)) {
            width -= 1;
            height -= 1;
        }
    }


    
    /**
     * imagePath wins over imageData, and a zero width or height takes the image's size. With
     * readOnly false the bytes are dropped once decoded; unloadImage then keeps the image unless
     * imagePath is set, since nothing remains to reload from.
     */
    public final void loadImage(boolean readOnly) {
        if (type == 8) {
            if (imagePath != null) { image = com.evnenex.util.CommonUtil.loadImage(imagePath); loaded = true; }
            else if (imageData != null) { image = com.evnenex.util.CommonUtil.createImage(imageData); loaded = true; }
            if (width == 0) width = image.getWidth();
            if (height == 0) height = image.getHeight();
            if (!readOnly) imageData = null;
        } else if (type == 9) {
            // The parent is loaded only when it is not loaded yet, and this frame's loaded flag is
            // set only in that case.
            if (!parent.loaded) { parent.loadImage(false); loaded = true; }
            if (width == 0) width = parent.width;
            if (height == 0) height = parent.height;
            anchor = parent.anchor;
        }
    }


    
    public final void unloadImage() {
        if ((imageData != null) || (imagePath != null)) {
            image = null;
            loaded = false;
        }
    }


    
    /**
     * Cells run left to right in rows of image width divided by width. Example: a 64-pixel image
     * with width 16 has 4 columns; index 6 with firstIndex 1 is cell 5, so x is 5 % 4 * 16 = 16
     * and cellY gives 5 / 4 * height.
     */
    public final int cellX(int index) {
        return (index - firstIndex) % (image.getWidth() / width) * width;
    }


    
    public final int cellY(int index) {
        return (index - firstIndex) / (image.getWidth() / width) * height;
    }


    
    /**
     * Uses the parent's image width for the column count, but this frame's width and height for
     * the cell size.
     */
    public final int parentCellX(int index) {
        return (index - firstIndex) % (parent.image.getWidth() / width) * width;
    }


    
    public final int parentCellY(int index) {
        return (index - firstIndex) / (parent.image.getWidth() / width) * height;
    }


    
    /**
     * Unlike unloadImage, this also discards the bytes, so a frame without imagePath cannot reload
     * afterwards. Like unloadImage it clears loaded, so a frame that shows it loads it again.
     */
    public final void releaseImage() {
        // Only type 8 frames hold their own image; a type 9 frame is left as is.
        if (type == 8) {
            image = null;
            imageData = null;
            loaded = false;
        }
    }


}
