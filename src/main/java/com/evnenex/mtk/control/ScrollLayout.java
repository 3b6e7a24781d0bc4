/*
 * Scrolls a strip of child widgets continuously in one of four directions, in the manner of a
 * ticker. layoutItems places one not-yet-positioned child per call next to the current strip.
 * paintContent moves every visible, non-fixed child by speed pixels on selected frames, and shifts
 * the whole strip back to its start edge once it has fully left the area; optional step limits
 * insert timed pauses. Focus goes to the child nearest the exit edge and moves between children
 * with direction keys. initLayout must run before painting because it derives the sign of each
 * step from direction.
 */
package com.evnenex.mtk.control;

import com.evnenex.mtk.UiManager2;
import com.evnenex.mtk.Widget;
import javax.microedition.lcdui.Graphics;

public final class ScrollLayout extends Widget
{

    /**
     * Defaults give a leftward scroll (direction 0) of one pixel on every paint, with no step
     * limit, gap or pause; layoutMode keeps its zero default, so items are laid out as a row.
     */
    public ScrollLayout(String name)
    {
        super(name);
        gap = 0;
        tight = false;
        direction = 0;
        speed = 1;
        stepLimit = -1;
        pauseMillis = 0;
        frameDivisor = 1;
        frameCounter = 0;
        stepCount = 0;
        pauseStart = 0L;
    }

    /**
     * Makes layoutItems start at the padded origin plus o instead of at the edge chosen by
     * direction; nothing in this class clears hasOffset again.
     */
    public final void setOffset(int o)
    {
        hasOffset = true;
        offset = o;
    }

    public final void initLayout()
    {
        super.initLayout();
        // Directions 0 and 2 move children toward smaller coordinates (left or up), and 1 and 3
        // toward larger ones; paintContent multiplies each step by this sign, so nothing moves
        // while it still holds its default of 0.
        stepSign = direction == 0 || direction == 2 ? -1 : 1;
    }

    /**
     * Directions 0 and 1 scroll along x, 2 and 3 along y.
     */
    private boolean isHorizontal()
    {
        return direction <= 1;
    }

    /**
     * Returns the visible, non-fixed, already created child with the smallest x (or y for vertical
     * directions), that is, the one nearest the left or top; on a tie the earlier child in the
     * list wins, and null is returned when none qualifies.
     */
    private Widget findLeadingItem()
    {
        if(children != null)
        {
	        Widget ret = null;
	        for(int i = 0; i < children.size(); i++)
	        {
	            Widget w = children.get(i);
	            if(w != null && w.visible && !w.fixed && w.isCreated())
	            {
	                if(ret == null)
	                    ret = w;
	                else
	                if(isHorizontal())
	                {
	                    if(w.x < ret.x)
	                        ret = w;
	                } else
	                if(w.y < ret.y)
	                    ret = w;
	            }
	        }
	
	        return ret;
        }
        return null;
    }

    /**
     * Mirror of findLeadingItem: returns the qualifying child whose right (or bottom) edge reaches
     * furthest, scanning from the end so that ties go to the later child.
     */
    private Widget findTrailingItem()
    {
        if(children != null)
        {
	        Widget ret = null;
	        for(int i = children.size() - 1; i >= 0; i--)
	        {
	            Widget w = children.get(i);
	            if(w != null && w.visible && !w.fixed && w.isCreated())
	            {
	                if(ret == null)
	                    ret = w;
	                else
	                if(isHorizontal())
	                {
	                    if(w.x + w.width > ret.x + ret.width)
	                        ret = w;
	                } else
	                if(w.y + w.height > ret.y + ret.height)
	                    ret = w;
	            }
	        }
	
	        return ret;
        }
        return null;
    }

