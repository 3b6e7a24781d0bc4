/*
 * Draws a text label that shows either one line, which can slide sideways, or word-wrapped lines,
 * which scroll vertically. It can add an icon before the first line, a one-pixel outline, and fill
 * and outline colours chosen by the widget state. initLayout picks the font, line metrics and
 * missing colours; measureText then splits and sizes the text and sets the scroll limit, and
 * layoutText places text and icon. Key, pointer, ScrollCallbacks and auto-scroll all move the
 * shared scrollOffset between its bounds. measureText calls the font, so initLayout must run
 * before updateText or painting. Editable labels open a TextBox and take its string on OK.
 */
package com.evnenex.mtk.control;

import com.evnenex.MainMIDlet;
import com.evnenex.commons.GameSettings;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Implements ScrollCallbacks so outside scroll controls can read and move the vertical scroll
 * position, and CommandListener so it receives the OK or cancel command from its own input
 * TextBox.
 */
public final class ScrollableLabel extends com.evnenex.mtk.Widget implements ScrollCallbacks, CommandListener {

    // ── Font ─────────────────────────────────────────────────────────────
    public Font font;
    /**
     * fontSize and fontStyle are MIDP Font size and style values; initLayout compares them with
     * GameSettings to choose the font.
     */
    public int fontSize;
    public int fontStyle;
    /**
     * Pixels from one line's top to the next; -1 means initLayout derives it from textHeight and
     * lineOffset.
     */
    public int lineHeight;
    /**
     * Glyph height of the chosen font, so lineHeight - lineOffset always equals it after
     * initLayout.
     */
    private int textHeight;
    /**
     * Gap under each line's glyphs; -1 means derive it from lineHeight.
     */
    public int lineOffset;
    public int firstLineIndent;
    private String text;
    /**
     * Wrapped lines; null until measureText runs in wrap mode, and paintContent draws nothing in
     * wrap mode while it is null.
     */
    private String[] lines;
    /**
     * Fill colour per widget state; a negative entry means that state draws no fill.
     */
    public int[] fillColors;
    public boolean fillDefaultColors;
    /**
     * Outline colour per widget state; any non-negative entry turns on the outline and its
     * one-pixel margins.
     */
    public int[] outlineColors;
    private boolean hasOutline;
    private int outlineOffset;
    public boolean wrap;
    /**
     * 0 lets keys and scroll callbacks move by pageStep or pages and counts a partly visible line
     * as shown; any other value makes select and tap page down, and a partly shown line counts
     * only if its whole glyph height is visible.
     */
    public byte scrollMode;
    public boolean editable;
    /**
     * 0 is left, 2 is right, any other value is centred.
     */
    public byte align;
    /**
     * Auto-scroll pattern: 0 runs to the end and jumps back, 1 runs back and forth, 2 leaves one
     * edge and re-enters from the other.
     */
    public byte autoScrollMode;
    private int firstVisibleLine;
    private int lastVisibleLine;
    /**
     * In wrap mode, the y of the text top relative to the widget, paddingTop at rest and smaller
     * as the text moves up. In single-line mode, the fixed vertical text offset.
     */
    private int scrollOffset;
    private int firstLineY;
    /**
     * Pixels moved by the scroll keys in scrollMode 0; measureText sets it to lineHeight if still
     * negative.
     */
    public int pageStep;
    /**
     * In wrap mode, the lowest allowed scrollOffset. In single-line mode, how many pixels the text
     * and icon are wider than the inner width; zero or less means no sideways scrolling.
     */
    private int maxScroll;
    /**
     * x used to draw the text, from layoutText or from the single-line auto-scroll in
     * paintContent.
     */
    private int textX;
    /**
     * MIDP Graphics horizontal anchor: 4 LEFT, 8 RIGHT, 1 HCENTER.
     */
    private int textAnchor;
    public boolean autoScroll;
    public int scrollStep;
    public int scrollDelay;
    /**
     * Time the current auto-scroll pause began; 0 means no pause is running.
     */
    private long pauseStartTime;
    /**
     * Auto-scroll direction for modes 1 and 2: 1 moves the text toward its end, 0 back toward its
     * start.
     */
    private int scrollDirection;
    /**
     * Width of the text plus icon and gap in single-line mode, used by the marquee mode to know
     * when the text has fully left.
     */
    private int textWidth;
    /**
     * Auto-scroll phase: 0 reset and start pause, 1 moving, 2 reached the end in mode 0.
     */
    private int scrollPhase;
    public String title;
    /**
     * Only decides whether the input box gets a cancel command, when above 1.
     */
    public int maxLines;
    public int maxChars;
    /**
     * TextBox input constraints passed unchanged to the TextBox.
     */
    public int inputConstraints;
    private TextBox inputBox;
    private Command optionCommand;
    private Command okCommand;
    /**
     * Set by measureText when the relevant size was 0 and never cleared, so later text changes
     * resize the label and re-run initLayout.
     */
    private boolean autoSize;
    /**
     * When set, auto-scroll runs only while isFocusLocked() returns true; otherwise the text snaps
     * back to its start.
     */
    public boolean wrapScroll;
    public boolean scrollEnabled;
    public Image icon;
    public int iconGap;
    /**
     * Icon y relative to the line or text position; iconX is the icon's x offset relative to the
     * first line's draw x in wrap mode.
     */
    private int iconY;
    private int iconX;
    /**
     * Reused in paintContent as the draw position of the text, which starts after the icon in
     * single-line mode.
     */
    private int iconDrawX;
    private int iconDrawY;

