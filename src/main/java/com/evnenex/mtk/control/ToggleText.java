/*
 * Draws a single line of text, optionally outlined, and acts either as a momentary button or as an
 * on/off switch driven by a confirm key or the pointer. initLayout resolves the font, sizes the
 * widget to the text when no size is set, fills unset per-state colors and then computes the text
 * anchor point; paintContent draws with the colors of the current state. Key and pointer handlers
 * change the selection through UiManager2.setSelected and fire onBtnConfirm, onBtnChangeOn or
 * onBtnChangeOff when the action finishes. pressed and pendingToggle carry a switch press through
 * to its end, and unfocus cancels a press in progress.
 */
package com.evnenex.mtk.control;

import com.evnenex.commons.GameSettings;
import com.evnenex.mtk.UiManager2;
import com.evnenex.mtk.Widget;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ToggleText extends Widget
{

    /**
     * Colors are indexed by widget state, and a negative entry means unset, so by default only
     * state 0 has a text color (black) and no state has an outline; anchor 4 and flags 16 are
     * Graphics.LEFT and Graphics.TOP.
     */
    public ToggleText(String name)
    {
        super(name);
        font = null;
        fontSize = GameSettings.fontSize;
        fontStyle = GameSettings.fontStyle;
        text = null;
        autoColor = true;
        textColors = (new int[] {
            0, -1, -1, -1
        });
        shadowColors = (new int[] {
        	-1, -1, -1, -1
        });
        hAlign = Widget.ALIGN_HCENTER;
        vAlign = Widget.ALIGN_VCENTER;
        xOffset = 0;
        yOffset = 0;
        toggleState = 0;
        textX = 0;
        anchor = 4;
        textY = 0;
        anchorFlags = 16;
        pressed = false;
        pendingToggle = false;
    }

    public final void initLayout()
    {
        // By the MIDP Font constants, style 0 is plain and sizes 16, 8 and 0 are large, small and
        // medium; other plain sizes fall back to mediumFont, and other styles create a system-face
        // font.
        if(fontStyle == GameSettings.fontStyle && fontSize == GameSettings.fontSize)
            font = GameSettings.defaultFont;
        else
        if(fontStyle == 0)
        {
            switch(fontSize)
            {
            case 16:
                font = largeFont;
                break;

            case 8:
                font = smallFont;
                break;

            case 0:
            default:
                font = mediumFont;
                break;
            }
        } else
        {
            font = Font.getFont(0, fontStyle, fontSize);
        }
        // A zero width or height is replaced by the text's extent plus padding; this needs font,
        // so it must follow font selection.
        if(text != null)
        {
            if(width == 0)
                width = paddingLeft + font.stringWidth(text) + paddingRight;
            if(height == 0)
                height = paddingTop + font.getHeight() + paddingBottom;
        }
        // fill unset state colors from the ones that are set
        if(autoColor)
        {
            // State 0 takes the first set color among states 1 to 3, after which states 1 and 3
            // inherit from state 0 and state 2 from state 1. Example: {-1, 0xFF0000, -1, -1} ends
            // with 0xFF0000 in all four slots. If no color is set, all stay negative and nothing
            // is drawn.
            if(textColors[0] < 0)
            {
                for(int i = 1; i < textColors.length; i++)
                {
                    if(textColors[i] < 0)
                        continue;
                    textColors[0] = textColors[i];
                    break;
                }

            }
            if(textColors[1] < 0)
                textColors[1] = textColors[0];
            if(textColors[2] < 0)
                textColors[2] = textColors[1];
            if(textColors[3] < 0)
                textColors[3] = textColors[0];
            // Outline colors use the same fallback order.
            if(shadowColors[0] < 0)
            {
                for(int i = 1; i < shadowColors.length; i++)
                {
                    if(shadowColors[i] < 0)
                        continue;
                    shadowColors[0] = shadowColors[i];
                    break;
                }

            }
            if(shadowColors[1] < 0)
                shadowColors[1] = shadowColors[0];
            if(shadowColors[2] < 0)
                shadowColors[2] = shadowColors[1];
            if(shadowColors[3] < 0)
                shadowColors[3] = shadowColors[0];
        }
        // layoutText runs after the base layout so that it sees the final position and size.
        super.initLayout();
        layoutText();
    }

    /**
     * Recomputes the anchor point after the base class refreshes layout, so the text follows a
     * move.
     */
    public final void refreshLayout()
    {
        super.refreshLayout();
        layoutText();
    }

    private void layoutText()
    {
        // Vertical centering is turned into an offset once, measured from y; later layouts reuse
        // that yOffset, so the text moves with the widget but is not centered again if the height
        // changes.
        if(vAlign == Widget.ALIGN_VCENTER)
        {
            vAlign = Widget.ALIGN_OFFSET;
            yOffset = paddingTop + (height - paddingTop - paddingBottom - font.getHeight()) / 2;
        }
        // Anchors use the Graphics constants 4 for LEFT, 8 for RIGHT and 1 for HCENTER. Centering
        // example: x=10, width 100 and padding 5 on each side give textX 60.
        if(hAlign == Widget.ALIGN_OFFSET)
        {
            textX = x + xOffset;
            anchor = 4;
        } else
        if(hAlign == Widget.ALIGN_LEFT)
        {
            textX = x + paddingLeft;
            anchor = 4;
        } else
        if(hAlign == Widget.ALIGN_RIGHT)
        {
            textX = (x + width) - paddingRight;
            anchor = 8;
        } else
        {
            textX = x + paddingLeft + (width - paddingLeft - paddingRight) / 2;
            anchor = 1;
        }
        // 16 is TOP and 32 is BOTTOM; the last branch centers for any other vertical value.
        if(vAlign == Widget.ALIGN_OFFSET)
        {
            textY = y + yOffset;
            anchorFlags = 16;
        } else
        if(vAlign == Widget.ALIGN_TOP)
        {
            textY = y + paddingTop;
            anchorFlags = 16;
        } else
        if(vAlign == Widget.ALIGN_BOTTOM)
        {
            textY = (y + height) - paddingBottom;
            anchorFlags = 32;
        } else
        {
            textY = y + paddingTop + (height - paddingTop - paddingBottom - font.getHeight()) / 2;
            anchorFlags = 16;
        }
    }

    public final void paintContent(Graphics g)
    {
        if(text == null)
            return;
        // Nothing is drawn until boundsRect has been assigned.
        if(boundsRect == null)
            return;
        // state indexes the color arrays, so it must lie from 0 to 3; a negative text color hides
        // both the text and its outline in that state.
        if(textColors[state] >= 0)
        {
            // The four boundsRect entries are passed as x, y, width and height of the clip.
            g.setClip(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
            g.setFont(font);
            // outline drawn by offsetting the text one pixel in each direction
            if(shadowColors[state] >= 0)
            {
                g.setColor(shadowColors[state]);
                g.drawString(text, textX - 1, textY, anchor | anchorFlags);
                g.drawString(text, textX + 1, textY, anchor | anchorFlags);
                g.drawString(text, textX, textY - 1, anchor | anchorFlags);
                g.drawString(text, textX, textY + 1, anchor | anchorFlags);
            }
            g.setColor(textColors[state]);
            g.drawString(text, textX, textY, anchor | anchorFlags);
        }
    }

    /**
     * Leaving focus cancels an unfinished press: a momentary button is deselected, and a switch
     * that this press turned on is turned off again, while a switch that was being turned off
     * stays on.
     */
    public final void unfocus()
    {
        if(toggleState == 0 && selected)
        {
            UiManager2.setSelected(this, false);
        } else
        if(toggleState == 1 && pressed)
        {
            pressed = false;
            if(pendingToggle)
            {
                pendingToggle = false;
                UiManager2.setSelected(this, false);
            }
        }
        super.unfocus();
    }

    /**
     * Keycodes 16 and 0x20000 both act as the confirm key here; event 21 begins the action and
     * event 23 finishes it, and a disabled widget returns 2 for both.
     */
    protected final byte handleKey(byte event, int keycode)
    {
        byte ret;
        if((ret = super.handleKey(event, keycode)) == 1 || ret == 3)
            return ret;
        if((keycode == 16 || keycode == 0x20000) && event == 21)
        {
            if(!enabled)
                return 2;
            // A switch turns on at the start of the press and marks pendingToggle; if it was
            // already on, it waits for the finishing event before turning off.
            if(toggleState == 0)
            {
                UiManager2.setSelected(this, true);
            } else
            {
                pressed = true;
                if(!selected)
                {
                    pendingToggle = true;
                    UiManager2.setSelected(this, true);
                } else
                {
                    pendingToggle = false;
                }
            }
            return 1;
        }
        if((keycode == 16 || keycode == 0x20000) && event == 23)
        {
            if(!enabled)
                return 2;
            // A momentary button fires onBtnConfirm only while still selected, and the event's
            // result is converted by toResult and returned.
            if(toggleState == 0)
            {
                if(selected)
                {
                    UiManager2.setSelected(this, false);
                    return toResult(fireEvent("onBtnConfirm"));
                }
            } else
            if(pressed)
            {
                pressed = false;
                // A pending press confirms the switch-on; otherwise a switch that is on is turned
                // off and fires onBtnChangeOff.
                if(pendingToggle)
                {
                    pendingToggle = false;
                    if(selected)
                        return toResult(fireEvent("onBtnChangeOn"));
                } else
                if(selected)
                {
                    UiManager2.setSelected(this, false);
                    return toResult(fireEvent("onBtnChangeOff"));
                }
            }
            return 1;
        }
		return 2;
    }

    /**
     * Pointer event 25 mirrors the key's start and 27 its finish, but only a finish inside the
     * widget fires events, and their results are not returned. Event 26 re-checks the position,
     * selecting while inside and deselecting while outside.
     */
    protected final byte handlePointer(byte event, int x, int y)
    {
        byte ret;
        if((ret = super.handlePointer(event, x, y)) == 1 || ret == 3)
            return ret;
        if(!enabled)
            return 2;
        if(event == 25)
        {
            if(toggleState == 0)
            {
                UiManager2.setSelected(this, true);
            } else
            {
                pressed = true;
                if(!selected)
                {
                    pendingToggle = true;
                    UiManager2.setSelected(this, true);
                } else
                {
                    pendingToggle = false;
                }
            }
            return 1;
        }
        if(event == 27)
        {
            if(contains(x, y))
            {
                if(toggleState == 0)
                {
                    if(selected)
                    {
                        UiManager2.setSelected(this, false);
                        fireEvent("onBtnConfirm");
                    }
                } else
                if(pressed)
                {
                    pressed = false;
                    if(pendingToggle)
                    {
                        pendingToggle = false;
                        if(selected)
                            fireEvent("onBtnChangeOn");
                    } else
                    if(selected)
                    {
                        UiManager2.setSelected(this, false);
                        fireEvent("onBtnChangeOff");
                    }
                }
            } else
            if(toggleState == 1 && pressed)
            {
                // Finishing outside undoes a pending switch-on; a momentary button outside may
                // already have been deselected by event 26.
                pressed = false;
                if(pendingToggle)
                {
                    pendingToggle = false;
                    UiManager2.setSelected(this, false);
                }
            }
            return 1;
        }
        if(event == 26)
        {
            // Only a switch press that began from off is previewed; a press that is turning a
            // switch off leaves it on until the press finishes.
            if(contains(x, y))
            {
                if(toggleState == 0)
                {
                    if(!selected)
                    {
                        UiManager2.setSelected(this, true);
                    }
                } else
                if(pressed && pendingToggle && !selected)
                {
                    UiManager2.setSelected(this, true);
                }
            } else
            if(toggleState == 0)
            {
                if(selected)
                {
                    UiManager2.setSelected(this, false);
                }
            } else
            if(pressed && pendingToggle && selected)
            {
                UiManager2.setSelected(this, false);
            }
            return 1;
        } else
        {
			return 2;
        }
    }

    
    
    public Font font;
    public int fontSize;
    public int fontStyle;
    public boolean autoColor;
    /**
     * Per-state text colors; a negative value means unset, and text in that state is not drawn.
     */
    public int textColors[];
    /**
     * Per-state outline colors; a negative value draws no outline.
     */
    public int shadowColors[];
    public byte hAlign;
    public byte vAlign;
    public int xOffset;
    public int yOffset;
    // 0: momentary button, 1: on/off switch
    public byte toggleState;
    /**
     * Absolute anchor point and Graphics anchor bits computed by layoutText.
     */
    private int textX;
    private int anchor;
    private int textY;
    private int anchorFlags;
    /**
     * True between the start and the finish of a switch press.
     */
    private boolean pressed;
    /**
     * True when the current press turned the switch on, so a cancelled press turns it off again.
     */
    private boolean pendingToggle;
}