    /**
     * Each call positions at most one child, the first visible, non-fixed child that is not yet
     * created, so the caller must repeat it to place the rest; new items go after the trailing
     * item, or before the leading item when they enter from the left or top.
     */
    public final void layoutItems()
    {
        if(children != null && children.size() > 0)
        {
	        // starting edge for the next item depends on the scroll direction
	        int newX = x + paddingLeft;
	        int newY = y + paddingTop;
	        // Without an offset, leftward scrolling starts new items at the right inner edge and
	        // rightward scrolling at the left inner edge; directions 2 and 3 do the same on y.
	        switch(direction)
	        {
	        default:
	            break;
	
	        case 0:
	            if(hasOffset)
	                newX += offset;
	            else
	                newX = (x + width) - paddingRight;
	            break;
	
	        case 1:
	            if(hasOffset)
	                newX += offset;
	            else
	                newX = x + paddingLeft;
	            break;
	
	        case 2:
	            if(hasOffset)
	                newY += offset;
	            else
	                newY = (y + height) - paddingBottom;
	            break;
	
	        case 3:
	            if(hasOffset)
	                newY += offset;
	            else
	                newY = y + paddingTop;
	            break;
	        }
	        // only the first item not yet positioned is placed per call
	        switch(layoutMode)
	        {
	        // Row mode places items along x: for direction 1 the new item goes left of the leading
	        // item, otherwise it goes right of the trailing item and takes that item's y.
	        case 0:
	        {
	            int i = 0;
	            do
	            {
	                if(i >= children.size())
	                    break;
	                Widget w = children.get(i);
	                if(w != null && w.visible && !w.fixed && !w.isCreated())
	                {
	                    if(direction == 1)
	                    {
	                        Widget fw = findLeadingItem();
	                        if(fw != null)
	                        {
	                            // Once scrolling has begun (frameCounter > 0), the item is never
	                            // placed right of the start edge, so it enters from outside the
	                            // visible area.
	                            int lim = fw.x;
	                            if(frameCounter > 0 && lim > newX)
	                                lim = newX;
	                            newX = lim;
	                        }
	                        // Unless tight is set, the item's own width is subtracted so that its
	                        // right edge meets the leading item; no gap is taken for the first
	                        // child in the list.
	                        if(!tight)
	                            newX -= w.width;
	                        if(i > 0)
	                            newX -= gap;
	                        getManager().moveTo(w, newX, newY);
	                        break;
	                    }
	                    Widget tw = findTrailingItem();
	                    if(tw != null)
	                    {
	                        // Example: a trailing item at x=10 with width 20 and a gap of 5 gives
	                        // 35; after scrolling has begun, with a right inner edge of 100, the
	                        // larger value 100 is used instead. When tight is set, only the gap is
	                        // added to the trailing item's x.
	                        int lim = tw.x;
	                        if(tight)
	                            lim += gap;
	                        else
	                            lim += tw.width + gap;
	                        if(frameCounter > 0 && lim < newX)
	                            lim = newX;
	                        newX = lim;
	                        newY = tw.y;
	                        // For direction 3 this y is the trailing item's bottom, and the
	                        // placement below subtracts the new item's height so that both bottoms
	                        // line up.
	                        if(direction == 3)
	                            newY += tw.height;
	                    }
	                    if(direction == 3)
	                        getManager().moveTo(w, newX, newY - w.height);
	                    else
	                        getManager().moveTo(w, newX, newY);
	                    break;
	                }
	                i++;
	            } while(true);
	            break;
	        }
	
	        // Column mode applies the same scheme along y: direction 3 inserts above the leading
	        // item, and direction 1 aligns each new item's right edge with the trailing item's
	        // right edge.
	        case 1:
	            for(int i = 0; i < children.size(); i++)
	            {
	                Widget w = children.get(i);
	                if(w != null && w.visible && !w.fixed && !w.isCreated())
	                {
	                    if(direction == 3)
	                    {
	                        Widget fw = findLeadingItem();
	                        if(fw != null)
	                        {
	                            int lim = fw.y;
	                            if(frameCounter > 0 && lim > newY)
	                                lim = newY;
	                            newY = lim;
	                        }
	                        if(!tight)
	                            newY -= w.height;
	                        if(i > 0)
	                            newY -= gap;
	                        getManager().moveTo(w, newX, newY);
	                        break;
	                    }
	                    Widget tw = findTrailingItem();
	                    if(tw != null)
	                    {
	                        // Example: a trailing item at y=0 with height 12 and a gap of 2 gives
	                        // 14, unless scrolling has begun and the start edge lies further down.
	                        int lim = tw.y;
	                        if(tight)
	                            lim += gap;
	                        else
	                            lim += tw.height + gap;
	                        if(frameCounter > 0 && lim < newY)
	                            lim = newY;
	                        newY = lim;
	                        newX = tw.x;
	                        if(direction == 1)
	                            newX += tw.width;
	                    }
	                    if(direction == 1)
	                        getManager().moveTo(w, newX - w.width, newY);
	                    else
	                        getManager().moveTo(w, newX, newY);
	                    break;
	                }
	            }
	
	            break;
	        }
        }
    }