    /**
     * Leaves most metrics at -1 or 0, so initLayout and measureText derive them; only fill state 0
     * is given a colour, and the outline is off.
     */
    public ScrollableLabel(String name) {
        super(name);
        font = null;
        fontSize = GameSettings.fontSize;
        fontStyle = GameSettings.fontStyle;
        lineHeight = -1;
        textHeight = 0;
        lineOffset = -1;
        firstLineIndent = 0;
        text = null;
        lines = null;
        fillColors = new int[]{0, -1, -1, -1};
        fillDefaultColors = true;
        outlineColors = new int[]{-1, -1, -1, -1};
        hasOutline = false;
        outlineOffset = 0;
        wrap = true;
        scrollMode = 1;
        editable = false;
        align = 0;
        autoScrollMode = 0;
        firstVisibleLine = 0;
        lastVisibleLine = 0;
        pageStep = -1;
        maxScroll = 0;
        textX = 0;
        textAnchor = 4;
        autoScroll = false;
        scrollStep = 1;
        scrollDelay = 0;
        pauseStartTime = 0L;
        scrollDirection = 1;
        scrollPhase = 0;
        title = null;
        maxLines = 2;
        maxChars = 2000;
        inputConstraints = 0;
        inputBox = null;
        optionCommand = null;
        okCommand = null;
        autoSize = false;
        wrapScroll = false;
        scrollEnabled = true;
        icon = null;
        iconGap = 2;
    }

    /**
     * 布局相关计算
     */
    public final void initLayout() {
        // The constructor copies GameSettings.fontSize into fontSize and GameSettings.fontStyle
        // into fontStyle. Untouched defaults therefore select GameSettings.defaultFont.
        if (fontStyle == GameSettings.fontStyle
                && fontSize == GameSettings.fontSize) {
            // Size values 0, 8 and 16 are MIDP SIZE_MEDIUM, SIZE_SMALL and SIZE_LARGE, and style 0
            // is STYLE_PLAIN; a plain font of any other size falls back to the small font.
            font = GameSettings.defaultFont;
        } else if (fontStyle == 0) {
            switch (fontSize) {
                case 0:
                    font = mediumFont;
                    break;
                case 8: {
                    font = smallFont;
                    break;
                }
                case 16:
                    font = largeFont;
                    break;
                default:
                    font = smallFont;
                    break;
            }
        } else {
            font = Font.getFont(0, fontStyle, fontSize);
        }
        textHeight = font.getHeight();
        // Derives whichever of lineHeight and lineOffset is unset. With textHeight 16: both unset
        // gives 16 and 0; lineHeight 20 gives offset 4; offset 3 gives lineHeight 19; if both are
        // set, lineHeight wins and the offset is recomputed.
        if (lineOffset < 0) {
            if (lineHeight < 0) {
                lineOffset = 0;
                lineHeight = textHeight;
            } else {
                lineOffset = lineHeight - textHeight;
            }
        } else if (lineHeight < 0) {
            lineHeight = textHeight + lineOffset;
        } else {
            lineOffset = lineHeight - textHeight;
        }
        // Fills unset (negative) entries in place: entry 0 takes the first set entry, 1 copies 0,
        // 2 copies 1, and 3 copies 0. {0,-1,-1,-1} becomes all 0. The arrays are indexed by
        // state when painting.
        if (fillDefaultColors) {
            int i;
            if (fillColors[0] < 0) {
                for (i = 1; i < fillColors.length; ++i) {
                    if (fillColors[i] >= 0) {
                        fillColors[0] = fillColors[i];
                        break;
                    }
                }
            }
            if (fillColors[1] < 0) {
                fillColors[1] = fillColors[0];
            }
            if (fillColors[2] < 0) {
                fillColors[2] = fillColors[1];
            }
            if (fillColors[3] < 0) {
                fillColors[3] = fillColors[0];
            }
            if (outlineColors[0] < 0) {
                for (i = 1; i < outlineColors.length; ++i) {
                    if (outlineColors[i] >= 0) {
                        outlineColors[0] = outlineColors[i];
                        break;
                    }
                }
            }
            if (outlineColors[1] < 0) {
                outlineColors[1] = outlineColors[0];
            }
            if (outlineColors[2] < 0) {
                outlineColors[2] = outlineColors[1];
            }
            if (outlineColors[3] < 0) {
                outlineColors[3] = outlineColors[0];
            }
        }
        // measureText needs the font and line metrics set above. layoutText runs again after the
        // base initLayout so positions use x and width as they are after that call.
        measureText();
        super.initLayout();
        layoutText();
    }

    /**
     * Repositions text and icon after the base refresh without re-splitting or re-measuring the
     * text.
     */
    public final void refreshLayout() {
        super.refreshLayout();
        layoutText();
    }

