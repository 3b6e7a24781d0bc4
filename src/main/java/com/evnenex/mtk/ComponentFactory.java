/*
 * Turns protocol data into UI widgets and drawable frames. createComponent maps a numeric type
 * code to a new widget subclass. applyAttributes copies a source widget's pending attribute list
 * and scripts onto a target: it writes the fields every widget has, then the fields that only the
 * target's concrete class has. The three graph builders make SpriteFrame objects from a
 * ProtocolValue: a shape or text frame, an image frame, or a frame that links to a frame already
 * resolved. Each builder reads optional pipe-separated settings from the value's sourceName, ends
 * with buildFrameMap unless it returned null early, and logs and swallows any exception it meets.
 */
package com.evnenex.mtk;

import com.evnenex.GameScreen;
import com.evnenex.commons.GameSettings;
import com.evnenex.commons.SpriteFrame;
import com.evnenex.mtk.control.CameraCapture;
import com.evnenex.mtk.control.CarouselMenu;
import com.evnenex.mtk.control.IconControl;
import com.evnenex.mtk.control.ImageControl;
import com.evnenex.mtk.control.LayoutControl;
import com.evnenex.mtk.control.ListControl;
import com.evnenex.mtk.control.PagedListPanel;
import com.evnenex.mtk.control.ScrollBar;
import com.evnenex.mtk.control.ScrollLayout;
import com.evnenex.mtk.control.ScrollableLabel;
import com.evnenex.mtk.control.SoundControl;
import com.evnenex.mtk.control.SpriteAnimation;
import com.evnenex.mtk.control.StepProgressBar;
import com.evnenex.mtk.control.TextInput;
import com.evnenex.mtk.control.TimerControl;
import com.evnenex.mtk.control.ToggleText;
import com.evnenex.mtk.control.chat.ChatPanel;
import com.evnenex.protocol.ProtocolValue;
import com.evnenex.protocol.ScriptEvent;
import com.evnenex.protocol.TypedBytes;
import com.evnenex.util.CommonUtil;
import com.evnenex.util.Logger;

import java.util.Enumeration;

import javax.microedition.lcdui.Font;

/**
 * Holds only static members, and the logger below is its one piece of shared state.
 */
public final class ComponentFactory
{
  /**
   * Used only for the debug messages written in the catch blocks of the three graph builders.
   */
  private static Logger logger = Logger.forTag("ComponentFactory");

  /**
   * Returns a new widget of the subclass chosen by type, built from name alone. The cases are not
   * in numeric order, which has no effect because each one returns at once. Codes without a case,
   * such as 5, 31 or any negative number, reach the final return and give a plain Widget, the same
   * result as code 0, so an unknown code never fails here.
   */
  public static Widget createComponent(String name, int type)
  {
    switch (type) {
    case 0:
      return new Widget(name);
    case 17:
      return new ChatPanel(name);
    case 23:
      return new CarouselMenu(name);
    case 8:
      return new ListControl(name);
    case 1:
      return new TextInput(name);
    case 11:
      return new SpriteAnimation(name);
    case 4:
      return new LayoutControl(name);
    case 2:
      return new ToggleText(name);
    case 3:
      return new ScrollableLabel(name);
    case 24:
      return new TimerControl(name);
    case 29:
      return new CameraCapture(name);
    case 28:
      return new SoundControl(name);
    case 27:
      return new ImageControl(name);
    case 25:
      return new StepProgressBar(name);
    case 26:
      return new PagedListPanel(name);
    case 22:
      return new ScrollLayout(name);
    case 21:
      return new ScrollBar(name);
    case 30:
      return new IconControl(name);
    }
    // Reached for every type code that has no case above.
    return new Widget(name);
  }