    /**
     * Runs on each paint and doubles as the scroll timer, so the scroll rate depends on how often
     * the widget is painted.
     */
    public final void paintContent(Graphics g)
    {
		if(children == null || children.size() == 0 || speed <= 0)
            return;
        // pause between scroll cycles
        if(pauseStart > 0L)
        {
            // Nothing moves while a pause lasts; the pause ends on the first paint at least
            // pauseMillis after it began, so with pauseMillis 0 the next paint moves again at
            // once.
            long pause = System.currentTimeMillis() - pauseStart;
            if(pause >= pauseMillis)
                pauseStart = 0L;
            if(pauseStart > 0L)
                return;
        }
        // move only on every frameDivisor-th frame
        frameCounter++;
        // frameDivisor must not be 0; with a value of 3, children move on paints 3, 6, 9 and so
        // on.
        if(frameCounter % frameDivisor != 0)
            return;

        // With a stepLimit set, the last step of a run is shortened so that each run covers
        // exactly stepLimit pixels: speed 3 and a limit of 10 give steps of 3, 3, 3 and 1, then a
        // pause. A negative stepLimit requests a pause after every step.
        int step = speed;
        boolean startPause = false;
        stepCount += speed;
        if(stepLimit >= 0)
        {
            if(stepCount >= stepLimit)
            {
                step -= stepCount - stepLimit;
                startPause = true;
                stepCount = 0;
            }
        } else
        {
            startPause = true;
        }
        // Hidden and fixed children stay where they are; only the rest move by the signed step.
        for(int i = 0; i < children.size(); i++)
        {
            Widget w = children.get(i);
            if(w != null && w.visible && !w.fixed)
                if(isHorizontal())
                    getManager().moveBy(w, stepSign * step, 0);
                else
                    getManager().moveBy(w, 0, stepSign * step);
        }

        // wrap items around once they have scrolled past the opposite edge
        if(findLeadingItem() == null)
        {
            // Nothing to wrap while every child is hidden, fixed or not yet positioned.
        } else
        if(isHorizontal())
        {
            int xoff = 0;
            // Leftward: once the trailing item's right edge has passed the left edge, every item
            // is off-screen, so the strip is shifted to put the leading item back at the right
            // edge. Example: with x=0, width 100, no padding and the leading item at -60, xoff is
            // 160. The trailing item's usePadding chooses inner or outer bounds.
            if(direction == 0)
            {
                Widget w = findTrailingItem();
                if(w.usePadding)
                {
                    if(w.x + w.width <= x + paddingLeft)
                    {
                        Widget lw = findLeadingItem();
                        xoff = (x + width - paddingRight) - lw.x;
                    }
                } else
                if(w.x + w.width <= x)
                {
                    Widget lw = findLeadingItem();
                    xoff = (x + width) - lw.x;
                }
            } else
            {
                // Rightward: once the leading item's left edge reaches the right edge, the strip
                // is moved so that the trailing item's right edge sits on the left edge.
                Widget w = findLeadingItem();
                if(w.usePadding)
                {
                    if(w.x >= (x + width) - paddingRight)
                    {
                        Widget tw = findTrailingItem();
                        xoff = (x + paddingLeft) - tw.x - tw.width;
                    }
                } else
                if(w.x >= x + width)
                {
                    Widget tw = findTrailingItem();
                    xoff = x - tw.x - tw.width;
                }
            }
            if(xoff != 0)
            {
                // The same offset applies to every visible, non-fixed child, so the spacing
                // between items is kept.
                for(int i = 0; i < children.size(); i++)
                {
                    Widget w = children.get(i);
                    if(w != null && w.visible && !w.fixed)
                        getManager().moveBy(w, xoff, 0);
                }

            }
        } else
        {
            int yoff = 0;
            // The same wrap applies on y: upward scrolling restarts at the bottom edge and
            // downward scrolling at the top edge.
            if(direction == 2)
            {
                Widget w = findTrailingItem();
                if(w.usePadding)
                {
                    if(w.y + w.height <= y + paddingTop)
                    {
                        Widget lw = findLeadingItem();
                        yoff = (y + height - paddingBottom) - lw.y;
                    }
                } else
                if(w.y + w.height <= y)
                {
                    Widget lw = findLeadingItem();
                    yoff = (y + height) - lw.y;
                }
            } else
            {
                Widget w = findLeadingItem();
                if(w.usePadding)
                {
                    if(w.y >= (y + height) - paddingBottom)
                    {
                        Widget tw = findTrailingItem();
                        yoff = (y + paddingTop) - tw.y - tw.height;
                    }
                } else
                if(w.y >= y + height)
                {
                    Widget tw = findTrailingItem();
                    yoff = y - tw.y - tw.height;
                }
            }
            if(yoff != 0)
            {
                for(int i = 0; i < children.size(); i++)
                {
                    Widget w = children.get(i);
                    if(w != null && w.visible && !w.fixed)
                        getManager().moveBy(w, 0, yoff);
                }

            }
        }
        // The pause clock starts only after this frame's movement and wrap.
        if(startPause)
            pauseStart = System.currentTimeMillis();
        // Resetting before the next increment would overflow keeps frameCounter non-negative, both
        // for the modulus test and for the frameCounter > 0 checks in layoutItems.
        if(frameCounter == 0x7fffffff)
            frameCounter = 0;
    }