    /**
     * Sets textX, textAnchor and the icon offsets from align, the padding and the outline. In
     * single-line mode every alignment draws from the left edge of the text, so right and centre
     * subtract the text and icon width. For example, x 0, paddingLeft 4, inner width 100, a
     * 60-pixel text and no icon give 4 + 50 - 30 = 24.
     */
    private void layoutText() {
        if (!wrap) {
            if (align == 0) {
                textX = x + paddingLeft + (hasOutline ? 1 : 0);
                textAnchor = 4;
            } else if (align == 2) {
                textX = x + width - paddingRight - (hasOutline ? 1 : 0);
                textX -= font.stringWidth(text);
                if (icon != null) {
                    textX -= icon.getWidth() + iconGap;
                }
                textAnchor = 4;
            } else {
                textX = x + paddingLeft + (width - paddingLeft - paddingRight) / 2;
                textX -= font.stringWidth(text) / 2;
                if (icon != null) {
                    textX -= (icon.getWidth() + iconGap) / 2;
                }
                textAnchor = 4;
            }
        } else {
            // In wrap mode iconX is a negative offset from the first line's draw x. For left
            // alignment paintContent subtracts it, so the text moves right by the icon width and
            // gap and the icon lands at the original x.
            iconX = 0;
            if (lines == null) {
                return;
            }

            if (align == 0) {
                textX = x + paddingLeft + (hasOutline ? 1 : 0);
                textAnchor = 4;
                if (icon != null) {
                    iconX = -icon.getWidth() - iconGap;
                }
            } else if (align == 2) {
                textX = x + width - paddingRight - (hasOutline ? 1 : 0);
                textAnchor = 8;
                if (icon != null) {
                    // Right-anchored text ends at textX, so the icon goes left of the whole first
                    // line.
                    iconX = -icon.getWidth() - font.stringWidth(lines[0]) - iconGap;
                }
            } else {
                textX = x + paddingLeft + (width - paddingLeft - paddingRight) / 2;
                textAnchor = 1;
                if (icon != null) {
                    iconX = -icon.getWidth() - font.stringWidth(lines[0]) / 2 - iconGap;
                }
            }
        }
        // Single-line icons are centred in the widget height, less outlineOffset because
        // paintContent adds it back. Wrapped icons are centred on the first line's glyph height.
        if (icon != null) {
            if (!wrap) {
                iconY = (height - icon.getHeight()) / 2 - outlineOffset;
            } else {
                iconY = (font.getHeight() - icon.getHeight()) / 2;
            }
        }
    }

    /**
     * The clamps fire onLabelScrollFirstPage or onLabelScrollLastPage on every refresh that ends
     * on a bound.
     */
    public final void refresh() {
        super.refresh();
        if (wrap) {
            // Lower bound first, then upper. When the text fits, maxScroll is above paddingTop and
            // paddingTop wins, so short text always stays at the top.
            clampScroll(true);
            clampScroll(false);
        }
    }

    /**
     * Only stores the text and drops the split lines; a wrapped label draws nothing until
     * measureText runs again, through initLayout or updateText.
     */
    public final void setText(String text) {
        this.text = text;
        lines = null;
    }

    /**
     * Re-measures at once and restarts auto-scroll from its first phase. When the text fits, both
     * clamps land on a bound, so onLabelScrollLastPage and then onLabelScrollFirstPage fire.
     */
    public final void updateText(String text) {
        setText(text);
        measureText();
        if (autoSize) {
            initLayout();
            requestRepaint();
        }
        scrollDirection = 1;
        scrollPhase = 0;
        if (wrap) {
            clampScroll(true);
            clampScroll(false);
        }
    }

    public final String getText() {
        return text;
    }

    /**
     * Resets lineHeight so the next initLayout derives it from this offset instead of recomputing
     * the offset from the old lineHeight.
     */
    public final void setLineOffset(int lineOffset) {
        this.lineOffset = lineOffset;
        lineHeight = -1;
    }

