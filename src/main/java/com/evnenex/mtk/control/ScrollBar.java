/*
 * Draws a scroll thumb for a parent that implements ScrollCallbacks and turns pointer presses and
 * drags on it into page or incremental scroll calls on that parent. With orientation 0 the thumb
 * moves along y, otherwise along x. With sizeMode 0 trackImage is a fixed-size thumb; with
 * sizeMode 1 the thumb is sized from the parent's viewport and scroll range and built from
 * startImage, tiled trackImage and endImage. computeThumbOffset refreshes the shared extent, thumb
 * length and travel from the parent, and handlePointer relies on them and on the grab point stored
 * at press time.
 */
package com.evnenex.mtk.control;

import com.evnenex.mtk.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar extends Widget {
   public byte orientation = 0;
   public Image trackImage = null;
   public int offsetX;
   public int offsetY;
   public int length;
   /**
    * Pixels the thumb can travel along the bar, length minus thumbLength.
    */
   private int scrollRange;
   public boolean autoHide = false;
   private int thumbOffset;
   /**
    * Cached parent scroll range from the last computeThumbOffset; zero means there is nothing to
    * scroll, which hides the bar with autoHide and makes pointer input a no-op.
    */
   private int contentExtent;
   public byte sizeMode = 0;
   public int minThumbSize;
   public Image startImage = null;
   public Image endImage = null;
   private int thumbLength;
   private int drawX;
   private int drawY;
   private int thumbStart;
   /**
    * Grab point inside the thumb for vertical drags; thumbStart plays the same role for horizontal
    * ones.
    */
   private int dragAnchor;

   public ScrollBar(String id) {
      super(id);
      this.focusable = false;
      this.selected = false;
   }

   public final void initLayout() {
      if(this.trackImage != null) {
         // In sizeMode 0 the thumb length is fixed by the image, so scrollRange is settled here;
         // in sizeMode 1 it is recomputed on every paint instead.
         if(this.sizeMode == 0) {
            if(this.orientation == 0) {
               this.thumbLength = this.trackImage.getHeight();
            } else {
               this.thumbLength = this.trackImage.getWidth();
            }

            this.scrollRange = this.length - this.thumbLength;
         } else if(this.orientation == 0) {
            // Raises minThumbSize to at least twice the start image's extent along the bar, so the
            // stretched thumb never shrinks below that.
            this.minThumbSize = Math.max(this.minThumbSize, this.startImage.getHeight() + this.startImage.getHeight());
         } else {
            this.minThumbSize = Math.max(this.minThumbSize, this.startImage.getWidth() + this.startImage.getWidth());
         }
      }

      super.initLayout();
   }

   private int computeThumbOffset() {
      if(this.parent != null && this.parent instanceof ScrollCallbacks) {
         ScrollCallbacks scrollable = (ScrollCallbacks)this.parent;
         // Example for sizeMode 1 with length 100, viewport 200 and content range 300: thumbLength
         // is 100*200/500 = 40 and scrollRange is 60. A scroll offset of 150 then places the thumb
         // at 60*150/300 = 30.
         this.contentExtent = scrollable.getScrollRange(this.orientation);
         if(this.sizeMode == 1) {
            // thumb size follows the visible share of the content
            int viewportSize = scrollable.getViewportExtent(this.orientation);
            this.thumbLength = this.length * viewportSize / (viewportSize + this.contentExtent);
            this.thumbLength = Math.max(this.thumbLength, this.minThumbSize);
            this.scrollRange = this.length - this.thumbLength;
         }

         if(this.contentExtent == 0) {
            return 0;
         } else {
            // The offset is capped at contentExtent so the thumb never passes the end of its
            // travel.
            int position = Math.min(scrollable.getScrollOffset(this.orientation), this.contentExtent);
            return this.scrollRange * position / this.contentExtent;
         }
      } else {
         return 0;
      }
   }

   private boolean isHidden() {
      return this.contentExtent == 0 && this.autoHide;
   }

   public final void paint(Graphics graphics) {
      // Must run before isHidden, because it refreshes contentExtent, which isHidden reads.
      this.thumbOffset = this.computeThumbOffset();
      if(!this.isHidden()) {
         super.paint(graphics);
      }
   }

   public final void paintContent(Graphics graphics) {
      // Nothing is drawn before boundsRect exists; the clips set below replace this one rather
      // than narrowing it.
      if(this.boundsRect != null) {
         graphics.setClip(this.boundsRect[0], this.boundsRect[1], this.boundsRect[2], this.boundsRect[3]);
         if(this.trackImage != null) {
            if(this.orientation == 0) {
               this.drawX = this.x + this.offsetX;
               this.drawY = this.y + this.offsetY + this.thumbOffset;
               int tileOffset;
               if(this.sizeMode == 0) {
                  // Anchor 17 is HCENTER|TOP, so offsetX gives the bar's centre line and the thumb
                  // hangs down from drawY.
                  graphics.drawImage(this.trackImage, this.drawX, this.drawY, 17);
               } else {
                  graphics.drawImage(this.startImage, this.drawX, this.drawY, 17);
                  // Anchor 33 (HCENTER|BOTTOM) puts the end cap's bottom edge at the thumb's far
                  // end.
                  graphics.drawImage(this.endImage, this.drawX, this.drawY + this.thumbLength, 33);
                  this.drawY += this.startImage.getHeight();
                  // The clip spans only the middle section between the caps, so the last tile is
                  // cut off instead of overlapping the end cap.
                  graphics.setClip(this.drawX - this.trackImage.getWidth() / 2, this.drawY, this.trackImage.getWidth(), this.thumbLength - this.startImage.getHeight() - this.endImage.getHeight());

                  for(tileOffset = 0; tileOffset < this.thumbLength - this.startImage.getHeight() - this.endImage.getHeight(); tileOffset += this.trackImage.getHeight()) {
                     graphics.drawImage(this.trackImage, this.drawX, this.drawY + tileOffset, 17);
                  }
               }
            } else {
               this.drawX = this.x + this.offsetX + this.thumbOffset;
               this.drawY = this.y + this.offsetY;
               if(this.sizeMode == 0) {
                  // Anchors 6 (VCENTER|LEFT) and 10 (VCENTER|RIGHT) mirror the vertical case with
                  // offsetY as the centre line.
                  graphics.drawImage(this.trackImage, this.drawX, this.drawY, 6);
               } else {
                  graphics.drawImage(this.startImage, this.drawX, this.drawY, 6);
                  graphics.drawImage(this.endImage, this.drawX + this.thumbLength, this.drawY, 10);
                  this.drawX += this.startImage.getWidth();
                  graphics.setClip(this.drawX, this.drawY - this.trackImage.getHeight() / 2, this.thumbLength - this.startImage.getWidth() - this.endImage.getWidth(), this.trackImage.getHeight());

                  for(int tileOffset = 0; tileOffset < this.thumbLength - this.startImage.getWidth() - this.endImage.getWidth(); tileOffset += this.trackImage.getWidth()) {
                     graphics.drawImage(this.trackImage, this.drawX + tileOffset, this.drawY, 6);
                  }
               }
            }
         }

      }
   }

   protected final byte handlePointer(byte event, int pointerX, int pointerY) {
      byte result;
      // Results 1 and 3 from the base widget pass straight through. Without a parent or
      // trackImage, or with nothing to scroll, the event is reported as 1 with no scrolling.
      if((result = super.handlePointer(event, pointerX, pointerY)) != 1 && result != 3) {
         if(this.parent != null && this.trackImage != null) {
            if(0 == this.contentExtent) {
               return 1;
            } else {
               // 25: pointer pressed, 26: pointer dragged
               if(event == 25 || event == 26) {
                  ScrollCallbacks scrollable = (ScrollCallbacks)this.parent;
                  if(event == 25) {
                     if(this.orientation == 0) {
                        // A press outside the bar's length along its axis is ignored; drags are
                        // instead clamped to the bar, so dragging past an end keeps scrolling
                        // toward it.
                        if(pointerY < this.y + this.offsetY || pointerY > this.y + this.offsetY + this.length) {
                           return 1;
                        }
                     } else if(pointerX < this.x + this.offsetX || pointerX > this.x + this.offsetX + this.length) {
                        return 1;
                     }
                  } else if(this.orientation == 0) {
                     pointerY = Math.max(pointerY, this.y + this.offsetY);
                     pointerY = Math.min(pointerY, this.y + this.offsetY + this.length);
                  } else {
                     pointerX = Math.max(pointerX, this.x + this.offsetX);
                     pointerX = Math.min(pointerX, this.x + this.offsetX + this.length);
                  }

                  // distance of the pointer from the thumb (press) or from the grab point (drag)
                  int delta = 0;
                  if(this.orientation == 0) {
                     // The thumb position is recomputed from the parent here rather than taken
                     // from the last paint.
                     this.drawY = this.y + this.offsetY + this.computeThumbOffset();
                     if(event == 25) {
                        // A press before the thumb gives a negative delta and a press past it a
                        // positive one; a press on the thumb only records the grab point and
                        // leaves delta at 0.
                        if(pointerY < this.drawY) {
                           delta = pointerY - this.drawY;
                           this.dragAnchor = 0;
                        } else if(pointerY > this.drawY + this.thumbLength) {
                           delta = pointerY - this.drawY - this.thumbLength;
                           this.dragAnchor = this.thumbLength;
                        } else {
                           this.dragAnchor = pointerY - this.drawY;
                        }
                     } else {
                        delta = pointerY - (this.drawY + this.dragAnchor);
                     }
                  } else {
                     this.drawX = this.x + this.offsetX + this.computeThumbOffset();
                     if(event == 25) {
                        if(pointerX < this.drawX) {
                           delta = pointerX - this.drawX;
                           this.thumbStart = 0;
                        } else if(pointerX > this.drawX + this.thumbLength) {
                           delta = pointerX - this.drawX - this.thumbLength;
                           this.thumbStart = this.thumbLength;
                        } else {
                           this.thumbStart = pointerX - this.drawX;
                        }
                     } else {
                        delta = pointerX - (this.drawX + this.thumbStart);
                     }
                  }

                  // A press on the thumb itself, or a drag that keeps the grab point under the
                  // pointer, changes nothing.
                  if(delta == 0) {
                     return 1;
                  }

                  int viewportSize = scrollable.getViewportExtent(this.orientation);
                  // The threshold equals the thumb length in sizeMode 1: with scrollRange 60,
                  // viewport 200 and content range 300 it is 60*200/300 = 40. Any move at least
                  // that large pages instead of scrolling by pixels.
                  int pageThreshold = this.scrollRange * viewportSize / this.contentExtent;
                  if(Math.abs(delta) >= pageThreshold) {
                     if(delta < 0) {
                        scrollable.pageUp(this.orientation);
                     } else {
                        scrollable.pageDown(this.orientation);
                     }
                  } else {
                     // Converts thumb pixels to content units with the opposite sign. With content
                     // range 300 and scrollRange 60, a delta of 10 gives -50.
                     int scrollAmount = -this.contentExtent * delta / this.scrollRange;
                     scrollable.onScroll(this.orientation, scrollAmount);
                  }
               } else {
                  // Any other pointer event clears both grab points, so the next drag needs a
                  // fresh press.
                  this.thumbStart = 0;
                  this.dragAnchor = 0;
               }

               return 2;
            }
         } else {
            return 1;
         }
      } else {
         return result;
      }
   }
}