    /**
     * Gives focus to the child nearest the exit edge among those whose top-left corner lies inside
     * the area (inner bounds when the child uses padding): leftmost for direction 0, rightmost for
     * 1, topmost for 2 and bottommost for 3, with ties keeping the earlier child. The parent focus
     * request runs even when no child qualifies.
     */
    public final void requestFocus()
    {
        Widget fw = null;
        for(int i = 0; children != null && i < children.size(); i++)
        {
            Widget w = children.get(i);
            if(w != null && w.visible && !w.fixed && (w.usePadding ? w.x >= x + paddingLeft && w.x <= (x + width) - paddingRight && w.y >= y + paddingTop && w.y <= (y + height) - paddingBottom : w.x >= x && w.x <= x + width && w.y >= y && w.y <= y + height))
                if(fw == null)
                    fw = w;
                else
                if(isHorizontal())
                {
                    if(direction == 0)
                    {
                        if(w.x < fw.x)
                            fw = w;
                    } else
                    if(w.x > fw.x)
                        fw = w;
                } else
                if(direction == 2)
                {
                    if(w.y < fw.y)
                        fw = w;
                } else
                if(w.y > fw.y)
                    fw = w;
        }

        if(fw != null)
            setFocusChild(fw);
        super.requestFocus();
    }

    public final void unfocus()
    {
        super.unfocus();
    }

    public final void scrollToFocus()
    {
        scrollItemIntoView(focusedChild, false);
    }