    /**
     * Turns the text into sizes and a scroll limit, then places it through layoutText. A width of
     * 0 in single-line mode, or a height of 0 in wrap mode, switches autoSize on so that size
     * follows the text.
     */
    private void measureText() {
        if (text == null) {
            text = "";
        }
        hasOutline = false;
        outlineOffset = 0;
        for (int i = 0; i < outlineColors.length; ++i) {
            if (outlineColors[i] >= 0) {
                hasOutline = true;
                outlineOffset = 1;
                break;
            }
        }

        if (!wrap) {
            if (width == 0) {
                autoSize = true;
            }
            scrollOffset = 0;
            if (autoSize) {
                width = font.stringWidth(text) + paddingLeft + paddingRight;
                if (icon != null) {
                    width += icon.getWidth() + iconGap;
                }
                if (hasOutline) {
                    width += 2;
                }
            }
            if (height == 0) {
                // Fixed vertical offset for a single line: paddingTop, one pixel for the outline,
                // and half of any extra icon height. For example, textHeight 16, paddings 2 and a
                // 24-pixel icon give height 20, raised to 24 with offset 2, then 2 + 2 = 4.
                height = textHeight + paddingTop + paddingBottom;
                if (hasOutline) {
                    height += 2;
                }
                if (icon != null) {
                    if (height < icon.getHeight()) {
                        scrollOffset += (icon.getHeight() - height) / 2;
                        height = icon.getHeight();
                    }
                    height = Math.max(height, icon.getHeight());
                }
            }
            textWidth = font.stringWidth(text) + (icon != null ? icon.getWidth() + iconGap : 0);
            // Positive when the text overflows. For example, a 150-pixel text in a 100-pixel inner
            // width gives 50, the distance auto-scroll slides it left.
            maxScroll = textWidth - (width - paddingLeft - paddingRight);
            scrollOffset += paddingTop + (hasOutline ? 1 : 0);
        } else {
            // Without a width nothing can wrap. lines stays null and layoutText is skipped, so
            // paintContent draws nothing.
            if (width == 0) {
                lines = null;
                maxScroll = 0;
                return;
            }
            int available = width - paddingLeft - paddingRight;
            if (hasOutline) {
                available -= 2;
            }
            // The first line loses the indent and the icon width with its gap; later lines get the
            // full inner width.
            lines = splitLines(text, font, available - firstLineIndent - (icon != null ? icon.getWidth() + iconGap : 0), available);
            if (height == 0) {
                autoSize = true;
            }
            if (autoSize) {
                // The last line's gap under its glyphs is left out, and at least one line is
                // counted. For example, paddings 5, lineHeight 20, offset 4 and 3 lines give 10 +
                // 60 - 4 = 66.
                height = paddingTop + paddingBottom + Math.max(lines.length, 1) * lineHeight - lineOffset;
            }
            // Every re-measure returns the view to the top of the text.
            firstVisibleLine = 0;
            scrollOffset = paddingTop;
            firstLineY = paddingTop;
            computeLastVisibleLine();
            if (pageStep < 0) {
                pageStep = lineHeight;
            }
            // Lowest allowed scrollOffset. For example, height 100, paddingTop and paddingBottom 5,
            // lineHeight 20, lineOffset 4 and 6 lines gives 100 - 5 - 116 = -21. The offset can
            // then range from -21 to 5.
            maxScroll = height - paddingBottom - (lines.length * lineHeight - lineOffset);
        }
        layoutText();
    }

    /**
     * 字符串按行拆分
     */
    private String[] splitLines(String text, Font font, int widthFirstLine, int widthRemainingLines) {
        if (widthFirstLine > 0 && widthRemainingLines > 0) {
            boolean hasLineBreak = text.indexOf(10) != -1;
            if (!hasLineBreak && (text.indexOf("\\n") >= 0 || text.indexOf("\\N") >= 0)) {
                hasLineBreak = true;
            }
            if (font.stringWidth(text) <= widthFirstLine && !hasLineBreak) {
                return new String[]{text};
            } else {
                Vector vector = new Vector();
                collectLines(text, font, widthFirstLine, widthRemainingLines, vector);
                String[] result = new String[vector.size()];
                vector.copyInto(result);
                return result;
            }
        } else {
            return new String[]{text};
        }
    }

    /**
     * Greedy word wrap that appends lines to out. A newline or backslash-n ends the line, and the
     * escape's letter is skipped. The break point is the last space, but a run of spaces does not
     * move it past the first space of the run. A space at the start of a line is dropped. The
     * first line uses lineWidthLimit and later lines use nextLineWidth.
     */
    private void collectLines(String source, Font lineFont, int lineWidthLimit, int nextLineWidth, Vector out) {
        int lineStart = 0;
        int last_space = -1;
        int line_width = 0;
        char ch;
        int length = source.length();
        for (int i = 0; i < length; ++i) {
            if ((ch = text.charAt(i)) == '\n') {
                out.addElement(text.substring(lineStart, i));
                line_width = 0;
                last_space = lineStart = i + 1;
                lineWidthLimit = nextLineWidth;
            } else {
                if (ch == '\\' && i < length - 1 && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N')) {
                    out.addElement(text.substring(lineStart, i));
                    ++i;
                    last_space = lineStart = i + 1;
                    line_width = 0;
                    lineWidthLimit = nextLineWidth;
                    continue;
                }

                if (ch == ' ' && last_space != i - 1) {
                    last_space = i;
                    if (lineStart == i) {
                        ++lineStart;
                        continue;
                    }
                }

                if (nextLineWidth > 0) {
                    line_width += lineFont.charWidth(ch);
                }

                if (nextLineWidth > 0 && line_width > lineWidthLimit) {
                    // Breaks just after the last space, keeping that space at the line end, or at
                    // the current character when the line has no space. i is rewound so the next
                    // line is measured from breakAt. With 6-pixel characters, a 30-pixel limit and
                    // "ab cd ef", the space at index 5 overflows to 36, giving "ab cd " then "ef".
                    int breakAt = last_space > lineStart ? last_space + 1 : i;
                    out.addElement(text.substring(lineStart, breakAt));
                    lineStart = breakAt;
                    i = breakAt - 1;
                    last_space = lineStart;
                    line_width = 0;
                    lineWidthLimit = nextLineWidth;
                }
            }
        }

        // Any text after the last break becomes the final line.
        if (lineStart != length) {
            out.addElement(text.substring(lineStart, length));
        }
    }

