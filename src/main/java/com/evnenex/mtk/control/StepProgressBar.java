/*
 * Shows progress through steps 0 to 4, either as a bar filled with tiled fillImage (style 0) or as
 * a row of up to four segment images. stepValues holds the overall percentage at which each step
 * begins. advanceStep moves one step forward, and setStepPercent records progress within the
 * current step, which paintContent blends into one overall percentage. While on step 1, style 0
 * takes that in-step progress from the game screen's network counts on each paint. initLayout
 * registers the bar as the game screen's input listener, and onDestroy clears it again.
 */
package com.evnenex.mtk.control;

import com.evnenex.GameScreen;
import com.evnenex.MainMIDlet;
import com.evnenex.mtk.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StepProgressBar extends Widget {
   public byte style = 0;
   public Image fillImage = null;
   private Image[] segmentImages = null;
   public byte currentStep = 0;
   /**
    * Indexed by currentStep; each entry is the overall percentage reached when that step starts.
    */
   private byte[] stepValues = new byte[]{0, 25, 50, 75, 100};
   private int stepPercent = 0;
   private int currentPercent = 0;
   private int barX;
   private int barY;
   private int barWidth;
   private int barHeight;
   private int segmentGap;
   private GameScreen controller = MainMIDlet.getGameScreen();

   public StepProgressBar(String id) {
      super(id);
   }

   public final void setStepValues(byte[] values) {
      if(values == null) {
         return;
      }

      // Any array that is not exactly five long is ignored and the current values are kept.
      if(values.length != 5) {
         return;
      }

      this.stepValues = values;
   }

   public final void setSegmentCount(int count) {
      this.segmentImages = new Image[count];
   }

   public final void setSegmentImage(int index, Image image) {
      if(image != null && this.segmentImages != null && index < this.segmentImages.length) {
         this.segmentImages[index] = image;
      }
   }

   private void layoutBar() {
      this.barX = this.x + this.paddingLeft;
      this.barY = this.y + this.paddingTop;
      this.barWidth = this.width - this.paddingLeft - this.paddingRight;
      this.barHeight = this.height - this.paddingTop - this.paddingBottom;
      if(this.segmentImages != null && this.segmentImages.length > 0 && this.segmentImages[0] != null) {
         // Spreads four equal segments over the bar with three equal gaps: for barWidth 200 and
         // 44-pixel segments the gap is (200-176)/3 = 8.
         this.segmentGap = (this.barWidth - this.segmentImages[0].getWidth() * 4) / 3;
      }

   }

   public final void initLayout() {
      super.initLayout();
      this.layoutBar();
      // Registration needs the controller captured at construction; onDestroy undoes it.
      this.controller.setInputListener(this);
   }

   public final void refreshLayout() {
      this.layoutBar();
      super.refreshLayout();
   }

   public final void advanceStep(byte step) {
      // Only the immediate next step is accepted, so steps cannot be skipped or repeated, and each
      // new step starts at 0%.
      if(step == this.currentStep + 1) {
         this.currentStep = step;
         this.stepPercent = 0;
      }
   }

   public final void setStepPercent(byte step, int percent) {
      if(this.currentStep != step) {
         return;
      }

      // Progress within a step never moves backward, and it is capped at 100.
      if(percent < this.stepPercent) {
         return;
      }

      this.stepPercent = percent;
      this.stepPercent = Math.min(this.stepPercent, 100);
   }

   public final void paintContent(Graphics graphics) {
      if(this.style == 0) {
         // step 1 follows the network progress
         if(this.currentStep == 1) {
            this.setStepPercent((byte)1, this.getProgressPercent());
         }

         // Example: on step 2 at 40% with the default values, the bar shows 50 + 40*(75-50)/100 =
         // 60%.
         this.currentPercent = this.stepValues[this.currentStep];
         if(this.currentStep < 4) {
            this.currentPercent += this.stepPercent * (this.stepValues[this.currentStep + 1] - this.stepValues[this.currentStep]) / 100;
         }

         this.currentPercent = Math.min(this.currentPercent, 100);
         // fillImage is used only when fillWidth is positive, since the loop below does not run
         // otherwise.
         int fillWidth = this.barWidth * this.currentPercent / 100;
         // The clip trims the last tile to the filled width.
         graphics.setClip(this.barX, this.barY, fillWidth, this.barHeight);

         for(int tileX = this.barX; tileX < this.barX + fillWidth; tileX += this.fillImage.getWidth()) {
            graphics.drawImage(this.fillImage, tileX, this.barY, Graphics.TOP | Graphics.LEFT);
         }

      } else {
         if(this.segmentImages != null) {
            graphics.setClip(this.barX, this.barY, this.barWidth, this.barHeight);
            int index;
            int drawX;
            // With exactly four images each step adds its own image, and null entries are skipped
            // without moving drawX; with any other count, image 0 is repeated once per step
            // reached.
            if(this.segmentImages.length == 4) {
               if(this.currentStep < 4) {
                  drawX = this.barX;

                  for(index = 0; index <= this.currentStep; ++index) {
                     if(this.segmentImages[index] != null) {
                        graphics.drawImage(this.segmentImages[index], drawX, this.barY, Graphics.TOP | Graphics.LEFT);
                        drawX += this.segmentImages[index].getWidth() + this.segmentGap;
                     }
                  }
               }
            } else if(this.currentStep < 4) {
               drawX = this.barX;

               for(index = 0; index <= this.currentStep; ++index) {
                  if(this.segmentImages[0] != null) {
                     graphics.drawImage(this.segmentImages[0], drawX, this.barY, Graphics.TOP | Graphics.LEFT);
                     drawX += this.segmentImages[0].getWidth() + this.segmentGap;
                  }
               }
            }
         }

      }
   }

   public final void onDestroy() {
      this.controller.clearInputListener();
      super.onDestroy();
   }

   private int getProgressPercent() {
      int total;
      // Returns 0 when the input count is 0. Otherwise it is the share of inputs not matched by
      // outputs: 8 inputs and 2 outputs give (8-2)*100/8 = 75.
      return (total = this.controller.getNetwork().getInputCount()) == 0?0:(total - this.controller.getNetwork().getOutputCount()) * 100 / total;
   }
}