    /**
     * Computes the shift that brings item inside the padded area: an item that fits has whichever
     * edge sticks out pulled back in, while one larger than the area gets its left or top edge
     * aligned to the inner edge. Example: for an area at x=0 with width 100 and no padding, an
     * item at x=90 with width 20 gives xoff -10. Children move only when instant is false.
     */
    private void scrollItemIntoView(Widget item, boolean instant)
    {
        if(item == null)
            return;
        int xoff = 0;
        int yoff = 0;
        if(item.width <= (width - paddingLeft) - paddingRight)
        {
            if(item.x < x + paddingLeft)
                xoff = (x + paddingLeft) - item.x;
            if(item.x + item.width > (x + width) - paddingRight)
                xoff = ((x + width) - paddingRight) - item.x - item.width;
        } else
        if(item.x < x + paddingLeft)
            xoff = (x + paddingLeft) - item.x;
        else
        if(item.x >= (x + width) - paddingRight)
            xoff = (x + paddingLeft) - item.x;
        if(item.height <= (height - paddingTop) - paddingBottom)
        {
            if(item.y < y + paddingTop)
                yoff = (y + paddingTop) - item.y;
            if(item.y + item.height > (y + height) - paddingBottom)
                yoff = ((y + height) - paddingBottom) - item.y - item.height;
        } else
        if(item.y < y + paddingTop)
            yoff = (y + paddingTop) - item.y;
        else
        if(item.y >= (y + height) - paddingBottom)
            yoff = (y + paddingTop) - item.y;
        if((xoff != 0 || yoff != 0) && !instant)
            shiftItems(xoff, yoff);
    }

    /**
     * Moves every non-fixed child, hidden ones included, unlike the scroll and wrap loops in
     * paintContent, which skip hidden children.
     */
    private void shiftItems(int xoff, int yoff)
    {
		if(children == null)
			return;
        for(int i = 0; i < children.size(); i++)
        {
            Widget item = children.get(i);
            if(item != null && !item.fixed)
                getManager().moveBy(item, xoff, yoff);
        }

    }

    /**
     * Results 1 and 3 from the base handler are returned unchanged. For event 21 with a direction
     * key, focus moves to the nearest visible child in that direction as chosen by
     * UiManager2.findNearest, and 1 is returned; with no focused child the manager refreshes focus
     * instead, and every other case returns 2.
     */
    protected final byte handleKey(byte event, int keycode)
    {
        byte ret;
        if((ret = super.handleKey(event, keycode)) == 1 || ret == 3)
            return ret;
        if(event == 21)
        {
            if(isDirectionKey(keycode) && children != null)
                if(focusedChild != null)
                {
                    Widget t = UiManager2.findNearest(keycode, focusedChild, getManager().getVisibleChildren(this));
                    if(t != null)
                    {
                        getManager().requestFocus(t);
                        // Focus is refreshed again when the focused child, after the request, is
                        // marked dirty.
                        if(focusedChild.dirty)
                            getManager().updateFocus();
                        return 1;
                    }
                } else
                {
                    getManager().updateFocus();
                }
        }
		return 2;
    }

    
    
    
    
    
    
    
    /**
     * 0 lays items out as a row along x and 1 as a column along y; any other value places nothing.
     */
    public byte layoutMode;
    /**
     * Used only after setOffset has set hasOffset.
     */
    public int offset;
    public int gap;
    /**
     * When true, layoutItems adds only the gap to the neighbour's position and skips item widths,
     * so items may overlap.
     */
    public boolean tight;
    /**
     * By the axis and sign the code gives each value, 0 scrolls left, 1 right, 2 up and 3 down.
     */
    public byte direction;
    /**
     * Pixels per move; zero or a negative value stops scrolling entirely.
     */
    public int speed;
    /**
     * Pixels per run before a pause; a negative value pauses after every move.
     */
    public int stepLimit;
    public int pauseMillis;
    /**
     * Children move on every frameDivisor-th paint, so the value must not be 0.
     */
    public int frameDivisor;
    private boolean hasOffset;
    private int stepSign;
    /**
     * Counts paints, and is reset to 0 before it can overflow.
     */
    private int frameCounter;
    /**
     * Pixels moved in the current run, reset when stepLimit is reached.
     */
    private int stepCount;
    /**
     * Time the current pause began; 0 means no pause is running.
     */
    private long pauseStart;
}
