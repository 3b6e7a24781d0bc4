/*
 * Routes incoming Message records to key handling, pointer handling, GML page updates and
 * network-break scripts, and keeps per-type key-to-script bindings. A key event first tries a
 * bound script, then the focused widget, then moves focus to a nearby widget. A pointer press
 * hit-tests the focused widget or its popup and records the widget that took it in
 * GameSettings.currentScreen, so later drag and release events go to that widget. processGml
 * decodes a table of widgets and applies each one's update mode to the shared container, then
 * applies counters and runs the load script, sending the controller a rising value as it goes. The
 * controller and container are static and set by the constructor, so the static helpers need an
 * instance to have been built first.
 */
package com.evnenex;

import com.evnenex.commons.GameSettings;
import com.evnenex.mtk.ComponentFactory;
import com.evnenex.mtk.UiManager2;
import com.evnenex.mtk.Widget;
import com.evnenex.protocol.GmlCodec;
import com.evnenex.protocol.ScriptEvent;
import com.evnenex.protocol.ValueTable;
import com.evnenex.util.BufferedLogger;
import com.evnenex.util.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageProcessor {
    private Logger logger = Logger.forClass(this.getClass());

    /**
     * Static, yet assigned per instance by the constructor; the most recently built processor
     * wins.
     */
    private static GameScreen controller = null;
    /**
     * Widget tree that every static helper below searches and edits.
     */
    public static UiManager2 container = null;

    /**
     * Maps Integer key codes to script strings for type-21 keys; stays null until the first bind
     * and is dropped again when emptied.
     */
    private Hashtable keyBindings21 = null;
    /**
     * Same map for type-23 keys, and for any other type passed to bindKey.
     */
    private Hashtable keyBindings23 = null;
    /**
     * Widgets waiting for commit; shared by all instances and deduplicated on insert.
     */
    private static Vector pendingComponents = new Vector();

    public MessageProcessor(GameScreen controller) {
        this.controller = controller;
        this.container = GameScreen.getEngine();
    }

    /**
     * The payload must match the type: a Long timestamp for 21–23, an int array holding x then y
     * for 25–27, a ValueTable for 40 and a String for 41–42, or the cast throws out of this
     * method.
     */
    public final void onMessage(Message msg) {
        this.logger.debug("onMessage " + msg.type + " - " + msg.arg);
        switch (msg.type) {
            case 21:
            case 22:
            case 23:
                this.handleKey(msg.type, msg.arg, ((Long) msg.payload).longValue());
                break;

            case 25:
            case 26:
            case 27:
                this.handlePointerEvent(msg.type, ((int[])msg.payload)[0], ((int[])msg.payload)[1]);
                break;
            // Type 30 is accepted and deliberately does nothing.
            case 30: {
                break;
            }
            case 40: {
                this.processGml((ValueTable)msg.payload);
                break;
            }
            // The String payload becomes the script of an event named "onNetBreak()", which is
            // posted to the UI manager rather than run here.
            case 41:
            case 42: {
                String tag = (String) msg.payload;
                ScriptEvent script = new ScriptEvent("onNetBreak()");
                script.setScript(tag);
                this.controller.uiManager.post(script);
                break;
            }
            default:
                return;
        }
    }

    /**
     * Steps run in a fixed order: widgets are applied, then counters, then onLoad, so the load
     * script sees the finished tree. A null table sends only the opening dispatch, and an
     * exception skips every later step, including the closing dispatchKey(4).
     */
    public final void processGml(ValueTable vt) {
        this.logger.debug("processGML start .");
        long startTime = System.currentTimeMillis();
        this.controller.dispatchKey((byte)3);

        if (vt != null) {
            try {
                ValueTable pairs = GmlCodec.decode(vt.data);
                // Fixed values 10, 20 and 30 are sent once decoding succeeds; the widget loop then
                // raises the value towards 80.
                this.controller.dispatchKeyValue((byte) 3, 10);
                this.controller.dispatchKeyValue((byte)3, 20);
                this.controller.dispatchKeyValue((byte) 3, 30);

                long phaseStart = System.currentTimeMillis();
                int i, size;
                String name;
                // With no widget list, counters and onLoad are skipped, but the net-break tag,
                // focus update and closing dispatch still run.
                if (pairs.list != null) {
                	size = pairs.list.size();
                    Widget component = null;
                    for (i = 0; i < pairs.list.size(); i++) {
                        component = (Widget) pairs.list.elementAt(i);
                        // Modes 0–4 mean add, delete, update, replace and style; any other mode
                        // leaves the widget unused but still advances the value.
                        switch (component.updateMode) {
                            case 0:
                                logger.debug("add,name=" + component.name);
                                addComponent(component);
                                break;
                            case 1:
                                deleteComponent(component);
                                break;
                            case 2:
                                logger.debug("update,name=" + component.name);
                                updateComponent(component);
                                break;
                            case 3:
                                logger.debug("replace,name=" + component.name);
                                replaceComponent(component);
                                break;
                            case 4:
                                applyStyles(component);
                        }
                        // Integer arithmetic: with size 4, i = 0 gives 30 + 50/4 = 42, and i = 3
                        // gives 30 + 200/4 = 80.
                        this.controller.dispatchKeyValue((byte)3, 30 + 50 * (i + 1) / size);
                    }

                    // Cleared so the decoded widgets are not kept by the table after they have
                    // been placed in the container.
                    pairs.list.removeAllElements();
                    BufferedLogger.debug("processGml\u7ec4\u4ef6:" + (System.currentTimeMillis() - phaseStart));
                    System.out.println("------->>container size:" + this.container.size());

                    // Each counter adds to the resourceCount of the widget with the same name;
                    // names with no widget are skipped, and the map is cleared afterwards.
                    if (pairs.counters != null && pairs.counters.size() > 0) {
                        Enumeration names = pairs.counters.keys();
                        while (names.hasMoreElements()) {
                            name = (String)names.nextElement();
                            component = this.container.findComponent(name);
                            if (component != null) {
                                component.resourceCount += pairs.getCounter(name);
                            }
                        }
                        pairs.counters.clear();
                    }

                    this.controller.dispatchKeyValue((byte)3, 90);
                    phaseStart = System.currentTimeMillis();

                    String script;
                    // runScript receives the whole table as a further argument.
                    if ((script = (String)pairs.getValue("onLoad()")) != null) {
                        this.controller.uiManager.runScript("onLoad()", script, pairs, false);
                    }
                }

                String script;
                if ((script = (String)pairs.getValue("onNetBreak()")) != null) {
                    controller.setNetErrorTag(script);
                }
                BufferedLogger.debug("processGml\u7ed3\u675f\u811a\u672c:" + (System.currentTimeMillis() - phaseStart));
                this.controller.dispatchKeyValue((byte)3, 95);
                // Focus is settled once, after all changes, rather than after each widget.
                this.container.updateFocus();
                this.controller.dispatchKey((byte)4);
            } catch (Exception e) {
                this.logger.debug("processGML exception : " + e.getMessage());
                e.printStackTrace();
            }
        }
        BufferedLogger.debug("processGmlTime:" + (System.currentTimeMillis() - startTime));
        this.logger.debug("processGML end .");
    }
    /**
     * Only the incoming widget's name is used; a name that is not in the container is ignored.
     */
    private static void deleteComponent(Widget component) {
        Widget old = container.findComponent(component.name);
        if (old == null) {
            return;
        }
        container.removeComponent(old);
    }

    /**
     * Attribute 5 must hold a String array; without it, or without a live widget of that name,
     * nothing is applied.
     */
    private static void applyStyles(Widget component) {
        Widget tc = container.findComponent(component.name);
        if (tc == null) {
            return;
        }

        String[] styles = (String[]) component.getAttrValue((short) 5);
        if (styles != null) {
            ComponentFactory.applyAttributes(tc, component);
            UiManager2.removeChildren(tc, styles);
        }
    }

    /**
     * A widget whose named parent is missing is not attached anywhere. The pending-focus check
     * below runs whether or not the widget was attached.
     */
    private static void addComponent(Widget component) {
        if (component.parentName != null && component.parentName.length() > 0) {
            Widget parent = container.findComponent(component.parentName);
            if (parent != null) {
                UiManager2.addChild(parent, component);
            }
        } else {
            container.addComponent(component);
        }
        if (component.hasPendingFocus()) {
            container.requestFocus(component);
            component.clearPendingFocus();
        }
    }

    /**
     * If no widget of that name exists, nothing is added. The old widget's resourceCount carries
     * over, and its focus is dropped before removal and given to the new widget afterwards.
     */
    private static void replaceComponent(Widget component) {
        Widget old = container.findComponent(component.name);
        if (old != null) {
            Widget parent = old.parent;
            boolean focused = old.isFocused();
            component.resourceCount = old.resourceCount;
            old.unfocus();
            container.removeComponent(old);
            // A top-level widget has no parent to take over and goes back to the top level.
            if (parent != null)
                UiManager2.addChild(parent, component);
            else
                container.addComponent(component);
            if (focused) {
                component.requestFocus();
            }
        }
    }

    /**
     * The incoming widget only supplies a name; the live widget is refreshed in place and the
     * incoming one is discarded.
     */
    private static void updateComponent(Widget component) {

        Widget myComp = container.findComponent(component.name);
        if (myComp != null) {
            myComp.refresh();
            if (myComp.hasPendingFocus()) {
                container.requestFocus(myComp);
                myComp.clearPendingFocus();
            }
        }
    }

    /**
     * Returns true when a bound script ran, which tells handleKey to skip the focused widget. Type
     * 21 needs softkeysOn and type 23 needs touchOn; type 22 never has a binding.
     */
    private boolean tryBoundKey(int type, int keyCode) {
        if (type == 21 && GameSettings.softkeysOn && this.keyBindings21 != null) {
            String script = (String)this.keyBindings21.get(new Integer(keyCode));
            if (script != null) {
                this.controller.uiManager.runScript("ON_BIND_KEY", script, true);
                return true;
            }
        } else if (type == 23 && GameSettings.touchOn && this.keyBindings23 != null) {
            String script = (String)this.keyBindings23.get(new Integer(keyCode));
            if (script != null) {
                this.controller.uiManager.runScript("ON_BIND_KEY", script, true);
                return true;
            }
        }
        return false;
    }

    // A disabled binding is kept under the negated key code.
    public final void disableKeyBinding(int type, int keyCode) {
        // Example: disabling key 5 moves its script to key -5, where tryBoundKey never looks it
        // up. For key 0 the negated key is the same, so the binding stays active.
        if (type == 21 && this.keyBindings21 != null) {
            String script = (String)this.keyBindings21.get(new Integer(keyCode));
            if (script != null) {
                this.keyBindings21.remove(new Integer(keyCode));
                this.keyBindings21.put(new Integer(-keyCode), script);
            }
        } else if (type == 23 && this.keyBindings23 != null) {
            String script = (String)this.keyBindings23.get(new Integer(keyCode));
            if (script != null) {
                this.keyBindings23.remove(new Integer(keyCode));
                this.keyBindings23.put(new Integer(-keyCode), script);
            }
        }
    }

    /**
     * Reverses disableKeyBinding: a script under -keyCode moves back to keyCode, and nothing
     * happens if there is none.
     */
    public final void enableKeyBinding(int type, int keyCode) {
        if (type == 21 && this.keyBindings21 != null) {
            String script = (String)this.keyBindings21.get(new Integer(-keyCode));
            if (script != null) {
                this.keyBindings21.remove(new Integer(-keyCode));
                this.keyBindings21.put(new Integer(keyCode), script);
            }
        } else if (type == 23 && this.keyBindings23 != null) {
            String script = (String)this.keyBindings23.get(new Integer(-keyCode));
            if (script != null) {
                this.keyBindings23.remove(new Integer(-keyCode));
                this.keyBindings23.put(new Integer(keyCode), script);
            }
        }
    }

    /**
     * A null script is ignored, and binding the same key again replaces the earlier script.
     */
    public final void bindKey(int type, int keyCode, String script) {
    	if (script == null) {
    		return;
    	}
        // Every type except 21 goes to the type-23 map.
        if (type == 21) {
            if (this.keyBindings21 == null) {
                this.keyBindings21 = new Hashtable();
            }
            this.keyBindings21.put(new Integer(keyCode), script);
        } else {
            if (this.keyBindings23 == null) {
                this.keyBindings23 = new Hashtable();
            }
            this.keyBindings23.put(new Integer(keyCode), script);
        }
    }

    /**
     * Expects the map for that type to exist.
     */
    public final void unbindKey(int type, int keyCode) {
        if (type == 21) {
            this.keyBindings21.remove(new Integer(keyCode));
            // An emptied map is dropped, so tryBoundKey's null check fails fast.
            if (this.keyBindings21.size() == 0) {
                this.keyBindings21 = null;
            }
        } else {
            this.keyBindings23.remove(new Integer(keyCode));
            if (this.keyBindings23.size() == 0) {
                this.keyBindings23 = null;
            }
        }
    }

    /**
     * Any exception is logged here, so one bad key event cannot stop message handling.
     */
    private void handleKey(byte type, int keyCode, long timestamp) {
        try {
            if (this.tryBoundKey(type, keyCode)) {
                return;
            }
            Widget current = container.focused;
            if (current != null) {
                boolean consumed = current.handleKey(type, keyCode, timestamp);
                if (!consumed && type == 21 &&
                        (keyCode == 1 || keyCode == 2 || keyCode == 4 || keyCode == 8)) {
            		// Key codes 1, 2, 4 and 8 on type 21 that the focused widget leaves unconsumed
            		// move focus to the widget findNearest picks among the visible children,
            		// starting from the currently focused child.
            		Widget target = UiManager2.findNearest(keyCode, current.focusedChild, container.getVisibleChildren(current));
            		if (target != null) {
            			container.requestFocus(target);
            			container.updateFocus();
            		}
                }
            }
        } catch (Exception e) {
            this.logger.debug("processKey exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Press (25) picks the target; other types (26, 27) only reach the target the press stored,
     * and a press that hit nothing leaves it null.
     */
    private void handlePointerEvent(byte type, int x, int y) {
        try {
            Widget current = container.focused;
            if (current == null) {
                return;
            }
            boolean consumed;
            if (type == 25) {
                // Reset on every press, so a press that lands outside leaves later moves and
                // releases with no target.
                GameSettings.currentScreen = null;
                // A destroyed popup is forgotten, and the press is then tested against the widget
                // itself.
                if (current.popup != null && current.popup.isDestroyed()) {
                	current.popup = null;
                }
                if (current.popup != null) {
                	if (current.popup.contains(x, y)) {
	                	Widget[] window = container.getFocusableChildren(current.popup);
	                	consumed = false;
	                	if (window != null) {
	                		// Walks from last to first, so when children overlap, the later-listed
	                		// child gets the press.
	                		for (int i = window.length - 1; i >= 0; i--) {
	                			if (window[i].contains(x, y)) {
	                				if (window[i].focusable) {
	                					container.requestFocus(window[i]);
	                				}
	                				GameSettings.currentScreen = window[i];
	                				// Unlike the non-popup branch, consumed here is what the child
	                				// returns, so an unhandled press also reaches the popup
	                				// itself.
	                				consumed = window[i].dispatchPointer(type, x, y);
	                				break;
	                			}
	                		}
	                	}
	                	if (!consumed) {
	                		GameSettings.currentScreen = current.popup;
	                		current.popup.dispatchPointer(type, x, y);
	                	}
                	} else {
                		// A press outside an open popup goes only to the popup as an event, never
                		// to the widget beneath.
                		current.popup.fireEvent("onPointerPressOut");
                	}
                } else if (current.contains(x, y)) {
                	Widget[] window = container.getFocusableChildren(current);
                	consumed = false;
                	if (window != null) {
                		for (int i = window.length - 1; i >= 0; i--) {
                			if (window[i].contains(x, y)) {
                				if (window[i].focusable) {
                					container.requestFocus(window[i]);
                				}
                				GameSettings.currentScreen = window[i];
                				window[i].dispatchPointer(type, x, y);
                				// A hit child always counts as consumed, so the parent does not
                				// also get the press.
                				consumed = true;
                				break;
                			}
                		}
                	}
                	if (!consumed) {
                		GameSettings.currentScreen = current;
                		current.dispatchPointer(type, x, y);
                	}
                } else {
                	current.fireEvent("onPointerPressOut");
                }
            } else {
            	// With no target from the press, only a release (27) is handled, and only to
            	// report that it fell outside the popup, or outside the widget when there is no
            	// popup.
            	if (GameSettings.currentScreen == null) {
            		if (type == 27) {
            			if (current.popup != null) {
		                	if (!current.popup.contains(x, y)) {
		                		current.popup.fireEvent("onPointerReleaseOut");
		                	}
            			} else if (!current.contains(x, y)) {
            				current.fireEvent("onPointerReleaseOut");
            			}
            			GameSettings.currentScreen = null;
            		}
            		return;
            	}
                // Moves (26) and releases (27) go to the same widget that took the press.
                GameSettings.currentScreen.dispatchPointer(type, x, y);
            }
        } catch (Exception e) {
            this.logger.debug("processKey exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Adding the same widget twice has no effect; order of first registration is kept.
     */
    public static void registerComponent(Widget component) {
        if (!pendingComponents.contains(component)) {
            pendingComponents.addElement(component);
        }
    }

    public static void flushComponents() {
        // size() is read again on every pass, so widgets registered during a commit are committed
        // in the same flush before the list is cleared.
        for (int i = 0; i < pendingComponents.size(); i++) {
            Widget component = (Widget) pendingComponents.elementAt(i);
            component.commit();
        }
        pendingComponents.removeAllElements();
    }
}