    /**
     * In wrap mode the text can scroll only when maxScroll is below paddingTop. In single-line mode it
     * can scroll when the text is wider than the inner width. Null text never scrolls.
     */
    private boolean canScroll() {
        if (text == null) {
            return false;
        } else if (!wrap) {
            if (maxScroll > 0) {
                return true;
            }
        } else if (maxScroll < paddingTop) {
            return true;
        }
        return false;
    }

    private void computeFirstVisibleLine() {
        // Counts the whole lines scrolled past the top. firstLineY is where that line starts, so a
        // partly hidden line is still drawn and clipped. With paddingTop 5, scrollOffset -21 and
        // lineHeight 20, this gives line 1 at -1.
        firstVisibleLine = (paddingTop - scrollOffset) / lineHeight;
        firstLineY = scrollOffset + lineHeight * firstVisibleLine;
    }

    /**
     * Counts whole lineHeights from the text top to the bottom inner edge to get the last line
     * index to draw, then caps it at the last line. For example, 70 pixels with lineHeight 20 and
     * offset 4 gives 3 and a 10-pixel partial line. Mode 0 adds it, giving 4; mode 1 needs at
     * least 16 visible pixels, so it stays 3.
     */
    private void computeLastVisibleLine() {
        int visibleHeight = height - paddingBottom - scrollOffset;
        if (scrollMode == 0) {
            lastVisibleLine = visibleHeight / lineHeight + (visibleHeight % lineHeight > 0 ? 1 : 0);
        } else {
            lastVisibleLine = visibleHeight / lineHeight;
            if (visibleHeight % lineHeight > 0 && visibleHeight % lineHeight >= lineHeight - lineOffset) {
                ++lastVisibleLine;
            }
        }
        lastVisibleLine = Math.min(lastVisibleLine, lines.length - 1);
    }

    /**
     * Clamps scrollOffset, which is paddingTop at the top and falls as the text moves up. true clamps
     * to the lower bound maxScroll and false to the upper bound paddingTop. Either side fires its
     * event whenever the offset ends on the bound, even if it was already there.
     */
    private void clampScroll(boolean toLast) {
        if (!toLast) {
            scrollOffset = Math.min(scrollOffset, paddingTop);
            if (scrollOffset == paddingTop) {
                fireEvent("onLabelScrollFirstPage");
                return;
            }
        } else {
            scrollOffset = Math.max(scrollOffset, maxScroll);
            if (scrollOffset == maxScroll) {
                fireEvent("onLabelScrollLastPage");
                return;
            }
        }
    }

    /**
     * Positive delta moves the text down toward its start and negative up toward its end; it does
     * nothing unless scrollMode is 0. At a bound, or when nothing can scroll, it fires
     * onLabelScrollBOF or onLabelScrollEOF instead of moving.
     */
    public final void scrollBy(int delta) {
        if (scrollMode != 0) {
            return;
        }
        if (delta > 0) {
            if (!canScroll()) {
                fireEvent("onLabelScrollBOF");
                return;
            }
            if (scrollOffset == paddingTop) {
                fireEvent("onLabelScrollBOF");
                return;
            }
            scrollOffset += delta;
            clampScroll(false);
        } else {
            if (!canScroll()) {
                fireEvent("onLabelScrollEOF");
                return;
            }
            if (scrollOffset == maxScroll) {
                fireEvent("onLabelScrollEOF");
                return;
            }
            scrollOffset += delta;
            clampScroll(true);
        }
        computeFirstVisibleLine();
        computeLastVisibleLine();
    }

    public final void scrollUp() {
        scrollBy(lineHeight);
    }

    public final void scrollDown() {
        scrollBy(-lineHeight);
    }

    /**
     * Moves back about one viewport. When the line cut at the top keeps less than its glyph height
     * in view, that line lands with its glyph bottom on the bottom inner edge. For example,
     * viewport 90, textHeight 16 and 6 pixels hidden give a shift of 90 - 10 = 80. scrollMode 1
     * uses the same placement for any cut line.
     */
    public final void pageUp() {
        if (!canScroll()) {
            fireEvent("onLabelScrollBOF");
            return;
        }
        if (scrollOffset == paddingTop) {
            fireEvent("onLabelScrollBOF");
            return;
        }
        int hidden;
        int remainder;
        if ((remainder = (hidden = paddingTop - scrollOffset) % lineHeight) != 0 && remainder + lineOffset < lineHeight) {
            scrollOffset += height - paddingTop - paddingBottom - (textHeight - remainder);
        } else if (scrollMode == 0) {
            scrollOffset += height - paddingTop - paddingBottom;
        } else {
            scrollOffset += height - paddingTop - paddingBottom + (remainder == 0 ? 0 : remainder - textHeight);
        }
        clampScroll(false);
        computeFirstVisibleLine();
        computeLastVisibleLine();
    }

