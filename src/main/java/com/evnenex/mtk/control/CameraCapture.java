/*
 * Lets the user take a camera snapshot from inside the game screen. Certain key or pointer events
 * call openCamera, which builds an LCDUI Form with a live viewfinder from a Player and switches
 * the display to it. When the capture command arrives, commandAction takes a snapshot through the
 * VideoControl. It keeps the encoded bytes as the widget's data and a decoded, optionally scaled
 * Image for paintContent, then fires onCameraFinish or onCameraFailed. The player, form and
 * commands are shared by openCamera, commandAction and releasePlayer, so openCamera must run
 * before a capture can be handled.
 */
package com.evnenex.mtk.control;

import com.evnenex.MainMIDlet;
import com.evnenex.commons.GameSettings;
import com.evnenex.mtk.Widget;
import com.evnenex.protocol.TypedBytes;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture extends Widget implements CommandListener {
   public String title = null;
   /**
    * Size of the on-screen snapshot image; scaling happens only when both values are positive, and
    * the stored bytes stay at the camera's own size either way.
    */
   public int snapshotWidth;
   public int snapshotHeight;
   private Form form = null;
   private Command captureCommand;
   private Command cancelCommand;
   private VideoControl videoControl = null;
   private Player player = null;
   private Image snapshotImage = null;
   /**
    * Filled from the video.snapshot.encodings system property, which is null when the platform
    * does not define it; commandAction then requests the default encoding.
    */
   private String encodings = "";

   public CameraCapture(String id) {
      super(id);
      this.encodings = System.getProperty("video.snapshot.encodings");
   }

   /**
    * When the widget has children and one is focused, the data comes from that child; otherwise
    * raw snapshot bytes are wrapped as a TypedBytes of type 1, and anything else, including no
    * snapshot yet, gives null.
    */
   public final Object getData() {
      return this.children != null && this.children.size() > 0 && this.focusedChild != null?this.focusedChild.getData():(this.data != null && this.data instanceof byte[]?new TypedBytes(1, (byte[])this.data):null);
   }

   public final void paintContent(Graphics graphics) {
      // Nothing is drawn until a capture succeeds; the image is pinned to the frame's top-left
      // corner and clipped to the frame.
      if(this.snapshotImage != null) {
         graphics.setClip(this.frameRect[0], this.frameRect[1], this.frameRect[2], this.frameRect[3]);
         graphics.drawImage(this.snapshotImage, this.frameRect[0], this.frameRect[1], Graphics.TOP | Graphics.LEFT);
      }

   }

   protected final byte handleKey(byte event, int keyCode) {
      byte result;
      // Results 1 and 3 from the base widget are passed straight back; otherwise event 23 with key
      // code 16 or 131072 opens the camera and reports 1, and every other input reports 2.
      if((result = super.handleKey(event, keyCode)) != 1 && result != 3) {
         if(event == 23 && (keyCode == 16 || keyCode == 131072)) {
            this.openCamera();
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
      // Same pattern as handleKey, with event 27 inside the widget's bounds opening the camera.
      if((result = super.handlePointer(event, pointerX, pointerY)) != 1 && result != 3) {
         if(event == 27 && this.contains(pointerX, pointerY)) {
            this.openCamera();
            return 1;
         } else {
            return 2;
         }
      } else {
         return result;
      }
   }

   public final void openCamera() {
      this.form = new Form(this.title);
      // Command types 4 and 2 are the MIDP OK and BACK types; both commands are created fresh on
      // each call because releasePlayer drops them.
      this.captureCommand = new Command(this.okLabel, 4, GameSettings.speedLow);
      this.cancelCommand = new Command(this.cancelLabel, 2, GameSettings.speedHigh);

      try {
         // prefer the image capture locator, fall back to video
         try {
            this.player = Manager.createPlayer("capture://image");
         } catch (Exception imageError) {
            // A failed createPlayer assigns nothing, so this only clears a player left over from
            // an earlier call.
            if(this.player != null) {
               this.player.deallocate();
               this.player.close();
               this.player = null;
            }

            try {
               this.player = Manager.createPlayer("capture://video");
            } catch (Exception videoError) {
               videoError.printStackTrace();
               if(this.player != null) {
                  this.player.deallocate();
                  this.player.close();
                  this.player = null;
               }
            }
         }

         // If both locators failed, player is still null here; the resulting exception goes to the
         // outer catch, which releases state and fires onCameraFailed.
         this.player.realize();
         this.videoControl = (VideoControl)this.player.getControl("VideoControl");
         this.player.prefetch();
         if(this.videoControl != null) {
            // initDisplayMode with mode 0 (USE_GUI_PRIMITIVE) and a null container returns an Item
            // that shows the viewfinder inside the form.
            this.form.append((Item)this.videoControl.initDisplayMode(0, null));
         }

         this.videoControl.setDisplayFullScreen(true);
         System.out.println("disp width=" + this.videoControl.getDisplayWidth() + ",disp height=" + this.videoControl.getDisplayHeight());
         this.player.start();
         this.fireEvent("onCameraStart");
      } catch (Exception e) {
         e.printStackTrace();
         this.releasePlayer();
         this.fireEvent("onCameraFailed");
         return;
      }

      // Commands and the listener are attached only after the player has started; on any failure
      // the method has already returned and the display is left unchanged.
      this.form.addCommand(this.captureCommand);
      this.form.addCommand(this.cancelCommand);
      this.form.setCommandListener(this);
      MainMIDlet.getDisplay().setCurrent(this.form);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.captureCommand) {
         try {
            byte[] data = null;
            // JPEG is requested only when the platform lists it; otherwise the default encoding is
            // used. A failed snapshot leaves data null, so nothing is stored and onCameraFailed is
            // fired; the form still closes.
            if(this.encodings != null && (this.encodings.indexOf("jpeg") > -1 || this.encodings.indexOf("jpg") > -1)) {
               try {
                  data = this.videoControl.getSnapshot("encoding=jpeg");
               } catch (Exception e) {
                  ;
               }
            } else {
               try {
                  data = this.videoControl.getSnapshot(null);
               } catch (Exception e) {
                  ;
               }
            }

            if(data != null) {
               // Decoding or scaling that throws is swallowed by the outer catch, so no event
               // fires and data keeps its previous value.
               this.snapshotImage = Image.createImage(data, 0, data.length);
               if(this.snapshotWidth > 0 && this.snapshotHeight > 0) {
                  this.snapshotImage = scaleImage(this.snapshotImage, this.snapshotWidth, this.snapshotHeight);
               }

               // data keeps the raw encoded bytes, unscaled, for getData and getSnapshotData.
               this.data = data;
               this.fireEvent("onCameraFinish");
            } else {
               this.fireEvent("onCameraFailed");
            }
         } catch (Exception e) {
            ;
         }
      }

      // Every command, cancel included, ends here, so the player is released and the game screen
      // is shown again.
      this.releasePlayer();
      MainMIDlet.gameScreen.getMidlet().showGameScreen(false);
   }

   public final byte[] getSnapshotData() {
      return (byte[])this.data;
   }

   /**
    * deallocate runs before close; form and commands are cleared so the next openCamera starts
    * from scratch.
    */
   private void releasePlayer() {
      if(this.player != null) {
         try {
            this.player.deallocate();
            this.player.close();
            this.player = null;
         } catch (Exception e) {
            ;
         }
      }

      this.form = null;
      this.captureCommand = null;
      this.cancelCommand = null;
   }

   /**
    * After reset, getData returns null and paintContent draws nothing until the next capture.
    */
   public final void reset() {
      this.releasePlayer();
      this.snapshotImage = null;
      this.data = null;
   }

   public final void onDestroy() {
      super.onDestroy();
      this.releasePlayer();
   }

   // nearest-neighbour scaling in 16.16 fixed point: first the columns, then the rows
   private static Image scaleImage(Image source, int targetWidth, int targetHeight) {
      int sourceWidth = source.getWidth();
      int sourceHeight = source.getHeight();
      Image scaled = Image.createImage(targetWidth, sourceHeight);
      Graphics graphics = scaled.getGraphics();
      // Example for sourceWidth 100 and targetWidth 50: step is 2.0 (131072) and position starts
      // at 1.0, so target column 0 takes source column 1, and column 1 takes source column 3. The
      // shift by 16 keeps the int in range only for widths below 32768.
      int step = (sourceWidth << 16) / targetWidth;
      int position = step / 2;

      int index;
      for(index = 0; index < targetWidth; ++index) {
         graphics.setClip(index, 0, 1, sourceHeight);
         // The whole source is drawn shifted left so that only the wanted source column falls
         // inside the 1-pixel clip.
         graphics.drawImage(source, index - (position >> 16), 0, Graphics.TOP | Graphics.LEFT);
         position += step;
      }

      // The column-scaled image, already targetWidth wide, becomes the source for the row pass,
      // which works the same way along y.
      source = scaled;
      scaled = Image.createImage(targetWidth, targetHeight);
      graphics = scaled.getGraphics();
      step = (sourceHeight << 16) / targetHeight;
      position = step / 2;

      for(index = 0; index < targetHeight; ++index) {
         graphics.setClip(0, index, targetWidth, 1);
         graphics.drawImage(source, 0, index - (position >> 16), Graphics.TOP | Graphics.LEFT);
         position += step;
      }

      return scaled;
   }
}
