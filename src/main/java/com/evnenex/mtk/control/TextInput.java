/*
 * Shows a single line of text with a blinking cursor on the game canvas and edits it on a separate
 * LCDUI Form with a TextField when the widget gets a qualifying key or pointer event. initLayout
 * picks the font, sizes the widget from the text when needed, places the text and cursor, and cuts
 * the optional emoticon sheet into images. openInputForm offers those images as ImageItems whose
 * item command inserts their alt text at the caret. The OK command stores the edited string
 * through setText, and every command on the form returns to the game screen and drops the form's
 * references.
 */
package com.evnenex.mtk.control;

import com.evnenex.MainMIDlet;
import com.evnenex.commons.GameSettings;
import com.evnenex.mtk.Widget;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TextInput extends Widget implements CommandListener, ItemCommandListener {
   public Font font = null;
   /**
    * When style and size both keep these defaults, initLayout uses the shared
    * GameSettings.defaultFont.
    */
   public int fontSize = GameSettings.fontSize;
   public int fontStyle = GameSettings.fontStyle;
   public String title = null;
   public String label = null;
   /**
    * Values above 1 add a cancel command to the input form; otherwise only OK is offered.
    */
   public int buttonMode = 2;
   public int maxLength = 70;
   public int inputMode = 0;
   private TextField textField = null;
   private Command cancelCommand = null;
   private Command okCommand = null;
   /**
    * Text colour for each widget state; paintContent indexes it with state.
    */
   public int[] colors = new int[4];
   public byte horizontalAlign;
   public byte verticalAlign;
   public int textInsetX = 0;
   public int textInsetY = 0;
   private int textX = 0;
   private int textAnchor;
   private int textY;
   private int textAnchorFlags;
   private int blinkCounter;
   private int cursorHeight;
   private int cursorOffset;
   public int blinkPeriod;
   public int blinkOn;
   public int cursorColor;
   public int cursorShadowColor;
   public int cursorGap;
   public boolean isPassword;
   private String displayText;
   public boolean hasEmoticons;
   public String emoticonCommandLabel;
   public String insertEmoticonLabel;
   public String insertEmoticonTitle;
   public int emoticonWidth;
   public int emoticonHeight;
   public String[] emoticonAltTexts;
   private Command emoticonCommand;
   private Image emoticonSheet;
   private boolean sheetSplit;
   private Image[] emoticons;
   private ImageItem[] emoticonItems;

   public TextInput(String id) {
      super(id);
      this.horizontalAlign = this.ALIGN_LEFT;
      this.verticalAlign = this.ALIGN_VCENTER;
      // 4 and 16 are Graphics LEFT and TOP; computeTextPosition replaces them once layout runs.
      this.textAnchor = 4;
      this.textY = 0;
      this.textAnchorFlags = 16;
      this.blinkCounter = 0;
      // With these defaults the cursor shows for 12 of every 20 paints.
      this.blinkPeriod = 20;
      this.blinkOn = 12;
      this.cursorColor = 0;
      this.cursorShadowColor = 5263440;
      this.cursorGap = 2;
      this.isPassword = false;
      this.displayText = null;
      this.hasEmoticons = false;
      this.emoticonCommandLabel = "切换表情";
      this.insertEmoticonLabel = "插入表情:";
      this.insertEmoticonTitle = "插入表情";
      this.emoticonAltTexts = null;
      this.emoticonCommand = null;
      this.emoticonSheet = null;
      this.sheetSplit = false;
      this.emoticons = null;
      this.emoticonItems = null;
   }

   public final void setEmoticonSheet(Image sheet) {
      this.emoticonSheet = sheet;
      this.sheetSplit = false;
   }

   public final void setValue(String text) {
      this.setText(text);
   }

   public final String getText() {
      return (String)this.data;
   }

   public final void setText(String text) {
      this.data = text;
      // The password display is one '*' per character, so "abc" shows as "***"; data always keeps
      // the real text.
      if(this.isPassword) {
         this.displayText = null;
         if(this.data != null) {
            this.displayText = "";

            for(int index = 0; index < ((String)this.data).length(); ++index) {
               this.displayText = this.displayText + '*';
            }
         }
      } else {
         this.displayText = (String)this.data;
      }

      // This does nothing until initLayout has chosen a font; initLayout then calls it again.
      this.computeCursorMetrics();
   }

   public final void initLayout() {
      // Sizes 0, 8 and 16 are the MIDP medium, small and large sizes; with plain style the
      // widget's own prepared fonts are reused, otherwise a system-face font is requested.
      if(this.fontStyle == GameSettings.fontStyle && this.fontSize == GameSettings.fontSize) {
         this.font = GameSettings.defaultFont;
      } else if(this.fontStyle == 0) {
         switch(this.fontSize) {
         case 0:
            this.font = this.mediumFont;
            break;
         case 8:
            this.font = this.smallFont;
            break;
         case 16:
            this.font = this.largeFont;
            break;
         default:
            this.font = this.mediumFont;
         }
      } else {
         this.font = Font.getFont(0, this.fontStyle, this.fontSize);
      }

      // Without display text the widget keeps whatever size it was given; a zero width or height
      // is filled in from the text only when text is set.
      if(this.displayText != null) {
         if(this.width == 0) {
            this.width = this.font.stringWidth(this.displayText) + this.paddingLeft + this.paddingRight;
         }

         if(this.height == 0) {
            this.height = this.font.getHeight() + this.paddingTop + this.paddingBottom;
         }
      }

      super.initLayout();
      // Runs after super.initLayout so the text position uses the final bounds.
      this.computeTextPosition();
      this.computeCursorMetrics();
      this.splitEmoticonSheet();
   }

   // cuts the emoticon sheet into cells of emoticonWidth x emoticonHeight, row by row
   private void splitEmoticonSheet() {
      if(this.hasEmoticons && !this.sheetSplit && this.emoticonSheet != null) {
         // Example: a 96x64 sheet with 16x16 cells has 6 columns and 4 rows, so 24 images; index 7
         // comes from x 16, y 16.
         int count = this.emoticonSheet.getWidth() / this.emoticonWidth * (this.emoticonSheet.getHeight() / this.emoticonHeight);
         this.emoticons = new Image[count];

         for(int index = 0; index < count; ++index) {
            this.emoticons[index] = Image.createImage(this.emoticonSheet, index % (this.emoticonSheet.getWidth() / this.emoticonWidth) * this.emoticonWidth, index / (this.emoticonSheet.getWidth() / this.emoticonWidth) * this.emoticonHeight, this.emoticonWidth, this.emoticonHeight, 0);
         }

         // The sheet is dropped once cut, so the split runs only once unless setEmoticonSheet
         // supplies a new sheet.
         this.emoticonSheet = null;
         this.sheetSplit = true;
      }

   }

   public final void refreshLayout() {
      super.refreshLayout();
      this.computeTextPosition();
   }

   private void computeTextPosition() {
      // Vertical centring is turned into a fixed inset the first time, so later refreshLayout
      // calls keep that inset even if the height changes. Example: height 30, padding 4 and 2 and
      // a 16-pixel font give an inset of 4 + (30-4-2-16)/2 = 8.
      if(this.verticalAlign == this.ALIGN_VCENTER) {
         this.verticalAlign = this.ALIGN_OFFSET;
         this.textInsetY = this.paddingTop + (this.height - this.paddingTop - this.paddingBottom - this.font.getHeight()) / 2;
      }

      if(this.horizontalAlign == this.ALIGN_OFFSET) {
         this.textX = this.x + this.textInsetX;
         this.textAnchor = 4;
      } else if(this.horizontalAlign == this.ALIGN_LEFT) {
         this.textX = this.x + this.paddingLeft;
         this.textAnchor = 4;
      } else if(this.horizontalAlign == this.ALIGN_RIGHT) {
         // 8 and 1 are the Graphics RIGHT and HCENTER anchors, matching how computeCursorMetrics
         // finds the end of the text.
         this.textX = this.x + this.width - this.paddingRight;
         this.textAnchor = 8;
      } else {
         this.textX = this.x + this.paddingLeft + (this.width - this.paddingLeft - this.paddingRight) / 2;
         this.textAnchor = 1;
      }

      if(this.verticalAlign == this.ALIGN_OFFSET) {
         this.textY = this.y + this.textInsetY;
         this.textAnchorFlags = 16;
      } else if(this.verticalAlign == this.ALIGN_TOP) {
         this.textY = this.y + this.paddingTop;
         this.textAnchorFlags = 16;
      } else if(this.verticalAlign == this.ALIGN_BOTTOM) {
         // 32 is the Graphics BOTTOM anchor, so textY is then the baseline edge rather than the
         // top.
         this.textY = this.y + this.height - this.paddingBottom;
         this.textAnchorFlags = 32;
      } else {
         this.textY = this.y + this.paddingTop + (this.height - this.paddingTop - this.paddingBottom - this.font.getHeight()) / 2;
         this.textAnchorFlags = 16;
      }

   }

   private void computeCursorMetrics() {
      if(this.font != null) {
         if(this.displayText == null) {
            this.cursorOffset = this.cursorGap;
         } else {
            // cursorOffset is measured from textX: cursorGap pixels past the end of displayText,
            // which ends its width after textX with the left anchor, at textX with the right one
            // (8) and the width less its half after textX when centred (1).
            int textWidth = this.font.stringWidth(this.displayText);
            this.cursorOffset = this.cursorGap + textWidth - (this.textAnchor == 8 ? textWidth : this.textAnchor == 1 ? textWidth / 2 : 0);
         }

         this.cursorHeight = this.font.getHeight();
      }
   }

   public final void paintContent(Graphics graphics) {
      if(this.frameRect != null) {
         graphics.setClip(this.frameRect[0], this.frameRect[1], this.frameRect[2], this.frameRect[3]);
         if(this.isFocused()) {
            // The counter advances only while focused and only on paints, so the blink rate
            // follows the repaint rate.
            ++this.blinkCounter;
            if(this.blinkCounter % this.blinkPeriod < this.blinkOn) {
               if(this.cursorColor >= 0) {
                  graphics.setColor(this.cursorColor);
                  // A negative colour turns off that line; the shadow line sits one pixel to the
                  // right.
                  graphics.drawLine(this.textX + this.cursorOffset, this.textY, this.textX + this.cursorOffset, this.textY + this.cursorHeight);
               }

               if(this.cursorShadowColor >= 0) {
                  graphics.setColor(this.cursorShadowColor);
                  graphics.drawLine(this.textX + this.cursorOffset + 1, this.textY, this.textX + this.cursorOffset + 1, this.textY + this.cursorHeight);
               }

               // Reached once per cycle, because blinkPeriod % blinkPeriod is 0, which is below
               // any positive blinkOn.
               if(this.blinkCounter == this.blinkPeriod) {
                  this.blinkCounter = 0;
               }
            }
         }

         if(this.displayText != null) {
            graphics.setColor(this.colors[this.state]);
            graphics.setFont(this.font);
            graphics.drawString(this.displayText, this.textX, this.textY, this.textAnchor | this.textAnchorFlags);
         }

      }
   }

   protected final byte handleKey(byte event, int keyCode) {
      byte result;
      if((result = super.handleKey(event, keyCode)) != 1 && result != 3) {
         // any key except the navigation keys opens the input form
         if(event == 23 && 262144 != keyCode && 4 != keyCode && 8 != keyCode && 1 != keyCode && 2 != keyCode) {
            this.openInputForm();
            return 1;
         } else {
            return 2;
         }
      } else {
         return result;
      }
   }

   protected final byte handlePointer(byte event, int pointerX, int pointerY) {
      byte result;
      if((result = super.handlePointer(event, pointerX, pointerY)) != 1 && result != 3) {
         if(event == 27 && this.contains(pointerX, pointerY)) {
            this.openInputForm();
            return 1;
         } else {
            return 2;
         }
      } else {
         return result;
      }
   }

   public final void openInputForm() {
      Form form = new Form(this.title);
      // Constraint 0 is TextField.ANY; the field starts with the current text, and maxLength
      // limits the edit.
      this.textField = new TextField(this.label, (String)this.data, this.maxLength, this.inputMode);
      this.okCommand = new Command(this.okLabel, 4, GameSettings.speedLow);
      if(this.buttonMode > 1) {
         // Command types 4, 7 and 1 are the MIDP OK, STOP and SCREEN types.
         this.cancelCommand = new Command(this.cancelLabel, 7, GameSettings.speedHigh);
      }

      form.append(this.textField);
      if(this.hasEmoticons) {
         form.append(new StringItem(null, this.insertEmoticonLabel));
         form.append(new Spacer(GameSettings.screenWidth, 1));
         // Emoticons appear only after initLayout has split the sheet.
         if(this.sheetSplit && this.emoticons != null) {
            this.emoticonItems = new ImageItem[this.emoticons.length];

            for(int index = 0; index < this.emoticons.length; ++index) {
               // Only emoticons that have an alt text get an item, since the alt text is what gets
               // inserted.
               if(this.emoticonAltTexts != null && this.emoticonAltTexts.length > index) {
                  this.emoticonItems[index] = new ImageItem(null, this.emoticons[index], 0, this.emoticonAltTexts[index], 0);
                  this.emoticonItems[index].setDefaultCommand(new Command(this.insertEmoticonTitle, 1, GameSettings.speedLow));
                  this.emoticonItems[index].setItemCommandListener(this);
                  form.append(this.emoticonItems[index]);
               }
            }
         }
      }

      form.addCommand(this.okCommand);
      if(this.hasEmoticons && this.emoticonCommandLabel != null && this.sheetSplit && this.emoticons != null) {
         this.emoticonCommand = new Command(this.emoticonCommandLabel, 1, GameSettings.speedLow);
         form.addCommand(this.emoticonCommand);
      }

      if(this.cancelCommand != null) {
         form.addCommand(this.cancelCommand);
      }
      form.setCommandListener(this);
      MainMIDlet.gameScreen.getMidlet().setScreen(form);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Only OK changes the text. Cancel just fires its event, and any other command, including
      // the emoticon command, closes the form with no event and no change.
      if(command == this.okCommand) {
         this.setText(this.textField.getString());
         this.fireEvent("onInputOver");
      } else if(command == this.cancelCommand) {
         this.fireEvent("onInputCancel");
      }

      MainMIDlet.gameScreen.getMidlet().showGameScreen(false);
      // Runs after the screen switch, so the next openInputForm starts without old fields or
      // commands.
      this.resetForm();
   }

   // an emoticon item inserts its alt text at the caret
   public final void commandAction(Command command, Item item) {
      this.textField.insert(((ImageItem)item).getAltText(), this.textField.getCaretPosition());
   }

   /**
    * cancelCommand is cleared too, so a later form without buttonMode above 1 gets no cancel
    * command.
    */
   private void resetForm() {
      this.textField = null;
      this.okCommand = null;
      this.cancelCommand = null;
      this.emoticonItems = null;
   }
}