    /**
     * Moves forward about one viewport. When the line cut at the bottom shows less than its glyph
     * height, that line becomes the first line at the top edge. In scrollMode 1, a fully shown
     * glyph with a cut gap instead moves the next line to the top by adding lineHeight -
     * remainder.
     */
    public final void pageDown() {
        if (!canScroll()) {
            fireEvent("onLabelScrollEOF");
            return;
        }
        if (scrollOffset == maxScroll) {
            fireEvent("onLabelScrollEOF");
            return;
        }
        int visible;
        int remainder;
        if ((remainder = (visible = height - paddingBottom - scrollOffset) % lineHeight) != 0 && remainder + lineOffset < lineHeight) {
            scrollOffset -= height - paddingTop - paddingBottom - remainder;
        } else if (scrollMode == 0) {
            scrollOffset -= height - paddingTop - paddingBottom;
        } else {
            scrollOffset -= height - paddingTop - paddingBottom + (remainder == 0 ? 0 : lineHeight - remainder);
        }
        clampScroll(true);
        computeFirstVisibleLine();
        computeLastVisibleLine();
    }

    /**
     * Checks vertical overlap with boundsRect {x, y, w, h}. Left-anchored text is rejected only when
     * it starts right of the box, right-anchored text only when it ends left of it, and centred
     * text never horizontally.
     */
    private boolean isVisible(int x, int y) {
        if (y + textHeight >= boundsRect[1] && y <= boundsRect[1] + boundsRect[3]) {
            if (textAnchor == 4 && x > boundsRect[0] + boundsRect[2]) {
                return false;
            } else if (textAnchor == 8 && x < boundsRect[0]) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static void drawText(Graphics g, String str, int x, int y, int anchor) {
        g.drawString(str, x, y, anchor);
    }

    /**
     * Draws only with a clip rectangle and, in wrap mode, at least one split line. Auto-scroll
     * moves one scrollStep per paint call, so its speed follows the repaint rate, and each end
     * pauses for scrollDelay milliseconds.
     */
    public final void paintContent(Graphics g) {
        if (boundsRect != null && text != null && (!wrap || lines != null && lines.length != 0)) {
            if (autoScroll && canScroll()) {
                // Outside auto-scroll, a single line returns to the left inner edge, which ignores
                // align, and wrapped text returns to the top. This reset only happens while
                // scrollEnabled is set.
                if (wrapScroll && !isFocusLocked()) {
                    if (scrollEnabled) {
                        if (!wrap) {
                            if (scrollPhase != 0) {
                                textX = x + paddingLeft + (hasOutline ? 1 : 0);
                                scrollPhase = 0;
                            }
                        } else if (scrollPhase != 0) {
                            scrollOffset = paddingTop;
                            scrollPhase = 0;
                            computeFirstVisibleLine();
                            computeLastVisibleLine();
                        }
                        scrollDirection = 1;
                    }
                } else {
                    // An expired pause is cleared here, so movement resumes in the same paint
                    // call.
                    if (pauseStartTime > 0L && System.currentTimeMillis() - pauseStartTime >= scrollDelay) {
                        pauseStartTime = 0L;
                    }
                    if (!wrap) {
                        if (pauseStartTime == 0L) {
                            if (autoScrollMode == 0) {
                                // Mode 0: pause at the start, slide left until the overflow is
                                // fully shown, pause again in phase 2, then jump back to phase 0,
                                // which starts a new pause.
                                if (scrollPhase == 0) {
                                    textX = x + paddingLeft + (hasOutline ? 1 : 0);
                                    pauseStartTime = System.currentTimeMillis();
                                    ++scrollPhase;
                                } else if (scrollPhase == 2) {
                                    scrollPhase = 0;
                                    textX = x + paddingLeft + (hasOutline ? 1 : 0);
                                } else {
                                    textX -= scrollStep;
                                    textX = Math.max(textX, x + paddingLeft - maxScroll);
                                    if (textX == x + paddingLeft - maxScroll) {
                                        pauseStartTime = System.currentTimeMillis();
                                        scrollPhase = 2;
                                    }
                                }
                            } else if (autoScrollMode == 1) {
                                // Mode 1 bounces between the left inner edge and that edge minus
                                // maxScroll, pausing at each end.
                                if (scrollPhase == 0) {
                                    pauseStartTime = System.currentTimeMillis();
                                    ++scrollPhase;
                                } else if (scrollDirection == 0) {
                                    textX += scrollStep;
                                    textX = Math.min(textX, x + paddingLeft);
                                    if (textX == x + paddingLeft) {
                                        scrollDirection = 1;
                                        pauseStartTime = System.currentTimeMillis();
                                    }
                                } else {
                                    textX -= scrollStep;
                                    textX = Math.max(textX, x + paddingLeft - maxScroll);
                                    if (textX == x + paddingLeft - maxScroll) {
                                        scrollDirection = 0;
                                        pauseStartTime = System.currentTimeMillis();
                                    }
                                }
                            } else if (autoScrollMode == 2) {
                                // Mode 2 slides until the whole text and icon are left of the
                                // inner edge, then restarts it at the right inner edge, without
                                // further pauses.
                                if (scrollPhase == 0) {
                                    pauseStartTime = System.currentTimeMillis();
                                    ++scrollPhase;
                                } else {
                                    textX -= scrollStep;
                                    textX = Math.max(textX, x + paddingLeft - textWidth);
                                    if (textX == x + paddingLeft - textWidth) {
                                        textX = x + width - paddingRight;
                                    }
                                }
                            }
                        }
                    } else if (pauseStartTime == 0L) {
                        if (autoScrollMode == 0) {
                            if (scrollPhase == 0) {
                                scrollOffset = paddingTop;
                                pauseStartTime = System.currentTimeMillis();
                                ++scrollPhase;
                            } else if (scrollPhase == 2) {
                                scrollPhase = 0;
                                scrollOffset = paddingTop;
                            } else {
                                scrollOffset -= scrollStep;
                                scrollOffset = Math.max(scrollOffset, maxScroll);
                                if (scrollOffset == maxScroll) {
                                    pauseStartTime = System.currentTimeMillis();
                                    scrollPhase = 2;
                                }
                            }
                            computeFirstVisibleLine();
                            computeLastVisibleLine();
                        } else if (autoScrollMode == 1) {
                            if (scrollPhase == 0) {
                                pauseStartTime = System.currentTimeMillis();
                                ++scrollPhase;
                            } else {
                                if (scrollDirection == 0) {
                                    scrollOffset += scrollStep;
                                    scrollOffset = Math.min(scrollOffset, paddingTop);
                                    if (scrollOffset == paddingTop) {
                                        scrollDirection = 1;
                                        pauseStartTime = System.currentTimeMillis();
                                    }
                                } else {
                                    scrollOffset -= scrollStep;
                                    scrollOffset = Math.max(scrollOffset, maxScroll);
                                    if (scrollOffset == maxScroll) {
                                        scrollDirection = 0;
                                        pauseStartTime = System.currentTimeMillis();
                                    }
                                }
                                computeFirstVisibleLine();
                                computeLastVisibleLine();
                            }
                        } else if (autoScrollMode == 2) {
                            if (scrollPhase == 0) {
                                pauseStartTime = System.currentTimeMillis();
                                ++scrollPhase;
                            } else {
                                scrollOffset -= scrollStep;
                                // In wrap mode the text leaves past the top, where the offset
                                // reaches maxScroll - height + paddingBottom, and re-enters from the
                                // bottom edge.
                                scrollOffset = Math.max(scrollOffset, -height + paddingBottom + maxScroll);
                                if (scrollOffset == -height + paddingBottom + maxScroll) {
                                    scrollOffset = height - paddingBottom;
                                }
                                computeFirstVisibleLine();
                                computeLastVisibleLine();
                            }
                        }
                    }
                }
            }
            // Everything is clipped to boundsRect; the single-line icon is drawn at textX and the
            // text starts after it.
            g.setClip(boundsRect[0], boundsRect[1], boundsRect[2], boundsRect[3]);
            g.setFont(font);
            if (!wrap) {
                iconDrawX = textX + (icon != null ? icon.getWidth() + iconGap : 0);
                iconDrawY = y + scrollOffset + outlineOffset;
                if (icon != null) {
                    g.drawImage(icon, textX, iconDrawY + iconY, textAnchor | 16);
                }
                if (!isVisible(iconDrawX, iconDrawY)) {
                    return;
                }
                // The outline is four copies offset by one pixel left, right, up and down; the
                // fill is drawn on top of them.
                if (hasOutline && outlineColors[state] >= 0) {
                    g.setColor(outlineColors[state]);
                    drawText(g, text, iconDrawX - 1, iconDrawY, textAnchor | 16);
                    drawText(g, text, iconDrawX + 1, iconDrawY, textAnchor | 16);
                    drawText(g, text, iconDrawX, iconDrawY - 1, textAnchor | 16);
                    drawText(g, text, iconDrawX, iconDrawY + 1, textAnchor | 16);
                }

                if (fillColors[state] >= 0) {
                    g.setColor(fillColors[state]);
                    drawText(g, text, iconDrawX, iconDrawY, textAnchor | 16);
                    return;
                }
            } else {
                // Walks from firstVisibleLine to lastVisibleLine, placing each line lineHeight
                // below firstLineY. It stops early once a line starts below the clip rectangle.
                int line = firstVisibleLine;
                while (true) {
                    if (line > lastVisibleLine) {
                        break;
                    }
                    if (line >= 0) {
                        iconDrawX = textX + (line == 0 && align == 0 ? firstLineIndent - iconX : 0);
                        iconDrawY = y + firstLineY + lineHeight * (line - firstVisibleLine);
                        if (line == 0 && icon != null) {
                            if (align == 1) {
                                // Centred text moves right by half the icon and gap, so the icon
                                // and first line are centred together.
                                iconDrawX += icon.getWidth() + iconGap >> 1;
                            }
                            g.drawImage(icon, iconDrawX + iconX, iconDrawY + iconY, Graphics.TOP | Graphics.LEFT);
                        }
                        if (iconDrawY > boundsRect[1] + boundsRect[3]) {
                            return;
                        }
                        if (isVisible(iconDrawX, iconDrawY)) {
                            if (outlineColors[state] >= 0) {
                                g.setColor(outlineColors[state]);
                                // outlineOffset moves the line down one pixel when the outline is
                                // on, keeping the upper outline copy inside the line.
                                drawText(g, lines[line], iconDrawX + 1, iconDrawY + outlineOffset, textAnchor | 16);
                                drawText(g, lines[line], iconDrawX - 1, iconDrawY + outlineOffset, textAnchor | 16);
                                drawText(g, lines[line], iconDrawX, iconDrawY + outlineOffset - 1, textAnchor | 16);
                                drawText(g, lines[line], iconDrawX, iconDrawY + outlineOffset + 1, textAnchor | 16);
                            }
                            if (fillColors[state] >= 0) {
                                g.setColor(fillColors[state]);
                                drawText(g, lines[line], iconDrawX, iconDrawY + outlineOffset, textAnchor | 16);
                            }
                        }
                    }
                    ++line;
                }
            }
            return;
        }
    }

    /**
     * Keys the base widget reports as 1 or 3 are returned unchanged; otherwise this returns 1 when
     * the label used the key and 2 when it did not. In scrollMode 0, direction keys 1 and 2 move
     * by pageStep, 4 and 8 page, and any direction key is reported as used even at a bound. In
     * scrollMode 1, keys 16 and 131072 page down before editable is checked, so a wrapped label in
     * that mode never opens the input box.
     */
    protected final byte handleKey(byte action, int key) {
        byte result;
        if ((result = super.handleKey(action, key)) != 1 && result != 3) {
            if (wrap) {
                if (action == 21 && isDirectionKey(key)) {
                    if (scrollMode == 0) {
                        if (key == 1) {
                            scrollBy(pageStep);
                        } else if (key == 2) {
                            scrollBy(-pageStep);
                        } else if (key == 4) {
                            pageUp();
                        } else if (key == 8) {
                            pageDown();
                        }
                        return 1;
                    }
                } else if (action == 23 && (key == 16 || key == 131072)) {
                    if (scrollMode == 1) {
                        pageDown();
                        return 1;
                    }
                    if (editable) {
                        showInputBox();
                        return 1;
                    }
                }
            } else if (editable && action == 23 && (key == 16 || key == 131072)) {
                showInputBox();
                return 1;
            }
            return 2;
        }
        return result;
    }

    /**
     * A pointer action 27 inside the label pages down or opens the input box, with the same mode
     * order as handleKey; anything else returns 2 unless the base widget returned 1 or 3.
     */
    protected final byte handlePointer(byte action, int x, int y) {
        byte result;
        if ((result = super.handlePointer(action, x, y)) != 1 && result != 3) {
            if (action == 27 && contains(x, y)) {
                if (wrap) {
                    if (scrollMode == 1) {
                        pageDown();
                        return 1;
                    }
                    if (editable) {
                        showInputBox();
                        return 1;
                    }
                } else if (editable) {
                    showInputBox();
                    return 1;
                }
            }
            return 2;
        }
        return result;
    }

    /**
     * Pixels scrolled past the top, 0 at rest; the axis is ignored, as in the other callbacks.
     */
    public final int getScrollOffset(int axis) {
        return paddingTop - scrollOffset;
    }

    /**
     * The scroll travel, not the text height. maxScroll -21 with paddingTop 5 gives 26.
     */
    public final int getScrollRange(int axis) {
        return Math.max(0, paddingTop - maxScroll);
    }

    /**
     * Inner height available to the lines.
     */
    public final int getViewportExtent(int axis) {
        return height - paddingTop - paddingBottom;
    }

    public final void pageUp(int axis) {
        pageUp();
    }

    public final void pageDown(int axis) {
        pageDown();
    }

    /**
     * Has no effect unless scrollMode is 0.
     */
    public final void onScroll(int axis, int delta) {
        scrollBy(delta);
    }

    /**
     * Builds a new TextBox filled with the current text each time. Under MIDP, text longer than
     * maxChars makes the TextBox constructor throw. Command type 4 is OK and type 7 is EXIT, and
     * the second command is added only when maxLines is above 1.
     */
    public final void showInputBox() {
        inputBox = new TextBox(title, text, maxChars, inputConstraints);
        okCommand = new Command(okLabel, 4, GameSettings.speedLow);
        if (maxLines > 1) {
            optionCommand = new Command(cancelLabel, 7, GameSettings.speedHigh);
        }
        inputBox.addCommand(okCommand);
        if (optionCommand != null) {
            inputBox.addCommand(optionCommand);
        }
        inputBox.setCommandListener(this);
        MainMIDlet.gameScreen.getMidlet().setScreen(inputBox);
    }

    /**
     * Any command other than OK counts as cancel. OK re-measures the label through updateText
     * before onInputOver fires, and either way the game screen is shown again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            updateText(inputBox.getString());
            fireEvent("onInputOver");
        } else {
            fireEvent("onInputCancel");
        }
        MainMIDlet.gameScreen.getMidlet().showGameScreen(false);
    }
}