  /**
   * Copies the pending attributes and scripts held by source onto target. Attribute 4
   * is read first because it selects the mode that every later step checks. The attribute list is
   * emptied at the end, so a second call with the same source applies nothing. The scripts table
   * is left as it is.
   */
  public static void applyAttributes(Widget target, Widget source)
  {
    // If source has no attributes, the mode stays 0. Non-empty scripts are then never added
    // below; only empty ones are cleared.
    int mode = 0;
    // A null attribute list skips this whole block, the clearing of the list at its end included.
    if (source.attributes != null)
    {
      // Modes 0 and 3 set values directly; other modes update the live widget through the engine
      mode = CommonUtil.toInt(source.getAttrValue((short)4), 0);

      // Attribute 21 is read before the positions because the coordinate maths below depends on
      // relativePos. When 21 is absent, the target keeps its current flag.
      ProtocolValue relativeAttr = source.findAttr((short)21);
      if (relativeAttr != null) {
        target.relativePos = CommonUtil.toBoolean(source.getAttrValue((short)21), false);
      }

      // Both coordinate ids are read here, before the main loop, so that x and y can be applied
      // together and the engine can move the widget with a single call.
      ProtocolValue xAttr = source.findAttr((short)22);
      ProtocolValue yAttr = source.findAttr((short)23);
      if ((xAttr != null) || (yAttr != null)) {
        // A coordinate that was not sent resolves to 0. In direct mode that 0 is written, so
        // sending only y=40 leaves the target at x 0, y 40.
        int newX = xAttr == null ? 0 : 
          CommonUtil.toInt(xAttr.resolveFully(), 0);
        int newY = yAttr == null ? 0 : 
          CommonUtil.toInt(yAttr.resolveFully(), 0);

        if ((mode == 0) || (mode == 3)) {
          if (!target.relativePos) {
            target.x = newX;
            target.y = newY;
          }
          else {
            target.x = newX;
            target.y = newY;
          }
        } else {
          // The deltas start at 0, so an axis that was not sent does not move. Example: target.x
          // is 50, the new x is 80 and no y is sent, which gives dx 30 and dy 0.
          int dx = 0;
          int dy = 0;
          if (xAttr != null)
          {
            // With relativePos set, the current position comes from relativeX() rather than the
            // raw field, so the delta is measured in the same frame as the new value.
            if (!target.relativePos)
              dx = newX - target.x;
            else
              dx = newX - target.relativeX();
          }
          if (yAttr != null)
          {
            if (!target.relativePos)
              dy = newY - target.y;
            else
              dy = newY - target.relativeY();
          }
          // moveBy is called even when both deltas are 0, for example when the sent values equal
          // the current ones.
          GameScreen.getEngine().moveBy(target, dx, dy);
        }
      }
      // The entries are visited in list order. Ids 4 and 21 to 23 have no case in the switch
      // below, so they are not applied a second time here, but they still reach the class-specific
      // checks further down.
      for (int k = 0; k < source.attributes.size(); k++) {
        ProtocolValue protocolValue = (ProtocolValue)source.attributes
          .elementAt(k);
        // Each entry's attribute id is held in its flags field. The value itself is fetched again
        // by that id through getAttrValue and is not read from the entry object.
        short s = protocolValue.flags;
        Object object = source.getAttrValue(s);

        // Type 50 values are graphics. A SpriteFrame is added to the target, while a null result
        // calls removeIcon with the id. These entries skip the common switch but still reach the
        // class-specific checks below.
        if (protocolValue.valueType == 50)
        {
          // The cast expects a SpriteFrame or null. Any other object throws ClassCastException,
          // which nothing here catches, so the loop stops and the list is never cleared.
          SpriteFrame spriteFrame = (SpriteFrame)object;
          if (spriteFrame == null)
            target.removeIcon(s);
          else
            target.addPart(spriteFrame);
        } else {
          // Handles the ids that every widget class shares. An id with no case here has no effect
          // at this stage.
          switch (s) {
          // Id 2 goes through the setText method, while id 3 assigns the text field without
          // calling it.
          case 2:
            target.setText(CommonUtil.asText(object, null));
            break;
          case 3:
            target.text = CommonUtil.asText(object, null);
            break;
          case 6:
            target.setChecked(CommonUtil.toBoolean(object, false));
            break;
          case 7:
            target.visible = CommonUtil.toBoolean(object, true);
            break;
          // In direct mode ids 7 and 8 both end in the visible field. In engine mode, id 8 goes
          // through UiManager2.setActive, while id 7 still writes the field.
          case 8:
            boolean bool = CommonUtil.toBoolean(object, true);
            if ((mode == 0) || (mode == 3)) {
              target.visible = bool;
            } else {
              GameScreen.getEngine();
              UiManager2.setActive(target, bool);
            }
            break;
          // This reuses the bool declared under case 8. Java allows it because all cases of a
          // switch share one block scope, and the variable is assigned before it is read.
          case 9:
            bool = CommonUtil.toBoolean(object, false);
            if ((mode == 0) || (mode == 3)) {
              // In direct mode, refresh follows the write here and for id 12. The engine path does
              // not call refresh from this method.
              target.enabled = bool;
              target.refresh();
            } else {
              GameScreen.getEngine();
              UiManager2.setEnabled(target, bool);
            }
            break;
          case 12:
            bool = CommonUtil.toBoolean(object, true);
            if ((mode == 0) || (mode == 3)) {
              target.selected = bool;
              target.refresh();
            } else {
              GameScreen.getEngine();
              UiManager2.setSelected(target, bool);
            }
            break;
          // Id 15 sets both pivots to the same value, and a later id 16 can then replace only the
          // vertical one. Example: 15 = 8 followed by 16 = 4 gives a pivot of 8, 4.
          case 15:
            target.pivotX = CommonUtil.toInt(object, 0);
            target.pivotY = CommonUtil.toInt(object, 0);
            break;
          case 16:
            target.pivotY = CommonUtil.toInt(object, 0);
            break;
          case 18:
            target.drawBorder = CommonUtil.toBoolean(object, true);
            break;
          case 11:
            target.clickable = CommonUtil.toBoolean(object, true);
            break;
          case 10:
            target.focusable = CommonUtil.toBoolean(object, false);
            break;
          case 19:
            target.scrollable = CommonUtil.toBoolean(object, 
              false);
            break;
          case 13:
            target.fixed = CommonUtil.toBoolean(object, false);
            break;
          case 14:
            target.transparent = CommonUtil.toBoolean(object, 
              false);
            break;
          case 17:
            target.highlighted = CommonUtil.toBoolean(object, 
              false);
            break;
          case 20:
            target.modal = CommonUtil.toBoolean(object, false);
            break;
          case 24:
            target.clipping = CommonUtil.toBoolean(object, true);
            break;
          case 25:
            target.paddingLeft = CommonUtil.toInt(object, 0);
            break;
          case 26:
            target.paddingTop = CommonUtil.toInt(object, 0);
            break;
          case 27:
            target.paddingRight = CommonUtil.toInt(object, 0);
            break;
          case 28:
            target.paddingBottom = CommonUtil.toInt(object, 0);
            break;
          case 29:
            // The value is narrowed to a byte, and ALIGN_NONE is the default passed to the
            // conversion. The same holds for id 30 below.
            target.hAlign = (byte)CommonUtil.toInt(object, 
              Widget.ALIGN_NONE);
            break;
          case 30:
            target.vAlign = (byte)CommonUtil.toInt(object, 
              Widget.ALIGN_NONE);
            break;
          case 35:
            // The per-side margins use ids 35 for left, 32 for top, 33 for right and 34 for
            // bottom.
            target.marginLeft = CommonUtil.toInt(object, 0);
            break;
          case 32:
            target.marginTop = CommonUtil.toInt(object, 0);
            break;
          case 33:
            target.marginRight = CommonUtil.toInt(object, 0);
            break;
          case 34:
            target.marginBottom = CommonUtil.toInt(object, 0);
            break;
          case 31:
            // Id 31 sets all four margins to one value. A per-side id later in the list then
            // overrides that one side. Example: 31 = 4 followed by 35 = 10 gives left 10 and 4 on
            // the other sides.
            target.marginRight = (target.marginLeft = 
              target.marginBottom = target.marginTop = 
              CommonUtil.toInt(object, 0));
            break;
          case 36:
            target.outlined = CommonUtil.toBoolean(object, 
              false);
            break;
          case 37:
            target.spacingX = CommonUtil.toInt(object, 0);
            break;
          case 38:
            target.spacingY = CommonUtil.toInt(object, 0);
            break;
          case 39:
            target.relativeToParent = CommonUtil.toBoolean(object, 
              false);
            break;
          case 40:
            target.relativeSize = CommonUtil.toBoolean(object, false);
            break;
          case 41:
            // posX is stored as an absolute value, with parentX() added when relativeToParent is
            // set. Example: parentX() is 100 and the value is 20, so 120 is stored.
            // relativeToParent is read at this moment, so id 39 must come earlier in the list to
            // affect ids 41 and 42.
            target.posX = ((target.relativeToParent ? target.parentX() : 0) + 
              CommonUtil.toInt(object, 0));
            break;
          case 42:
            target.posY = ((target.relativeToParent ? target.parentY() : 0) + 
              CommonUtil.toInt(object, 0));
            break;
          case 43:
            target.minWidth = CommonUtil.toInt(object, 0);
            break;
          case 44:
            target.minHeight = CommonUtil.toInt(object, 0);
            break;
          case 45:
            target.maxWidth = CommonUtil.toInt(object, -1);
            break;
          case 46:
            target.maxHeight = CommonUtil.toInt(object, -1);
            break;
          case 47:
            // The value is narrowed to a short, so numbers outside the short range wrap around.
            target.layerNum = (short)CommonUtil.toInt(object, 1);
            break;
          case 48:
            target.cached = CommonUtil.toBoolean(object, false);
            break;
          case 50:
            // Ids 13 and 49 both write the fixed field, so whichever comes later in the list
            // decides.
            target.locked = CommonUtil.toBoolean(object, false);
            break;
          case 49:
            target.fixed = CommonUtil.toBoolean(object, false);
            break;
          case 51:
            target.extraInts = CommonUtil.asIntArray(object);
            break;
          }
        }

        // Once the common handling is done, the same id may also be applied by the chain for the
        // target's class. The instanceof tests run in this order and only the first branch that
        // matches runs. One id can mean different things per class: for example, 1003 sets
        // verticalGap here, gap on a ListControl, the line offset on a ScrollableLabel and pageGap
        // on a PagedListPanel.
        if ((target instanceof LayoutControl)) {
          LayoutControl layout = (LayoutControl)target;
          if (s == 1001) {
            // Id 1001 defaults to 3 here, as it does for ScrollLayout.layoutMode further down.
            layout.mode = (byte)CommonUtil.toInt(object, 3);
          }
          else if (s == 1002) {
            layout.fixedSize = CommonUtil.toBoolean(object, 
              false);
          }
          else if (s == 1003) {
            layout.verticalGap = CommonUtil.toInt(object, 0);
          }
          else if (s == 1004) {
            layout.horizontalGap = CommonUtil.toInt(object, 0);
          }
          else if (s == 1005) {
            layout.columns = CommonUtil.toInt(object, 1);
          }
          else if (s == 1006)
            layout.rows = CommonUtil.toInt(object, 1);
        }
        else if ((target instanceof ListControl)) {
          // Colours 1102 and 1103 fall back to -1 when the conversion uses its default.
          ListControl list = (ListControl)target;
          if (s == 1003) {
            list.gap = CommonUtil.toInt(object, 0);
          } else if (s == 1002) {
            list.fixedSize = CommonUtil.toBoolean(object, 
              false);
          } else if (s == 1101) {
            list.scrollToFocus = CommonUtil.toBoolean(object, 
              false);
          } else if (s == 1102) {
            list.activeColor = CommonUtil.toInt(object, -1);
          } else if (s == 1103)
            list.inactiveColor = CommonUtil.toInt(object, -1);
        }
        else if ((target instanceof ScrollableLabel)) {
          // Id 1205 goes through setText and id 1003 through setLineOffset, while every other id
          // in this chain is a plain field write. Id 1225 is converted with asImage.
          ScrollableLabel label = (ScrollableLabel)target;
          // Id 1201 passes through toFontSize on every text type.
          // The colour ids 1210 to 1217 write fixed indexes 0 to 3, so
          // fillColors and outlineColors must hold at least four entries.
          if (s == 1201)
            label.fontSize = toFontSize(CommonUtil.toInt(object, 
              0));
          else if (s == 1202)
            label.fontStyle = CommonUtil.toInt(object, 0);
          else if (s == 1203)
            label.lineHeight = CommonUtil.toInt(object, -1);
          else if (s == 1003)
            label.setLineOffset(CommonUtil.toInt(object, -1));
          else if (s == 1204)
            label.firstLineIndent = CommonUtil.toInt(object, 0);
          else if (s == 1205)
            label.setText(CommonUtil.asText(object, null));
          else if (s == 1206)
            label.wrap = CommonUtil.toBoolean(object, true);
          else if (s == 1207)
            label.align = (byte)CommonUtil.toInt(object, 0);
          else if (s == 1208)
            label.scrollMode = (byte)CommonUtil.toInt(object, 
              1);
          else if (s == 1209)
            label.fillDefaultColors = CommonUtil.toBoolean(object, 
              true);
          else if (s == 1210)
            label.fillColors[0] = CommonUtil.toInt(object, 0);
          else if (s == 1211)
            label.fillColors[1] = CommonUtil.toInt(object, -1);
          else if (s == 1212)
            label.fillColors[2] = CommonUtil.toInt(object, -1);
          else if (s == 1213)
            label.fillColors[3] = CommonUtil.toInt(object, -1);
          else if (s == 1214)
            label.outlineColors[0] = CommonUtil.toInt(object, -1);
          else if (s == 1215)
            label.outlineColors[1] = CommonUtil.toInt(object, -1);
          else if (s == 1216)
            label.outlineColors[2] = CommonUtil.toInt(object, -1);
          else if (s == 1217)
            label.outlineColors[3] = CommonUtil.toInt(object, -1);
          else if (s == 1218)
            label.autoScroll = CommonUtil.toBoolean(object, 
              false);
          else if (s == 1219)
            label.scrollStep = CommonUtil.toInt(object, 1);
          else if (s == 1220)
            label.scrollDelay = CommonUtil.toInt(object, 0);
          else if (s == 1221)
            label.autoScrollMode = (byte)CommonUtil.toInt(object, 
              1);
          else if (s == 1501)
            label.inputConstraints = CommonUtil.toInt(object, 0);
          else if (s == 1503)
            label.title = CommonUtil.asText(object, null);
          else if (s == 1504)
            label.maxChars = CommonUtil.toInt(object, 2000);
          else if (s == 1505)
            label.maxLines = CommonUtil.toInt(object, 2);
          else if (s == 1506)
            label.okLabel = CommonUtil.asText(object, null);
          else if (s == 1507)
            label.cancelLabel = CommonUtil.asText(object, null);
          else if (s == 1222)
            label.wrapScroll = CommonUtil.toBoolean(object, 
              false);
          else if (s == 1223)
            label.scrollEnabled = CommonUtil.toBoolean(object, 
              true);
          else if (s == 1224)
            label.editable = CommonUtil.toBoolean(object, 
              false);
          else if (s == 1225)
            label.icon = CommonUtil.asImage(object);
          else if (s == 1226)
            label.iconGap = CommonUtil.toInt(object, 2);
          else if (s == 1227)
            label.pageStep = CommonUtil.toInt(object, -1);
        }
        else if ((target instanceof ToggleText)) {
          // Unlike ScrollableLabel and TextInput, which call setText for id 1205, this chain
          // assigns the text field directly.
          ToggleText toggle = (ToggleText)target;
          if (s == 1201)
            toggle.fontSize = toFontSize(CommonUtil.toInt(object, 
              0));
          else if (s == 1202)
            toggle.fontStyle = CommonUtil.toInt(object, 0);
          else if (s == 1205)
            toggle.text = CommonUtil.asText(object, null);
          // A second, separate chain starts here rather than continuing the one above. None of its
          // ids are 1201, 1202 or 1205, so each id still sets at most one field.
          if (s == 1301)
            toggle.toggleState = (byte)CommonUtil.toInt(object, 0);
          else if (s == 1209)
            toggle.autoColor = CommonUtil.toBoolean(object, true);
          else if (s == 1210)
            toggle.textColors[0] = CommonUtil.toInt(object, 0);
          else if (s == 1211)
            toggle.textColors[1] = CommonUtil.toInt(object, -1);
          else if (s == 1212)
            toggle.textColors[2] = CommonUtil.toInt(object, -1);
          else if (s == 1213)
            toggle.textColors[3] = CommonUtil.toInt(object, -1);
          else if (s == 1214)
            toggle.shadowColors[0] = CommonUtil.toInt(object, -1);
          else if (s == 1215)
            toggle.shadowColors[1] = CommonUtil.toInt(object, -1);
          else if (s == 1216)
            toggle.shadowColors[2] = CommonUtil.toInt(object, -1);
          else if (s == 1217)
            toggle.shadowColors[3] = CommonUtil.toInt(object, -1);
          else if (s == 1303)
            toggle.hAlign = (byte)CommonUtil.toInt(object, 
              Widget.ALIGN_HCENTER);
          else if (s == 1302)
            toggle.vAlign = (byte)CommonUtil.toInt(object, 
              Widget.ALIGN_VCENTER);
          else if (s == 1304)
            toggle.xOffset = CommonUtil.toInt(object, 0);
          else if (s == 1305)
            toggle.yOffset = CommonUtil.toInt(object, 0);
        }
        else if ((target instanceof ScrollBar)) {
          // Ids 1405, 1408 and 1409 are converted with asImage. Ids 1401 to 1410 are handled only
          // in this branch.
          ScrollBar scrollBar = (ScrollBar)target;
          if (s == 1405)
            scrollBar.trackImage = CommonUtil.asImage(object);
          else if (s == 1401)
            scrollBar.orientation = (byte)CommonUtil.toInt(object, 0);
          else if (s == 1402)
            scrollBar.offsetX = CommonUtil.toInt(object, 0);
          else if (s == 1403)
            scrollBar.offsetY = CommonUtil.toInt(object, 0);
          else if (s == 1404)
            scrollBar.length = CommonUtil.toInt(object, 0);
          else if (s == 1406)
            scrollBar.autoHide = CommonUtil.toBoolean(object, false);
          else if (s == 1407)
            scrollBar.sizeMode = (byte)CommonUtil.toInt(object, 0);
          else if (s == 1408)
            scrollBar.startImage = CommonUtil.asImage(object);
          else if (s == 1409)
            scrollBar.endImage = CommonUtil.asImage(object);
          else if (s == 1410)
            scrollBar.minThumbSize = CommonUtil.toInt(object, 0);
        }
        else if ((target instanceof TextInput)) {
          // TextInput reuses the shared ids 1201 to 1213 and 1302 to 1305 under its own field
          // names. Here all four colour ids default to 0, while ScrollableLabel and ToggleText
          // default ids 1211 to 1213 to -1. Id 1502 sets title and 1503 sets label, whereas on a
          // ScrollableLabel id 1503 sets title.
          TextInput localTextInput = (TextInput)target;
          if (s == 1201)
            localTextInput.fontSize = toFontSize(CommonUtil.toInt(object, 0));
          else if (s == 1202)
            localTextInput.fontStyle = CommonUtil.toInt(object, 0);
          else if (s == 1205)
            localTextInput.setText(CommonUtil.asText(object, null));
          else if (s == 1210)
            localTextInput.colors[0] = CommonUtil.toInt(object, 0);
          else if (s == 1211)
            localTextInput.colors[1] = CommonUtil.toInt(object, 0);
          else if (s == 1212)
            localTextInput.colors[2] = CommonUtil.toInt(object, 0);
          else if (s == 1213)
            localTextInput.colors[3] = CommonUtil.toInt(object, 0);
          else if (s == 1303)
            localTextInput.horizontalAlign = (byte)CommonUtil.toInt(object, 
              Widget.ALIGN_LEFT);
          else if (s == 1302)
            localTextInput.verticalAlign = (byte)CommonUtil.toInt(object, 
              Widget.ALIGN_VCENTER);
          else if (s == 1304)
            localTextInput.textInsetX = CommonUtil.toInt(object, 0);
          else if (s == 1305)
            localTextInput.textInsetY = CommonUtil.toInt(object, 0);
          else if (s == 1501)
            localTextInput.inputMode = CommonUtil.toInt(object, 0);
          else if (s == 1502)
            localTextInput.title = CommonUtil.asText(object, null);
          else if (s == 1503)
            localTextInput.label = CommonUtil.asText(object, null);
          else if (s == 1504)
            localTextInput.maxLength = CommonUtil.toInt(object, 70);
          else if (s == 1505)
            localTextInput.buttonMode = CommonUtil.toInt(object, 2);
          else if (s == 1506)
            localTextInput.okLabel = CommonUtil.asText(object, null);
          else if (s == 1507)
            localTextInput.cancelLabel = CommonUtil.asText(object, null);
          else if (s == 1508)
            localTextInput.blinkPeriod = CommonUtil.toInt(object, 20);
          else if (s == 1509)
            localTextInput.blinkOn = CommonUtil.toInt(object, 12);
          else if (s == 1510)
            localTextInput.cursorColor = CommonUtil.toInt(object, 0);
          else if (s == 1511)
            localTextInput.cursorShadowColor = CommonUtil.toInt(object, 0);
          else if (s == 1512)
            localTextInput.cursorGap = CommonUtil.toInt(object, 2);
          else if (s == 1513)
            localTextInput.isPassword = CommonUtil.toBoolean(object, false);
          else if (s == 1905) {
            // Id 1905 is also ChatPanel's face image id. On a TextInput it goes through
            // setEmoticonSheet, not a field write.
            localTextInput.setEmoticonSheet(CommonUtil.asImage(object));
          }
          else if (s == 1514)
            localTextInput.hasEmoticons = CommonUtil.toBoolean(object, 
              false);
          else if (s == 1515)
            localTextInput.emoticonCommandLabel = CommonUtil.asText(object, null);
          else if (s == 1516)
            localTextInput.insertEmoticonTitle = CommonUtil.asText(object, null);
          else if (s == 1517)
            localTextInput.insertEmoticonLabel = CommonUtil.asText(object, null);
          else if (s == 1518)
            localTextInput.emoticonWidth = CommonUtil.toInt(object, 0);
          else if (s == 1519)
            localTextInput.emoticonHeight = CommonUtil.toInt(object, 0);
          else if (s == 1520)
            localTextInput.emoticonAltTexts = CommonUtil.asStringArray(object);
        }
        else if ((target instanceof ScrollLayout)) {
          // Id 1604 goes through setOffset, while the rest are plain field writes. Id 1605 sets
          // speed here, but on a CarouselMenu it sets scrollStep.
          ScrollLayout localScrollLayout = (ScrollLayout)target;
          if (s == 1001)
            localScrollLayout.layoutMode = (byte)CommonUtil.toInt(object, 
              3);
          else if (s == 1002)
            localScrollLayout.tight = CommonUtil.toBoolean(object, false);
          else if (s == 1601)
            localScrollLayout.gap = CommonUtil.toInt(object, 0);
          else if (s == 1603)
            localScrollLayout.direction = (byte)CommonUtil.toInt(object, 
              0);
          else if (s == 1604)
            localScrollLayout.setOffset(CommonUtil.toInt(object, 0));
          else if (s == 1605)
            localScrollLayout.speed = CommonUtil.toInt(object, 1);
          else if (s == 1606)
            localScrollLayout.stepLimit = CommonUtil.toInt(object, -1);
          else if (s == 1607)
            localScrollLayout.pauseMillis = CommonUtil.toInt(object, 0);
          else if (s == 1608)
            localScrollLayout.frameDivisor = CommonUtil.toInt(object, 
              1);
        }
        else if ((target instanceof SpriteAnimation)) {
          // Frame positions, offsets and sizes arrive as int arrays through setter methods.
          // Sequences arrive as text through setSequences, and id 1708 passes one index to
          // setSequence. Id 1710 sets repeatCount here, while on a SoundControl it sets loopCount.
          SpriteAnimation localSpriteAnimation = (SpriteAnimation)target;
          if (s == 1702)
            localSpriteAnimation.image = CommonUtil.asImage(object);
          else if (s == 1703)
            localSpriteAnimation.drawMode = (byte)CommonUtil.toInt(object, 
              0);
          else if (s == 1704)
            localSpriteAnimation.setFramePositions(CommonUtil.asIntArray(object));
          else if (s == 1705)
            localSpriteAnimation.setFrameOffsets(CommonUtil.asIntArray(object));
          else if (s == 1706)
            localSpriteAnimation.setFrameSizes(CommonUtil.asIntArray(object));
          else if (s == 1707)
            localSpriteAnimation.setSequences(CommonUtil.asText(object, null));
          else if (s == 1708)
            localSpriteAnimation.setSequence(CommonUtil.toInt(object, -1));
          else if (s == 1709)
            localSpriteAnimation.frameDelay = CommonUtil.toInt(object, 
              1);
          else if (s == 1710)
            localSpriteAnimation.repeatCount = CommonUtil.toInt(object, -1);
          else if (s == 1711)
            localSpriteAnimation.repeatInterval = CommonUtil.toInt(object, 0);
          else if (s == 1701)
            localSpriteAnimation.playing = CommonUtil.toBoolean(object, true);
        }
        else if ((target instanceof CarouselMenu)) {
          // arrowImages and arrowYs are written at fixed indexes 0 and 1, so both arrays must hold
          // at least two entries.
          CarouselMenu localCarouselMenu = (CarouselMenu)target;
          if (s == 1801)
            localCarouselMenu.setLabels(CommonUtil.asStringArray(object));
          else if (s == 1803)
            localCarouselMenu.arrowImages[0] = CommonUtil.asImage(object);
          else if (s == 1804)
            localCarouselMenu.arrowImages[1] = CommonUtil.asImage(object);
          else if (s == 1805)
            localCarouselMenu.arrowYs[0] = CommonUtil.toInt(object, 0);
          else if (s == 1806)
            localCarouselMenu.arrowYs[1] = CommonUtil.toInt(object, 0);
          else if (s == 1807)
            localCarouselMenu.normalYs = CommonUtil.asIntArray(object);
          else if (s == 1808)
            localCarouselMenu.selectedYs = CommonUtil.asIntArray(object);
          else if (s == 1605)
            localCarouselMenu.scrollStep = CommonUtil.toInt(object, 2);
          else if (s == 1802)
            localCarouselMenu.selectedIndex = CommonUtil.toInt(object, 0);
          else if (s == 1004)
            localCarouselMenu.gap = CommonUtil.toInt(object, 0);
          else if (s == 1809)
            localCarouselMenu.setLeftButtonImage(0, CommonUtil.asImage(object));
          else if (s == 1810)
            localCarouselMenu.setLeftButtonImage(1, CommonUtil.asImage(object));
          else if (s == 1811)
            localCarouselMenu.setRightButtonImage(0, CommonUtil.asImage(object));
          else if (s == 1812)
            localCarouselMenu.setRightButtonImage(1, CommonUtil.asImage(object));
          else if (s == 1813)
            localCarouselMenu.leftButtonPos = CommonUtil.asIntArray(object);
          else if (s == 1814)
            localCarouselMenu.rightButtonPos = CommonUtil.asIntArray(object);
          else if ((s >= 1840) && (s <= 1859)) {
            // Ids 1840 to 1859 map to normal image slots 0 to 19, and ids 1860 to 1879 map to
            // selected slots 0 to 19. Example: id 1843 sets normal image 3, and id 1861 sets
            // selected image 1.
            localCarouselMenu.setNormalImage(s - 1840, 
              CommonUtil.asImage(object));
          } else if ((s >= 1860) && (s <= 1879))
            localCarouselMenu.setSelectedImage(s - 1860, 
              CommonUtil.asImage(object));
        }
        else if ((target instanceof ChatPanel))
        {
          // A numeric id 1902 is turned into its decimal string and passed to setText. Each id
          // from 1950 to 1999 queues one message built from a string array, in list order.
          ChatPanel localChatPanel = (ChatPanel)target;

          if (s == 1901) {
            String[] fields = CommonUtil.splitString(
              CommonUtil.asText(object, ""), "|");
            if (fields.length > 1)
              CommonUtil.toInt(fields[1], 16777215);
          }
          else if (s == 1902)
            localChatPanel.setText(String.valueOf(CommonUtil.toInt(object, 
              0)));
          else if (s == 1904)
            localChatPanel.lineSpacing = CommonUtil.toInt(object, 2);
          else if (s == 1905) {
            localChatPanel.faceImage = CommonUtil.asImage(object);
          }
          else if (s == 1906)
            localChatPanel.faceStrings = CommonUtil.asStringArray(object);
          else if (s == 1908)
            localChatPanel.cellWidth = CommonUtil.toInt(object, 20);
          else if (s == 1909)
            localChatPanel.cellHeight = CommonUtil.toInt(object, 20);
          else if (s == 1910)
            localChatPanel.maxMessages = CommonUtil.toInt(object, 50);
          else if (s == 1911)
            localChatPanel.setMaxChars(CommonUtil.toInt(object, 70));
          else if (s == 1912)
            localChatPanel.inputPanelHeight = CommonUtil.toInt(object, 
              70);
          else if (s == 1913)
            localChatPanel.styleFlags = CommonUtil.toInt(object, 27826);
          else if (s == 1914)
            localChatPanel.defaultColor = CommonUtil.toInt(object, 2128565);
          else if (s == 1915)
            localChatPanel.defaultFlag = CommonUtil.toInt(object, 0);
          else if (s == 1916)
            localChatPanel.requestUrl = CommonUtil.asText(object, null);
          else if (s == 1907) {
            localChatPanel.backgroundImage = CommonUtil.asImage(object);
          }
          else if ((s >= 1950) && (s <= 1999))
            localChatPanel.enqueueMessage(CommonUtil.asStringArray(object));
        }
        else
        {
          // Holds the remaining widget classes. It is reached only when none of the branches above
          // matched.
          if ((target instanceof TimerControl)) {
            TimerControl localTimerControl = (TimerControl)target;
            // The duration is the only value in this method converted to a long.
            if (s == 2001)
              localTimerControl.duration = CommonUtil.toLong(object, 0L);
            else if (s == 2002)
              localTimerControl.running = CommonUtil.toBoolean(object, 
                true);
          }
          else if ((target instanceof StepProgressBar)) {
            // Ids 2105 to 2108 map to segment image slots 0 to 3. Example: id 2107 sets slot 2.
            StepProgressBar localStepProgressBar = (StepProgressBar)target;
            if (s == 2101)
              localStepProgressBar.style = (byte)CommonUtil.toInt(object, 
                0);
            else if (s == 2102)
              localStepProgressBar.fillImage = CommonUtil.asImage(object);
            else if (s == 2103)
              localStepProgressBar.setStepValues(CommonUtil.asByteArray(object));
            else if (s == 2104)
              localStepProgressBar.setSegmentCount(CommonUtil.toInt(object, 
                1));
            else if ((s >= 2105) && (s <= 2108))
              localStepProgressBar.setSegmentImage(s - 2105, 
                CommonUtil.asImage(object));
          }
          else if ((target instanceof PagedListPanel)) {
            // Ids 1003 and 1004 become pageGap and itemGap here. Id 1222 sets autoScroll, while on
            // a ScrollableLabel the same id sets wrapScroll.
            PagedListPanel localPagedListPanel = (PagedListPanel)target;
            if (s == 1003)
              localPagedListPanel.pageGap = CommonUtil.toInt(object, 0);
            else if (s == 1004)
              localPagedListPanel.itemGap = CommonUtil.toInt(object, 0);
            else if (s == 2201)
              localPagedListPanel.borderColor = CommonUtil.toInt(object, 
                -1);
            else if (s == 2202)
              localPagedListPanel.fillColor = CommonUtil.toInt(object, -1);
            else if (s == 2203)
              localPagedListPanel.cornerRadius = CommonUtil.toInt(object, 
                0);
            else if (s == 2204)
              localPagedListPanel.groupSpacing = CommonUtil.toInt(object, 
                0);
            else if (s == 2205)
              localPagedListPanel.setRowHeights(CommonUtil.asIntArray(object));
            else if (s == 2206)
              localPagedListPanel.setRowAlignments(CommonUtil.asIntArray(object));
            else if (s == 1222)
              localPagedListPanel.autoScroll = CommonUtil.toBoolean(object, 
                false);
          }
          else if ((target instanceof ImageControl)) {
            // Id 2306 hands the converted image to onImageLoaded rather than storing it in a
            // field.
            ImageControl localImageControl = (ImageControl)target;
            if (s == 2301)
              localImageControl.url = CommonUtil.asText(object, null);
            else if (s == 2302)
              localImageControl.imageWidth = CommonUtil.toInt(object, 0);
            else if (s == 2303)
              localImageControl.imageHeight = CommonUtil.toInt(object, 0);
            else if (s == 2304)
              localImageControl.borderColor = CommonUtil.toInt(object, 
                13224393);
            else if (s == 2305)
              localImageControl.fillColor = CommonUtil.toInt(object, 16777198);
            else if (s == 2306)
              localImageControl.onImageLoaded(CommonUtil.asImage(object));
          }
          else if ((target instanceof SoundControl)) {
            // Id 2402 casts the value straight to TypedBytes. Any other type throws here and aborts
            // the rest of the attribute list; an unresolved value (null) leaves no data.
            SoundControl localSoundControl = (SoundControl)target;
            // Id 1710 sets loopCount here, while on a SpriteAnimation the same id sets
            // repeatCount.
            if (s == 2401)
              localSoundControl.format = CommonUtil.toInt(object, 1);
            else if (s == 1710)
              localSoundControl.loopCount = CommonUtil.toInt(object, 1);
            else if (s == 2402)
              localSoundControl.data = object == null ? null : ((TypedBytes)object).bytes;
            else if (s == 2403)
              localSoundControl.autoStart = CommonUtil.toBoolean(object, 
                false);
            else if (s == 2404)
              localSoundControl.defaultVolume = CommonUtil.toInt(object, 
                GameSettings.defaultVolume);
          }
          else if ((target instanceof CameraCapture)) {
            CameraCapture localCameraCapture = (CameraCapture)target;
            // Id 1502 sets title here, just as it does on a TextInput.
            if (s == 1502)
              localCameraCapture.title = CommonUtil.asText(object, null);
            else if (s == 2501)
              localCameraCapture.snapshotWidth = CommonUtil.toInt(object, 
                0);
            else if (s == 2502)
              localCameraCapture.snapshotHeight = CommonUtil.toInt(object, 
                0);
          }
        }
      }source.attributes.removeAllElements();
    }

    // Each entry is keyed by name. An entry with no parts removes the target's script of that name
    // in any mode. A non-empty entry is added only in engine mode.
    if (source.scripts != null) {
      Enumeration names = source.scripts.keys();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        // Values in the table are cast to ScriptEvent, so a value of any other type throws and
        // stops the walk. A null value throws at getPartCount.
        ScriptEvent script = (ScriptEvent)source.scripts.get(name);
        if (script.getPartCount() == 0) {
          target.removeScript(name);
        }
        else if ((mode != 0) && (mode != 3))
          target.addScript(script);
      }
    }
  }

  /**
   * Maps codes 0, 1 and 2 to the MIDP constants Font.SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE. Any
   * other code returns 0, which MIDP defines as SIZE_MEDIUM, so an unknown code acts like code 1.
   */
  private static int toFontSize(int sizeCode)
  {
    int size = 0;

    switch (sizeCode) {
    case 0:
      size = Font.SIZE_SMALL;
      break;
    case 1:
      size = Font.SIZE_MEDIUM;
      break;
    case 2:
      size = Font.SIZE_LARGE;
    }

    return size;
  }

  /**
   * Builds a graphic from a value of type 50. data must be a String[] whose entry 0 is the
   * numeric frame type and entry 1 the payload. A null payload returns null. Any exception is
   * logged, and the frame built so far is still returned, so callers can get a partly filled
   * frame.
   */
  public static SpriteFrame createGeneralGraph(ProtocolValue value, Object data)
  {
    // Any valueType other than 50 leaves frame null. The buildFrameMap call at the end then
    // throws, the catch logs it, and null is returned.
    SpriteFrame frame = null;
    try {
      if (value.valueType == 50) {
        // The cast and the index reads throw if data is not a String[] with at least two entries.
        // frame is still null at that point, so the method returns null.
        String[] parts = (String[])data;
        if (parts[1] == null)
          return null;

        frame = new SpriteFrame();
        frame.id = value.flags;
        // parts[0] must parse as an integer, and its low byte becomes the type. A non-numeric
        // parts[0] throws after the frame exists, so the caller gets a frame with only its id set.
        frame.type = (byte)Integer.parseInt(parts[0]);
        int k;
        // Types 1 and 6 take the payload as text, types 0, 2 and 3 as a rectangle of four values,
        // and types 4 and 5 as a rectangle plus two arc sizes. Any other type reads nothing from
        // the payload.
        switch (frame.type) {
        case 6:
        case 1:
          frame.text = parts[1];
          break;
        case 0:
        case 2:
        case 3:
          String[] rect = CommonUtil.splitChar(parts[1], 
            ',');

          // With "10,20,32,16" this gives x 10, y 20, width 32 and height 16. A
          // shorter list is ignored silently, and the fields keep their defaults.
          if ((rect != null) && (rect.length >= 4)) {
            frame.x = Integer.parseInt(rect[0].trim());
            frame.y = Integer.parseInt(rect[1].trim());
            frame.width = Integer.parseInt(rect[2].trim());
            frame.height = Integer.parseInt(rect[3].trim());
          }

          break;
        case 4:
        case 5:
          String[] roundRect = CommonUtil.splitChar(parts[1], 
            ',');

          // Six values are needed: x, y, width, height, arc width and arc height. Example:
          // "0,0,40,20,6,6" gives a 40 by 20 box with 6 by 6 arcs. A shorter list leaves every
          // field at its default.
          if ((roundRect != null) && (roundRect.length >= 6)) {
            frame.x = Integer.parseInt(roundRect[0].trim());
            frame.y = Integer.parseInt(roundRect[1].trim());
            frame.width = Integer.parseInt(roundRect[2].trim());
            frame.height = Integer.parseInt(roundRect[3].trim());
            frame.arcWidth = Integer.parseInt(roundRect[4].trim());
            frame.arcHeight = Integer.parseInt(roundRect[5].trim());
          }

        }

        // sourceName holds options separated by '|', such as "state=normal,focus|z=2|font=small".
        // A null sourceName skips all option handling.
        if (value.sourceName != null) {
          String[] options = CommonUtil.splitChar(
            value.sourceName, '|');

          int hasState = 0;
          int[] colors = null;
          int[] outColors = null;
          boolean[] shown = null;
          int[] strokes = null;

          // Consumed entries are cleared; the rest are read in the second pass
          for (int j = 0; j < options.length; j++) {
            // Each option is lowercased and trimmed in place, so keys and named values match
            // whatever their case.
            options[j] = options[j].toLowerCase().trim();
            // Each state token is a digit from 0 to 3 or the matching name. An unknown token
            // leaves 0 in its slot, which is the same as normal. Example: "state=focus,disable"
            // gives {1, 3}.
            if (options[j].startsWith("state=")) {
              hasState = 1;
              String[] tokens = CommonUtil.splitChar(
                options[j].substring(6), ',');

              byte[] states = new byte[tokens.length];
              for (k = 0; k < tokens.length; k++) {
                String token = tokens[k].trim();
                if ((token.equals("0")) || (token.equals("normal")))
                  states[k] = 0;
                else if ((token.equals("1")) || (token.equals("focus")))
                  states[k] = 1;
                else if ((token.equals("2")) || (token.equals("select")))
                  states[k] = 2;
                else if ((token.equals("3")) || (token.equals("disable")))
                  states[k] = 3;
              }
              frame.frameMap = states;
              options[j] = null;
            } else if (options[j].startsWith("color=")) {
              // The color and outcolor values go through CommonUtil.parseInt, while the show and
              // stroke values use Integer.parseInt.
              String[] tokens = CommonUtil.splitChar(
                options[j].substring(6), ',');

              colors = new int[tokens.length];
              for (k = 0; k < tokens.length; k++) {
                colors[k] = CommonUtil.parseInt(tokens[k].trim());
              }
              options[j] = null;
            } else if (options[j].startsWith("outcolor=")) {
              String[] tokens = CommonUtil.splitChar(
                options[j].substring(9), ',');

              outColors = new int[tokens.length];
              for (k = 0; k < tokens.length; k++) {
                outColors[k] = CommonUtil.parseInt(tokens[k].trim());
              }
              options[j] = null;
            } else if (options[j].startsWith("show=")) {
              // Any value above 0 counts as shown, and 0 or a negative number hides that slot.
              // Example: "show=1,0,2" gives {true, false, true}. A non-numeric token throws.
              String[] tokens = CommonUtil.splitChar(
                options[j].substring(5), ',');

              shown = new boolean[tokens.length];
              for (k = 0; k < tokens.length; k++) {
                shown[k] = (Integer.parseInt(tokens[k].trim()) > 0);
              }
              options[j] = null;
            } else if (options[j].startsWith("stroke=")) {
              String[] tokens = CommonUtil.splitChar(
                options[j].substring(7), ',');

              strokes = new int[tokens.length];
              for (k = 0; k < tokens.length; k++) {
                strokes[k] = Integer.parseInt(tokens[k].trim());
              }
              options[j] = null;
            }
          }

          // Without a state option, frameMap becomes the identity over the longer of the color and
          // show lists. Example: three colours and two show flags give {0, 1, 2}. When neither
          // option is given, a zero-length array is kept here, whereas the image and linked
          // builders set it to null.
          if (hasState == 0) {
            frame.frameMap = new byte[Math.max(colors == null ? 0 : 
              colors.length, shown == null ? 0 : 
              shown.length)];

            for (k = 0; k < frame.frameMap.length; k++) {
              frame.frameMap[k] = (byte)k;
            }
          }
          // Each list is applied only when its option was given, so a frame without a color option
          // keeps whatever slots SpriteFrame starts with.
          if (colors != null) {
            frame.setSlots(colors);
          }
          if (outColors != null) {
            frame.appendSlots(outColors);
          }
          if (shown != null) {
            frame.setVisibleFlags(shown);
          }
          if (strokes != null) {
            frame.setOffsets(strokes);
          }
          // In this second pass only options not cleared above are read, so z, pos, anchor and
          // font may appear anywhere in the string. Unknown keys are ignored.
          for (k = 0; k < options.length; k++) {
            if (options[k] != null)
              if (options[k].startsWith("z=")) {
                frame.z = Integer.parseInt(options[k]
                  .substring(2).trim());
              } else if (options[k].startsWith("pos=")) {
                // pos is used only by the text types 1 and 6. Shape frames take their position
                // from the payload and skip this option.
                if ((frame.type == 1) || (frame.type == 6))
                {
                  String[] pos = CommonUtil.splitChar(options[k]
                    .substring(4), ',');
                  // A pos option with fewer than two values throws here. The catch then returns
                  // the frame with everything set before that option.
                  frame.x = Integer.parseInt(pos[0].trim());
                  frame.y = Integer.parseInt(pos[1].trim());
                }

              }
              else if (options[k].startsWith("anchor="))
                frame.anchor = CommonUtil.parseInt(
                  options[k].substring(7).trim());
              else if (options[k].startsWith("font=")) {
                String fontName = options[k].substring(5).trim();
                // The names "8" and "16" match the MIDP values of Font.SIZE_SMALL and SIZE_LARGE.
                // Any other name, "medium" included, chooses mediumFont.
                if ((fontName.equals("8")) || (fontName.equals("small")))
                  frame.font = Widget.smallFont;
                else if ((fontName.equals("16")) || (fontName.equals("large")))
                  frame.font = Widget.largeFont;
                else {
                  frame.font = Widget.mediumFont;
                }
              }
          }
        }
      }
      // Runs after every option has been applied, so it sees the final frameMap and slot lists.
      frame.buildFrameMap();
    } catch (Exception e) {
      // Logs the attribute id from flags and also prints the stack trace.
      logger.debug("Error while createGeneralGraph : " + value.flags);
      e.printStackTrace();
    }
    return frame;
  }

  /**
   * Builds a type 8 frame from raw image bytes held in a TypedBytes. It accepts the state, frame
   * and show options, then z, pos, cell and anchor, but has no colour, stroke or font handling.
   * Data that is not a TypedBytes leaves frame null, so buildFrameMap throws, the catch logs it
   * and null is returned. Null bytes return null directly.
   */
  public static SpriteFrame createImageGraph(ProtocolValue value, Object data)
  {
    SpriteFrame frame = null;
    try {
      if ((data instanceof TypedBytes)) {
        TypedBytes imageData = (TypedBytes)data;
        if (imageData.bytes == null)
          return null;

        frame = new SpriteFrame();
        frame.id = value.flags;
        frame.type = 8;
        // The byte array is assigned by reference.
        frame.imageData = imageData.bytes;
        if (value.sourceName != null) {
          String[] options = CommonUtil.splitChar(
            value.sourceName, '|');

          int hasState = 0;
          int[] tiles = null;
          boolean[] shown = null;

          for (int j = 0; j < options.length; j++) {
            options[j] = options[j].toLowerCase().trim();
            if (options[j].startsWith("state=")) {
              hasState = 1;
              String[] tokens = CommonUtil.splitChar(
                options[j].substring(6), ',');

              byte[] states = new byte[tokens.length];
              for (int k = 0; k < tokens.length; k++) {
                String token = tokens[k].trim();
                if ((token.equals("0")) || (token.equals("normal")))
                  states[k] = 0;
                else if ((token.equals("1")) || (token.equals("focus")))
                  states[k] = 1;
                else if ((token.equals("2")) || (token.equals("select")))
                  states[k] = 2;
                else if ((token.equals("3")) || (token.equals("disable")))
                  states[k] = 3;
              }
              frame.frameMap = states;
              options[j] = null;
            } else if (options[j].startsWith("frame=")) {
              String[] tokens = CommonUtil.splitChar(
                options[j].substring(6), ',');

              tiles = new int[tokens.length];
              for (int n = 0; n < tokens.length; n++) {
                tiles[n] = Integer.parseInt(tokens[n].trim());
              }
              options[j] = null;
            } else if (options[j].startsWith("show=")) {
              String[] tokens = CommonUtil.splitChar(
                options[j].substring(5), ',');

              shown = new boolean[tokens.length];
              for (int i1 = 0; i1 < tokens.length; i1++) {
                shown[i1] = (Integer.parseInt(tokens[i1].trim()) > 0);
              }
              options[j] = null;
            }
          }

          // Without a state option, the map is the identity over the longer of the tile and show
          // lists. If both lists are absent, the map is set to null rather than left empty.
          if (hasState == 0) {
            frame.frameMap = new byte[Math.max(tiles == null ? 0 : 
              tiles.length, shown == null ? 0 : 
              shown.length)];

              for (int k = 0; k < frame.frameMap.length; k++) {
                frame.frameMap[k] = (byte)k;
              }
            if (frame.frameMap.length == 0) {
              frame.frameMap = null;
            }
          }
          if (tiles != null) {
            frame.setTileIndices(tiles);
          }
          if (shown != null) {
            frame.setVisibleFlags(shown);
          }
          // Unlike the general builder, pos applies to every image frame, and cell sets width and
          // height.
          for (int k = 0; k < options.length; k++) {
            if (options[k] != null)
              if (options[k].startsWith("z=")) {
                frame.z = Integer.parseInt(options[k].substring(2));
              } else if (options[k].startsWith("pos=")) {
                String[] pos = CommonUtil.splitChar(options[k]
                  .substring(4), ',');
                // pos and cell each need two values. Fewer values throw, and the partly configured
                // frame is returned.
                frame.x = Integer.parseInt(pos[0].trim());
                frame.y = Integer.parseInt(pos[1].trim());
              }
              else if (options[k].startsWith("cell=")) {
                String[] cell = CommonUtil.splitChar(options[k]
                  .substring(5), ',');
                frame.width = Integer.parseInt(cell[0].trim());
                frame.height = Integer.parseInt(cell[1].trim());
              }
              else if (options[k].startsWith("anchor=")) {
                frame.anchor = CommonUtil.parseInt(options[k]
                  .substring(7));
              }
          }
        }
      }
      frame.buildFrameMap();
    } catch (Exception e) {
      logger.debug("Error while createImageGraph : " + value.flags);
      e.printStackTrace();
    }
    return frame;
  }

  /**
   * Builds a type 9 graphic that refers to the SpriteFrame resolved from parentValue. The
   * parent is the same object, not a copy. Null is returned when the second value is missing or
   * doesn't resolve to a SpriteFrame.
   */
  public static SpriteFrame createLinkedGraph(ProtocolValue value, ProtocolValue parentValue, String fixedFrame)
  {
    SpriteFrame frame = null;
    try {
      Object parent;
      // resolveFully is called only after the null check. The instanceof test then rejects a
      // resolved value of any other type.
      if ((parentValue == null) || 
        ((parent = parentValue.resolveFully()) == null) || 
        (!(parent instanceof SpriteFrame)))
      {
        return null;
      }
      frame = new SpriteFrame();
      frame.id = value.flags;
      frame.type = 9;
      frame.parent = ((SpriteFrame)parent);

      int hasFixedFrame = 0;
      // A non-null fixedFrame fixes the graphic to a single frame: "3" gives tile indices {3} and
      // frameMap {0}. The state, frame and show options are then ignored. A non-numeric
      // fixedFrame throws, and the partly built frame is returned.
      if (fixedFrame != null) {
        frame.frameMap = new byte[1];
        frame.setTileIndices(new int[] { Integer.parseInt(fixedFrame) });

        hasFixedFrame = 1;
      }
      // Options are read as in createImageGraph, except that a fixed frame disables the state,
      // frame and show options.
      if (value.sourceName != null) {
        String[] options = CommonUtil.splitChar(
          value.sourceName, '|');

        int hasState = 0;
        int[] tiles = null;
        boolean[] shown = null;

        for (int k = 0; k < options.length; k++) {
          options[k] = options[k].toLowerCase().trim();
          // While a fixed frame is set, state, frame and show entries are neither parsed nor
          // cleared. The second pass still sees them but matches none of its keys.
          if (hasFixedFrame == 0)
            if (options[k].startsWith("state=")) {
              hasState = 1;
              String[] tokens = CommonUtil.splitChar(
                options[k].substring(6), ',');

              byte[] states = new byte[tokens.length];
              for (int n = 0; n < tokens.length; n++) {
                String token = tokens[n].trim();
                if ((token.equals("0")) || (token.equals("normal")))
                  states[n] = 0;
                else if ((token.equals("1")) || (token.equals("focus")))
                  states[n] = 1;
                else if ((token.equals("2")) || (token.equals("select")))
                  states[n] = 2;
                else if ((token.equals("3")) || (token.equals("disable")))
                  states[n] = 3;
              }
              frame.frameMap = states;
              options[k] = null;
            } else if (options[k].startsWith("frame=")) {
              String[] tokens = CommonUtil.splitChar(
                options[k].substring(6), ',');

              tiles = new int[tokens.length];
              for (int i1 = 0; i1 < tokens.length; i1++) {
                tiles[i1] = Integer.parseInt(tokens[i1].trim());
              }
              options[k] = null;
            } else if (options[k].startsWith("show=")) {
              String[] tokens = CommonUtil.splitChar(
                options[k].substring(5), ',');

              shown = new boolean[tokens.length];
              for (int i2 = 0; i2 < tokens.length; i2++) {
                shown[i2] = (Integer.parseInt(tokens[i2].trim()) > 0);
              }
              options[k] = null;
            }
        }

        // The identity map and the tile list are applied only without a fixed frame, so the
        // single-entry map set above is kept.
        if (hasFixedFrame == 0) {
          if (hasState == 0) {
            frame.frameMap = new byte[Math.max(tiles == null ? 0 : 
              tiles.length, shown == null ? 0 : 
              shown.length)];

              for (int m = 0; m < frame.frameMap.length; m++)
                frame.frameMap[m] = (byte)m;
            if (frame.frameMap.length == 0)
              frame.frameMap = null;
          }
          if (tiles != null) {
            frame.setTileIndices(tiles);
          }
          if (shown != null) {
            frame.setVisibleFlags(shown);
          }
        }
        // z, pos, cell and anchor apply whether or not a fixed frame was given.
        for (int m = 0; m < options.length; m++) {
          if (options[m] != null) if (options[m].startsWith("z=")) {
              frame.z = Integer.parseInt(options[m].substring(2));
            } else if (options[m].startsWith("pos=")) {
              String[] pos = CommonUtil.splitChar(options[m]
                .substring(4), ',');
              frame.x = Integer.parseInt(pos[0].trim());
              frame.y = Integer.parseInt(pos[1].trim());
            }
            else if (options[m].startsWith("cell=")) {
              String[] cell = CommonUtil.splitChar(options[m]
                .substring(5), ',');
              frame.width = Integer.parseInt(cell[0].trim());
              frame.height = Integer.parseInt(cell[1].trim());
            }
            else if (options[m].startsWith("anchor=")) {
              frame.anchor = CommonUtil.parseInt(options[m]
                .substring(7));
            }
        }
      }
      // Builds the frame's map from the final frameMap, tiles and show flags once all options are
      // in place.
      frame.buildFrameMap();
    } catch (Exception e) {
      logger.debug("Error while createImageGraph : " + value.flags);
      e.printStackTrace();
    }
    return frame;
  }
}
