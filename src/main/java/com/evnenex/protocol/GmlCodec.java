/*
 * Converts between the binary GML packet format and ValueTable objects. decode checks the length
 * and padding fields, decompresses the payload when asked, then walks three length-prefixed blocks
 * in a fixed order. Headers become table.values and engine functions. Variables are saved, deleted
 * or registered with the engine. Bodies become Widget objects built by ComponentFactory and
 * configured through applyProperty. In the other direction, fillSystemHeaders fills a request
 * table with device and store facts, and encode serializes those headers, masks them with two
 * random seeds and encrypts them. PalmStore is held in exclusive mode for the whole of a decode,
 * and requestSeq numbers each request.
 */
package com.evnenex.protocol;

import com.evnenex.GameScreen;
import com.evnenex.MainMIDlet;
import com.evnenex.MessageProcessor;
import com.evnenex.commons.ConfigTables;
import com.evnenex.commons.GameSettings;
import com.evnenex.commons.SpriteFrame;
import com.evnenex.mtk.ComponentFactory;
import com.evnenex.mtk.UiManager2;
import com.evnenex.mtk.Widget;
import com.evnenex.mtk.control.CarouselMenu;
import com.evnenex.mtk.control.CameraCapture;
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
import com.evnenex.module.PalmStore;
import com.evnenex.module.RecordCache;
import com.evnenex.util.BufferedLogger;
import com.evnenex.util.CommonUtil;
import com.evnenex.util.Compression;
import com.evnenex.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Manager;

public final class GmlCodec {
	private static Logger logger = Logger.forTag("ProtocolTranslator");
	/**
	 * Counter behind the _sys_req_id header; fillSystemHeaders resets it to 0 on a first call, and
	 * nextRequestId post-increments it, so the first id after a reset is 0.
	 */
	private static long requestSeq = 0L;

	/**
	 * Returns the current value and then increments it; being synchronized, concurrent callers of
	 * this method each receive a distinct number.
	 */
	private static synchronized long nextRequestId() {
		return requestSeq++;
	}

	/**
	 * Last listing taken from RecordCache, refreshed by every fillSystemHeaders call and also sent
	 * as _sys_rms_ui; being public and static, it stays readable after that call returns.
	 */
	public static String rmsUiState = "";

	/**
	 * Seeded from the clock; encode draws both mask seeds of every packet from it.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * One cipher instance shared by every encode call.
	 */
	private static ProtocolCipher cipher = new ProtocolCipher();

	/**
	 * Reports decode progress by sending key 2 with the percentage to the game screen; a decode
	 * that completes reports 10, 40, 60, 80 and 100 in that order.
	 */
	private static void notifyProgress(int percent) {
		MainMIDlet.getGameScreen().dispatchKeyValue((byte) 2, percent);
	}

	/**
	 * Parses one packet into a new ValueTable whose data field keeps the raw bytes. Returns null
	 * when the computed payload length is zero or negative. Any exception after that point is
	 * printed, and the partly filled table is still returned, so callers must cope with a table
	 * that lacks values, items or list.
	 */
	public static ValueTable decode(byte[] raw) {
		logger.debug("GML Data len : " + raw.length);
		ValueTable table = new ValueTable();
		table.data = raw;
		DataInputStream in = null;
		ByteArrayInputStream bais = null;

		try {
			// The first four bytes hold the total length, byte 11 selects compression and byte 12
			// counts the padding bytes that sit between the fixed 13-byte prefix and the payload.
			int gmlLen = CommonUtil.readInt(raw, 0);
			logger.debug("totalLength : " + gmlLen);
			
			byte featureFlags = raw[11];
			byte paddingLength = raw[12];

			// Example: a total length of 120 with padding 5 gives a 102-byte payload copied from
			// offset 18.
			int payloadLen = gmlLen - 13 - paddingLength;
			
			// This return happens before the store is opened, so nothing has to be closed.
			if (payloadLen <= 0) {
				return null;
			}
			
			byte[] payload = new byte[payloadLen];
			System.arraycopy(raw, 13 + paddingLength, payload, 0, payload.length);
			
			notifyProgress(10);
			

			int headerBlockLen = 0;
			// Flag 0 reads the payload as is; any other value sends it through
			// Compression.decompress first.
			if (featureFlags == 0) {
				bais = new ByteArrayInputStream(payload);
				in = new DataInputStream(bais);
			} else {
				long startTime = System.currentTimeMillis();
				byte[] decompressed = Compression.decompress(payload);
				BufferedLogger.debug("解压时间:" + (System.currentTimeMillis() - startTime));
				bais = new ByteArrayInputStream(decompressed);
				in = new DataInputStream(bais);
			}
			
			notifyProgress(40);
			
			long time01 = System.currentTimeMillis();
			// The store stays open in exclusive mode until the body block is parsed, so the
			// deleteRecord calls made for the variable block all run while it is open.
			PalmStore.getInstance().openWithMode(PalmStore.MODE_EXCLUSIVE);
			
			// Each block is an int length followed by that many bytes, read in the order headers,
			// variables, bodies; a length of zero or less skips the block but its four length
			// bytes are still consumed.
			headerBlockLen = in.readInt();
			if (headerBlockLen > 0) {
				byte[] headerBlock = new byte[headerBlockLen];
				in.read(headerBlock);
				parseHeaders(table, headerBlock);
				
				if (table.values != null) {
					Enumeration enu = table.values.keys();
					while (enu.hasMoreElements()) {
						String headName = ((String) enu.nextElement()).trim();
						// A name qualifies only when its first "()" is at the very end and has at
						// least one character before it: "refresh()" has the bracket at 7 and
						// length 9, so 7 == 9 - 2 passes, "()" alone fails the bracket > 0 test,
						// and "a()()" fails because 1 != 3.
						int bracket = headName.indexOf("()");
						// preLoad() and onLoad() stay only in table.values; preLoad() is run
						// below, and onLoad() is not registered as a variable here.
						if (bracket > 0 && bracket == headName.length() - 2 && !headName.equals("preLoad()") 
								&& !headName.equals("onLoad()")) {
							// Every other qualifying header is stored in the engine as a variable
							// of value type 10, keyed by its trimmed name, with the header text as
							// its value.
							ProtocolValue pv = new ProtocolValue();
							pv.stringValue = headName;
							pv.valueType = 10;
							pv.setValue(table.values.get(headName));
							GameScreen.getEngine().putVariable(headName, pv);
						}
					}
				}
			}
			
			
			BufferedLogger.debug("Head解析时间:" + (System.currentTimeMillis() - time01));

			// preLoad() runs once the header block is parsed and before the variable and body
			// blocks are read.
			String onLoadBefore = (String) table.getValue("preLoad()");
			if (onLoadBefore != null) {
				MainMIDlet.getGameScreen().uiManager.executeScript("preLoad()", onLoadBefore, table, false);
			}
			
			notifyProgress(60);

			long time02 = System.currentTimeMillis();
			
			int varBlockLen = in.readInt();
			if (varBlockLen > 0) {
				byte[] varBlock = new byte[varBlockLen];
				in.read(varBlock);
				parseVariables(table, varBlock);
				
				if (table.items != null) {
					// Each item is handled by its dataType: 21 and 31 are saved and then
					// registered as type 10, 22 deletes the store record named by the variable,
					// and every other type is registered with the engine unchanged.
					for (int i = 0; i < table.items.length; i++) {
						switch (table.items[i].dataType) {
						case 21:
						case 31:
							// The packet is saved before its value is replaced; afterwards the
							// variable only carries its own name as UTF-8 bytes in a TypedBytes of
							// type -1.
							CommonUtil.savePacket(table.items[i]);
							// dataType 10 below reads the RMS key from the value: the variable's name.
							table.items[i].setValue(new TypedBytes(-1, table.items[i].stringValue.getBytes("UTF-8")));
							// Type 31 also records the resource version that readNamedVariable
							// read into sizeHint.
							if (table.items[i].dataType == 31) {
								GameScreen.saveResVersion(table.items[i].stringValue, table.items[i].sizeHint);
							}

							// There is no break, so execution falls into default and the rewritten
							// variable is registered under its name.
							table.items[i].dataType = 10;
						default:
							GameScreen.getEngine().putVariable(table.items[i].stringValue, table.items[i]);
							break;
						// Type 22 removes the store record named by the variable and is never
						// registered with the engine; a null name skips the delete.
						case 22:
							if (table.items[i].stringValue != null) {
								PalmStore.getInstance().deleteRecord(table.items[i].stringValue);
							}
							break;
						}
					}
				}
				// Items are dropped once handled; the engine keeps the registered ones.
				table.items = null;
			}
			
			
			BufferedLogger.debug("var解析时间:" + (System.currentTimeMillis() - time02));
			notifyProgress(80);

			long time03 = System.currentTimeMillis();

			int bodyBlockLen = in.readInt();
			if (bodyBlockLen > 0) {
				byte[] bodyBlock = new byte[bodyBlockLen];
				in.read(bodyBlock);
				parseBodies(table, bodyBlock);
			}
			
			// Released once the body block is parsed; the catch below releases it on failure.
			PalmStore.getInstance().closeWithMode(PalmStore.MODE_EXCLUSIVE);
			// The header cache is reset after every packet that parses this far.
			headerCache = null;
			BufferedLogger.debug("body解析时间:" + (System.currentTimeMillis() - time03));
			
			notifyProgress(100);
		} catch (Exception e) {
			e.printStackTrace();
			// A packet that fails part way still gives the store opened above back.
			PalmStore.getInstance().closeWithMode(PalmStore.MODE_EXCLUSIVE);
			// in and bais are still null if the failure came before the payload stream was built;
			// the resulting exception is swallowed by the inner catch.
			try {
				in.close();
				bais.close();
			} catch (Exception e2) {
			}
		}
		
		return table;
	}

	/**
	 * Reads a short count, then for each header a UTF-16 name, a type byte and a value. Type 9
	 * values use readUtf16 and type 10 values use readUTFOrNull. Headers of any other type, or
	 * with a null value, are not stored. table.values is created only when the count is positive,
	 * so a count of zero or less leaves it null, and a read failure keeps whatever was stored
	 * before it.
	 */
	private final static void parseHeaders(ValueTable table, byte[] raw) {
		logger.debug("parseGMLHeaders --------------------- ");
		ByteArrayInputStream bais = new ByteArrayInputStream(raw);
		DataInputStream in = new DataInputStream(bais);
		String headValue = null;
		try {
			int headCount = in.readShort();
			if (headCount > 0) {
				// The count is used only as the initial capacity.
				table.values = new Hashtable(headCount);
				for (int i = 0; i < headCount; i++) {
					String headName = CommonUtil.readUtf16(in);
					int headType = in.readByte();
					// Another type has no value here; the previous header's must not carry over.
					headValue = null;
					if (headType == 9) {
						headValue = CommonUtil.readUtf16(in);
					} else if (headType == 10) {
						headValue = CommonUtil.readUTFOrNull(in);
					}
					
					logger.debug("Head key: " + headName + " ; value: " + headValue);
					
					if (headValue != null) {
						table.values.put(headName, headValue);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Reads a short count and that many named variables into a fresh table.items array of that
	 * length. A key name of "system" is cleared, so such variables add no counter. Every other
	 * non-null key name is passed to table.incrementCounter once per variable. readNamedVariable
	 * swallows its own errors, so a short block still yields an object for each slot, with the
	 * later fields left unset. A negative count throws at the allocation, and the catch leaves
	 * items as it was.
	 */
	private final static void parseVariables(ValueTable table, byte[] raw) {
		logger.debug("parseGMLVariables --------------------- ");

		ByteArrayInputStream bais = new ByteArrayInputStream(raw);
		DataInputStream in = new DataInputStream(bais);

		try {
			int varArrLen = in.readShort();
			
			table.items = new ProtocolValue[varArrLen];
			for (int i = 0; i < varArrLen; i++) {
				ProtocolValue pv = readNamedVariable(in);
				if (pv.keyName != null && pv.keyName.equals("system")) {
					pv.keyName = null;
				}
				table.items[i] = pv;
				if (pv.keyName != null) {
					table.incrementCounter(pv.keyName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Reads one attribute record for parseBodies: a property id into flags, the data type, a size
	 * hint only when the data type is 31, the value type, the value and an optional source string.
	 * The object is returned even when a read fails part way, with the fields not yet read left as
	 * constructed.
	 */
	private final static ProtocolValue readUntypedVariable(DataInputStream in) {
		ProtocolValue pv = null;
		try {
			pv = new ProtocolValue();
			
			// Property ids of zero or less are skipped by parseBodies.
			pv.flags = (short) CommonUtil.readShortOrDefault(in);

			pv.dataType = in.readByte();
			// Only type 31 carries the extra short; since the record has no field markers, reading
			// it for any other type would shift every later field.
			if (pv.dataType == 31) {
				pv.sizeHint = in.readShort();
			}

			pv.valueType = in.readByte();

			pv.setValue(readValue(pv.valueType, in));
			pv.sourceName = CommonUtil.readUTFOrNull(in);
		} catch (Exception e) {
		}
		return pv;
	}

	/**
	 * Reads the same record as readUntypedVariable, except that it starts with a UTF-16 variable
	 * name and an optional key name instead of a property id. Each read depends on the one before
	 * it, so the field order here is the record layout. Errors are swallowed and the partly filled
	 * object is returned.
	 */
	private final static ProtocolValue readNamedVariable(DataInputStream in) {
		ProtocolValue pv = null;
		
		try {
			pv = new ProtocolValue();
			
			pv.stringValue = CommonUtil.readUtf16(in);
			
			pv.keyName = CommonUtil.readUTFOrNull(in);
			pv.dataType = in.readByte();
			if (pv.dataType == 31) {
				pv.sizeHint = in.readShort();
			}
			
			pv.valueType = in.readByte();

			pv.setValue(readValue(pv.valueType, in));
			pv.sourceName = CommonUtil.readUTFOrNull(in);
		} catch (Exception e) {
		}
		return pv;
	}

	/**
	 * Decodes one value whose layout is chosen by valueType and returns it boxed or as an array.
	 * Array lengths are signed shorts, so a prefix above 32767 reads as negative, the allocation
	 * throws and the catch returns null; unknown codes and read failures also return null. Type 27
	 * widens shorts into an int array. Type 50 returns a two-element array of the frame type as
	 * decimal text and an optional string, for example {"3", text}.
	 */
	public final static Object readValue(int valueType, DataInputStream in) {
		int sz = 0;
		Object value = null;
		
		try {
			switch (valueType) {
			case 1:
				value = new Byte(in.readByte());
				break;
			case 2:
				value = new Boolean(in.readBoolean());
				break;
			case 4:
				value = new Short(in.readShort());
				break;
			case 5:
				value = new Integer(in.readInt());
				break;
			case 9:
				value = CommonUtil.readUtf16(in);
				break;
			case 10:
				value = CommonUtil.readUTFOrNull(in);
				break;
			case 21:
				sz = in.readShort();
				byte[] byteArr = new byte[sz];
				in.read(byteArr);
				value = byteArr;
				break;
			case 22:
				sz = in.readShort();
				boolean[] booleanArr = new boolean[sz];
				for (int i = 0; i < booleanArr.length; i++) {
					booleanArr[i] = in.readBoolean();
				}
				value = booleanArr;
				break;
			case 25:
				sz = in.readShort();
				int[] ia = new int[sz];
				for (int i = 0; i < ia.length; i++) {
					ia[i] = in.readInt();
				}
				value = ia;
				break;
			case 27:
				sz = in.readShort();
				int[] intArr = new int[sz];
				for (int i = 0; i < intArr.length; i++) {
					intArr[i] = in.readShort();
				}
				value = intArr;
				break;
			case 29:
				sz = in.readShort();
				String[] strArr = new String[sz];
				for (int i = 0; i < strArr.length; i++) {
					strArr[i] = CommonUtil.readUtf16(in);
				}
				value = strArr;
				break;
			case 30:
				sz = in.readShort();
				String[] muArr = new String[sz];
				for (int i = 0; i < muArr.length; i++) {
					muArr[i] = CommonUtil.readUTFOrNull(in);
				}
				value = muArr;
				break;
			case 50:
				byte frameType = in.readByte();
				value = new String[] { String.valueOf(frameType),
						CommonUtil.readUTFOrNull(in) };
				break;
			case 100:
				value = CommonUtil.readUTFOrNull(in);
				break;
			case 26:
				// Type 26 is a short tag plus an int length; a length of zero or less leaves the
				// bytes null inside the returned TypedBytes.
				short binaryType = in.readShort();
				int binaryLen = in.readInt();
				byte[] binaryData = null;
				if (binaryLen > 0) {
					binaryData = new byte[binaryLen];
					in.read(binaryData);
				}
				value = new TypedBytes(binaryType, binaryData);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Builds the widget list from the body block. The block holds a UTF-16 parent name shared by
	 * all components, then a count, then for each component its control name, component type,
	 * update mode, attributes and event scripts. Every component read, new or patched, is appended
	 * to table.list in stream order. An exception ends the loop and leaves the components read so
	 * far in the list.
	 */
	private final static void parseBodies(ValueTable table, byte[] raw) {
		
		logger.debug("parseGMLBodies --------------------- ");
		
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
		try {
			String parentName = CommonUtil.readUtf16(in);
			ProtocolValue pv_ = null;
			
			int bodyCount = CommonUtil.readShortOrDefault(in);
			table.list = new Vector(bodyCount);
			
			BufferedLogger.debug("--------------component count=" + bodyCount);

			for (int i = 0; i < bodyCount; i++) {
				String ctrlType = CommonUtil.readUtf16(in);
				logger.debug("compName : " + ctrlType);

				// compType picks the class in ComponentFactory and later selects the type-specific
				// branch in applyProperty.
				int compType = CommonUtil.readShortOrDefault(in);

				long time = System.currentTimeMillis();
				Widget obj = ComponentFactory.createComponent(ctrlType, compType);
				BufferedLogger.debug("create component=" + ctrlType + " time:" + (System.currentTimeMillis() - time));

				obj.type = compType;
				obj.parentName = parentName;
				
				// Modes 0 and 3 write visibility, enabled, selection and position straight into
				// fields; the other modes route these through UiManager2 and the engine's moveBy.
				obj.updateMode = CommonUtil.readByteOrZero(in);
				
				// update mode 2 patches an existing component with the same name
				if (obj.updateMode == 2) {
					// The lookup uses the name already set on the fresh widget; when nothing
					// matches, the fresh widget keeps mode 2 and is configured instead.
					Widget target = MessageProcessor.container.findComponent(obj.name);
					if (target != null) {
						obj = target;
						target.updateMode = 2;
					}
				}

				int attrCount = CommonUtil.readShortOrDefault(in);

				// Integer.MIN_VALUE marks a coordinate that no attribute supplied; both
				// coordinates are applied after all attributes are read, so the order of ids 21,
				// 22 and 23 in the stream does not matter.
				int objLeft = Integer.MIN_VALUE;
				int objTop = Integer.MIN_VALUE;

				for (int j = 0; j < attrCount; j++) {
					pv_ = readUntypedVariable(in);

					// Ids of zero or less are skipped before any mode 4 copy is made.
					if (pv_ == null || pv_.flags <= 0) {
						continue;
					}
					// Styles (mode 4) are copied later from this list by ComponentFactory.applyAttributes.
					if (obj.updateMode == 4) {
						if (obj.attributes == null)
							obj.attributes = new Vector();
						obj.attributes.addElement(pv_);
					}
					
					Object value = pv_.resolve();
					// Apart from sprite frames, applyProperty has no case for ids 1, 21, 22 or 23,
					// so this switch is where they take effect.
					switch (pv_.flags) {
					case 1:
						obj.text = CommonUtil.asText(value, null);
						break;
					case 21:
						obj.relativePos = CommonUtil.toBoolean(value, false);
						break;
					case 22:
						objLeft = CommonUtil.toInt(value, Integer.MIN_VALUE);
						break;
					case 23:
						objTop = CommonUtil.toInt(value, Integer.MIN_VALUE);
						break;
					}
					applyProperty(obj, pv_, value);
				}

				// Position is applied only when at least one coordinate arrived.
				if (objTop != Integer.MIN_VALUE || objLeft != Integer.MIN_VALUE) {
					if (obj.updateMode == 0 || obj.updateMode == 3) {
						// A coordinate that is not given stays 0 on the new widget, as in
						// ComponentFactory.applyAttributes.
						if (!obj.relativePos) {
							obj.x = objLeft == Integer.MIN_VALUE ? 0 : objLeft;
							obj.y = objTop == Integer.MIN_VALUE ? 0 : objTop;
						} else {
							obj.x = objLeft == Integer.MIN_VALUE ? 0 : objLeft;
							obj.y = objTop == Integer.MIN_VALUE ? 0 : objTop;
						}
					} else {
						// Example: a patched widget at x 40 that is given left 100 and no top
						// moves by (60, 0); with relativePos set, the current x comes from
						// relativeX() instead.
						int offsetX = 0;
						int offsetY = 0;
						if (objLeft != Integer.MIN_VALUE) {
							if (!obj.relativePos) {
								offsetX = objLeft - obj.x;
							} else {
								offsetX = objLeft - obj.relativeX();
							}
						}
						if (objTop != Integer.MIN_VALUE) {
							if (!obj.relativePos) {
								offsetY = objTop - obj.y;
							} else {
								offsetY = objTop - obj.relativeY();
							}
						}
						GameScreen.getEngine().moveBy(obj, offsetX, offsetY);
					}
				}

				int eventCount;
				// Each event is a name and a script; events whose script is null or empty are read
				// but not attached, although initScripts was sized for the full count.
				if ((eventCount = CommonUtil.readShortOrDefault(in)) > 0) {
					obj.initScripts(eventCount);
					for (int j = 0; j < eventCount; j++) {
						ScriptEvent event = new ScriptEvent(
								CommonUtil.readUTFOrNull(in));
						String script = CommonUtil.readUTFOrNull(in);
						if (script != null && script.length() > 0) {
							event.setScript(script);
							obj.addScript(event);
						}
					}
				}

				// In mode 2 this can be the existing widget found above, so the list may hold
				// widgets that are already in the container.
				table.list.addElement(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e2) {
			}
		}

	}

	// Property ids up to 52 are shared by every widget; larger ids depend on the component type.
	private static void applyProperty(Widget obj, ProtocolValue pv_, Object value) {
		// Sprite frames (value type 50) are handled apart from the id switches: a null frame
		// removes the icon whose id equals the property id, and in mode 2 a frame first removes
		// any icon with its own id and is then added.
		if (pv_.valueType == 50) {
			SpriteFrame sf = (SpriteFrame) value;
			if (sf == null) {
				obj.removeIcon(pv_.flags);
			} else {
				if (obj.updateMode == 2) {
					obj.removeIcon(sf.id);
				}
				obj.addPart(sf);
			}
		} else {
			switch (pv_.flags) {
			case 2:
				obj.setText(CommonUtil.asText(value, null));
				break;
			case 3:
				obj.description = CommonUtil.asText(value, null);
				break;
			case 6:
				obj.setChecked(CommonUtil.toBoolean(value, false));
				break;
			case 7:
				obj.focusable = CommonUtil.toBoolean(value, true);
				break;
			case 8: {
				boolean visible = CommonUtil.toBoolean(value, true);
				// Outside modes 0 and 3, visibility goes through UiManager2.setActive instead of
				// the field.
				if (obj.updateMode != 0 && obj.updateMode != 3) {
					GameScreen.getEngine();
					UiManager2.setActive(obj, visible);
					break;
				}
				obj.visible = visible;
				break;
			}
			case 9: {
				boolean enabled = CommonUtil.toBoolean(value, false);
				// Same split as visibility; only the direct path calls refresh.
				if (obj.updateMode != 0 && obj.updateMode != 3) {
					GameScreen.getEngine();
					UiManager2.setEnabled(obj, enabled);
					break;
				}
				obj.enabled = enabled;
				obj.refresh();
				break;
			}
			case 10:
				obj.transparent = CommonUtil.toBoolean(value, false);
				break;
			case 11:
				obj.showBorder = CommonUtil.toBoolean(value, true);
				break;
			case 12: {
				boolean selectable = CommonUtil.toBoolean(value, true);
				if (obj.updateMode != 0 && obj.updateMode != 3) {
					GameScreen.getEngine();
					UiManager2.setSelected(obj, selectable);
					break;
				}
				obj.selected = selectable;
				obj.refresh();
				break;
			}
			case 13:
				obj.gradient = CommonUtil.toBoolean(value, false);
				break;
			case 14:
				obj.itemPageMode = CommonUtil.toBoolean(value, false);
				break;
			case 15:
				// Id 15 sets the text and background colors to the same value; a later id 16 can
				// then set the background alone.
				obj.color = CommonUtil.toInt(value, 0);
				obj.bgColor = CommonUtil.toInt(value, 0);
				break;
			case 16:
				obj.bgColor = CommonUtil.toInt(value, 0);
				break;
			case 17:
				obj.heightAutofit = CommonUtil.toBoolean(value, false);
				break;
			case 18:
				obj.widthAutofit = CommonUtil.toBoolean(value, true);
				break;
			case 19:
				obj.shortcut = CommonUtil.toBoolean(value, false);
				break;
			case 20:
				obj.navigable = CommonUtil.toBoolean(value, false);
				break;
			case 24:
				obj.clipping = CommonUtil.toBoolean(value, true);
				break;
			case 25:
				obj.width = CommonUtil.toInt(value, 0);
				break;
			case 26:
				obj.height = CommonUtil.toInt(value, 0);
				break;
			case 27:
				obj.minWidth = CommonUtil.toInt(value, 0);
				break;
			case 28:
				obj.minHeight = CommonUtil.toInt(value, 0);
				break;
			case 29:
				obj.hAlign = (byte) CommonUtil.toInt(value, Widget.ALIGN_NONE);
				break;
			case 30:
				obj.vAlign = (byte) CommonUtil.toInt(value, Widget.ALIGN_NONE);
				break;
			// Id 31 sets all four paddings at once, and attributes apply in stream order, so 31
			// with 4 followed by 33 with 6 leaves the right padding at 6 and the other three at 4.
			case 31:
				obj.paddingTop = CommonUtil.toInt(value, 0);
				obj.paddingRight = obj.paddingTop;
				obj.paddingBottom = obj.paddingTop;
				obj.paddingLeft = obj.paddingTop;
				break;
			case 32:
				obj.paddingTop = CommonUtil.toInt(value, 0);
				break;
			case 33:
				obj.paddingRight = CommonUtil.toInt(value, 0);
				break;
			case 34:
				obj.paddingBottom = CommonUtil.toInt(value, 0);
				break;
			case 35:
				obj.paddingLeft = CommonUtil.toInt(value, 0);
				break;
			case 36:
				obj.subVisible = CommonUtil.toBoolean(value, false);
				break;
			case 37:
				obj.subWidth = CommonUtil.toInt(value, 0);
				break;
			case 38:
				obj.subHeight = CommonUtil.toInt(value, 0);
				break;
			case 39:
				// relativeMargin only affects ids 41 and 42 that arrive after it, because those
				// add the parent's position at the moment they are applied.
				obj.relativeMargin = CommonUtil.toBoolean(value, false);
				break;
			case 40:
				obj.subBackgroundVisible = CommonUtil.toBoolean(value, false);
				break;
			case 41:
				// Example: with relativeMargin set and a parent at x 30, a value of 10 stores 40.
				obj.marginLeft = (obj.relativeMargin ? obj.parentX() : 0)
						+ CommonUtil.toInt(value, 0);
				break;
			case 42:
				obj.marginTop = (obj.relativeMargin ? obj.parentY() : 0)
						+ CommonUtil.toInt(value, 0);
				break;
			case 43:
				obj.marginRight = CommonUtil.toInt(value, 0);
				break;
			case 44:
				obj.marginBottom = CommonUtil.toInt(value, 0);
				break;
			case 45:
				obj.itemHeight = CommonUtil.toInt(value, -1);
				break;
			case 46:
				obj.maxPageItems = CommonUtil.toInt(value, -1);
				break;
			case 47:
				obj.playTimes = (short) CommonUtil.toInt(value, 1);
				break;
			case 48:
				obj.keepAlive = CommonUtil.toBoolean(value, false);
				break;
			case 49:
				obj.fixed = CommonUtil.toBoolean(value, false);
				break;
			case 50:
				obj.percentLayout = CommonUtil.toBoolean(value, false);
				break;
			case 51:
				obj.itemStyles = CommonUtil.asIntArray(value);
				break;
			case 52:
				obj.tipText = CommonUtil.asText(value, null);
				
				// The source string holds |-separated settings that are lowercased and trimmed
				// before matching, for example "disptime=2000|textcolor=255". Each substring
				// offset equals the length of its prefix, and toInt is given the fallback used
				// when the number cannot be read.
				if (obj.tipText != null && pv_.sourceName != null) {
					String[] settings = CommonUtil.splitChar(pv_.sourceName, '|');
					for (int j1 = 0; j1 < settings.length; j1++) {
						settings[j1] = settings[j1].toLowerCase().trim();
						if (settings[j1].startsWith("disptime=")) {
							obj.delayMs = CommonUtil.toInt(settings[j1].substring(9), 1500);
						} else if (settings[j1].startsWith("bgcolor=")) {
							obj.tipBgColor = CommonUtil.toInt(settings[j1].substring(8), 16777185);
						} else if (settings[j1].startsWith("bordercolor=")) {
							obj.tipBorderColor = CommonUtil.toInt(settings[j1].substring(12), 0);
						} else if (settings[j1].startsWith("textcolor=")) {
							obj.tipTextColor = CommonUtil.toInt(settings[j1].substring(10), 0);
						}
					}
				}
				break;
			}
		}

		// This second switch runs for every attribute after the shared one and is keyed by
		// component type. The casts rely on ComponentFactory returning the matching class for each
		// type; a ClassCastException here propagates to parseBodies and ends its loop.
		switch (obj.type) {
		case 1:
			TextInput edit = ((TextInput) obj);
			switch (pv_.flags) {
			case 1201:
				edit.fontSize = CommonUtil.toFontSize(CommonUtil.toInt(value, 0));
				break;
			case 1202:
				edit.fontStyle = CommonUtil.toInt(value, 0);
				break;
			case 1205:
				edit.setText(CommonUtil.asText(value, null));
				break;
			case 1210:
				// Ids 1210 to 1213 fill indexes 0 to 3 of colors.
				edit.colors[0] = CommonUtil.toInt(value, 0);
				break;
			case 1211:
				edit.colors[1] = CommonUtil.toInt(value, 0);
				break;
			case 1212:
				edit.colors[2] = CommonUtil.toInt(value, 0);
				break;
			case 1213:
				edit.colors[3] = CommonUtil.toInt(value, 0);
				break;
			case 1302:
				edit.verticalAlign = (byte) CommonUtil.toInt(value, Widget.ALIGN_VCENTER);
				break;
			case 1303:
				edit.horizontalAlign = (byte) CommonUtil.toInt(value, Widget.ALIGN_LEFT);
				break;
			case 1304:
				edit.textInsetX = CommonUtil.toInt(value, 0);
				break;
			case 1305:
				edit.textInsetY = CommonUtil.toInt(value, 0);
				break;
			case 1501:
				edit.inputMode = CommonUtil.toInt(value, 0);
				break;
			case 1502:
				edit.title = CommonUtil.asText(value, null);
				break;
			case 1503:
				edit.label = CommonUtil.asText(value, null);
				break;
			case 1504:
				edit.maxLength = CommonUtil.toInt(value, 70);
				break;
			case 1505:
				edit.buttonMode = CommonUtil.toInt(value, 2);
				break;
			case 1506:
				edit.okLabel = CommonUtil.asText(value, null);
				break;
			case 1507:
				edit.cancelLabel = CommonUtil.asText(value, null);
				break;
			case 1508:
				edit.blinkPeriod = CommonUtil.toInt(value, 20);
				break;
			case 1509:
				edit.blinkOn = CommonUtil.toInt(value, 12);
				break;
			case 1510:
				edit.cursorColor = CommonUtil.toInt(value, 0);
				break;
			case 1511:
				edit.cursorShadowColor = CommonUtil.toInt(value, 0);
				break;
			case 1512:
				edit.cursorGap = CommonUtil.toInt(value, 2);
				break;
			case 1513:
				edit.isPassword = CommonUtil.toBoolean(value, false);
				break;
			case 1514:
				edit.hasEmoticons = CommonUtil.toBoolean(value, false);
				break;
			case 1515:
				edit.emoticonCommandLabel = CommonUtil.asText(value, null);
				break;
			case 1516:
				edit.insertEmoticonTitle = CommonUtil.asText(value, null);
				break;
			case 1517:
				edit.insertEmoticonLabel = CommonUtil.asText(value, null);
				break;
			case 1518:
				edit.emoticonWidth = CommonUtil.toInt(value, 0);
				break;
			case 1519:
				edit.emoticonHeight = CommonUtil.toInt(value, 0);
				break;
			case 1520:
				edit.emoticonAltTexts = CommonUtil.asStringArray(value);
				break;
			case 1905:
				edit.setEmoticonSheet(CommonUtil.asImage(value));
				break;
			}
			break;
		case 2:
			ToggleText toggle = ((ToggleText) obj);
			switch (pv_.flags) {
			case 1201:
				toggle.fontSize = CommonUtil.toFontSize(CommonUtil.toInt(value, 0));
				break;
			case 1202:
				toggle.fontStyle = CommonUtil.toInt(value, 0);
				break;
			case 1205:
				toggle.text = CommonUtil.asText(value, null);
				break;
			case 1209:
				toggle.autoColor = CommonUtil.toBoolean(value, true);
				break;
			case 1210:
				// Index 0 of textColors defaults to 0, while indexes 1 to 3 and all four shadow
				// colors default to -1.
				toggle.textColors[0] = CommonUtil.toInt(value, 0);
				break;
			case 1211:
				toggle.textColors[1] = CommonUtil.toInt(value, -1);
				break;
			case 1212:
				toggle.textColors[2] = CommonUtil.toInt(value, -1);
				break;
			case 1213:
				toggle.textColors[3] = CommonUtil.toInt(value, -1);
				break;
			case 1214:
				toggle.shadowColors[0] = CommonUtil.toInt(value, -1);
				break;
			case 1215:
				toggle.shadowColors[1] = CommonUtil.toInt(value, -1);
				break;
			case 1216:
				toggle.shadowColors[2] = CommonUtil.toInt(value, -1);
				break;
			case 1217:
				toggle.shadowColors[3] = CommonUtil.toInt(value, -1);
				break;
			case 1301:
				toggle.toggleState = (byte) CommonUtil.toInt(value, 0);
				break;
			case 1302:
				toggle.vAlign = (byte) CommonUtil.toInt(value, Widget.ALIGN_VCENTER);
				break;
			case 1303:
				toggle.hAlign = (byte) CommonUtil.toInt(value, Widget.ALIGN_HCENTER);
				break;
			case 1304:
				toggle.xOffset = CommonUtil.toInt(value, 0);
				break;
			case 1305:
				toggle.yOffset = CommonUtil.toInt(value, 0);
				break;
			}
			break;
		case 3:
			ScrollableLabel label = ((ScrollableLabel) obj);

			switch (pv_.flags) {
			case 1003:
				label.setLineOffset(CommonUtil.toInt(value, -1));
				break;
			case 1201:
				label.fontSize = CommonUtil.toFontSize(CommonUtil.toInt(value, 0));
				break;
			case 1202:
				label.fontStyle = CommonUtil.toInt(value, 0);
				break;
			case 1203:
				label.lineHeight = CommonUtil.toInt(value, -1);
				break;
			case 1204:
				label.firstLineIndent = CommonUtil.toInt(value, 0);
				break;
			case 1205:
				label.setText(CommonUtil.asText(value, null));
				break;
			case 1206:
				label.wrap = CommonUtil.toBoolean(value, true);
				break;
			case 1207:
				label.align = (byte) CommonUtil.toInt(value, 0);
				break;
			case 1208:
				label.scrollMode = (byte) CommonUtil.toInt(value, 1);
				break;
			case 1209:
				label.fillDefaultColors = CommonUtil.toBoolean(value, true);
				break;
			case 1210:
				label.fillColors[0] = CommonUtil.toInt(value, 0);
				break;
			case 1211:
				label.fillColors[1] = CommonUtil.toInt(value, -1);
				break;
			case 1212:
				label.fillColors[2] = CommonUtil.toInt(value, -1);
				break;
			case 1213:
				label.fillColors[3] = CommonUtil.toInt(value, -1);
				break;
			case 1214:
				label.outlineColors[0] = CommonUtil.toInt(value, -1);
				break;
			case 1215:
				label.outlineColors[1] = CommonUtil.toInt(value, -1);
				break;
			case 1216:
				label.outlineColors[2] = CommonUtil.toInt(value, -1);
				break;
			case 1217:
				label.outlineColors[3] = CommonUtil.toInt(value, -1);
				break;
			case 1218:
				label.autoScroll = CommonUtil.toBoolean(value, false);
				break;
			case 1219:
				label.scrollStep = CommonUtil.toInt(value, 1);
				break;
			case 1220:
				label.scrollDelay = CommonUtil.toInt(value, 0);
				break;
			case 1221:
				label.autoScrollMode = (byte) CommonUtil.toInt(value, 1);
				break;
			case 1222:
				label.wrapScroll = CommonUtil.toBoolean(value, false);
				break;
			case 1223:
				label.scrollEnabled = CommonUtil.toBoolean(value, true);
				break;
			case 1224:
				label.editable = CommonUtil.toBoolean(value, false);
				break;
			case 1225:
				label.icon = CommonUtil.asImage(value);
				break;
			case 1226:
				label.iconGap = CommonUtil.toInt(value, 2);
				break;
			case 1227:
				label.pageStep = CommonUtil.toInt(value, -1);
				break;
			case 1501:
				label.inputConstraints = CommonUtil.toInt(value, 0);
				break;
			case 1503:
				label.title = CommonUtil.asText(value, null);
				break;
			case 1504:
				label.maxChars = CommonUtil.toInt(value, 2000);
				break;
			case 1505:
				label.maxLines = CommonUtil.toInt(value, 2);
				break;
			case 1506:
				label.okLabel = CommonUtil.asText(value, null);
				break;
			case 1507:
				label.cancelLabel = CommonUtil.asText(value, null);
				break;
			}
			break;
		case 4: {
			LayoutControl grid = (LayoutControl) obj;
			switch (pv_.flags) {
			case 1001:
				grid.mode = (byte) CommonUtil.toInt(value, 3);
				break;
			case 1002:
				grid.fixedSize = CommonUtil.toBoolean(value, false);
				break;
			case 1003:
				grid.verticalGap = CommonUtil.toInt(value, 0);
				break;
			case 1004:
				grid.horizontalGap = CommonUtil.toInt(value, 0);
				break;
			case 1005:
				grid.columns = CommonUtil.toInt(value, 1);
				break;
			case 1006:
				grid.rows = CommonUtil.toInt(value, 1);
				break;
			}
		}
			break;
		case 8:
			ListControl list = ((ListControl) obj);
			switch (pv_.flags) {
			case 1002:
				list.fixedSize = CommonUtil.toBoolean(value, false);
				break;
			case 1003:
				list.gap = CommonUtil.toInt(value, 0);
				break;
			case 1101:
				list.scrollToFocus = CommonUtil.toBoolean(value, false);
				break;
			case 1102:
				list.activeColor = CommonUtil.toInt(value, -1);
				break;
			case 1103:
				list.inactiveColor = CommonUtil.toInt(value, -1);
				break;
			}
			break;
		case 11:
			SpriteAnimation sprite = ((SpriteAnimation) obj);
			switch (pv_.flags) {
			case 1701:
				sprite.playing = CommonUtil.toBoolean(value, true);
				break;
			case 1702:
				sprite.image = CommonUtil.asImage(value);
				break;
			case 1703:
				sprite.drawMode = (byte) CommonUtil.toInt(value, 0);
				break;
			case 1704:
				sprite.setFramePositions(CommonUtil.asIntArray(value));
				break;
			case 1705:
				sprite.setFrameOffsets(CommonUtil.asIntArray(value));
				break;
			case 1706:
				sprite.setFrameSizes(CommonUtil.asIntArray(value));
				break;
			case 1707:
				sprite.setSequences(CommonUtil.asText(value, null));
				break;
			case 1708:
				sprite.setSequence(CommonUtil.toInt(value, -1));
				break;
			case 1709:
				sprite.frameDelay = CommonUtil.toInt(value, 1);
				break;
			case 1710:
				sprite.repeatCount = CommonUtil.toInt(value, -1);
				break;
			case 1711:
				sprite.repeatInterval = CommonUtil.toInt(value, 0);
				break;
			}
			break;
		case 17:
			ChatPanel chat = ((ChatPanel) obj);

			switch (pv_.flags) {

			case 1901:
				String[] selectItems = CommonUtil
						.splitString(CommonUtil.asText(value, ""),
								"|");
				if (selectItems.length > 1) {
					CommonUtil.toInt(selectItems[1],
							0x00ffffff);
				}
				break;
			case 1902:
				chat.setText(String.valueOf(CommonUtil.toInt(value, 0)));
				break;
			case 1904:
				chat.lineSpacing = CommonUtil.toInt(value, 2);
				break;
			case 1905:
				chat.faceImage = CommonUtil.asImage(value);
				break;
			case 1906:
				chat.faceStrings = CommonUtil.asStringArray(value);
				break;
			case 1907:
				chat.backgroundImage = CommonUtil.asImage(value);
				break;
			case 1908:
				chat.cellWidth = CommonUtil.toInt(value, 20);
				break;
			case 1909:
				chat.cellHeight = CommonUtil.toInt(value, 20);
				break;
			case 1910:
				chat.maxMessages = CommonUtil.toInt(value, 50);
				break;
			case 1911:
				chat.setMaxChars(CommonUtil.toInt(value, 70));
				break;
			case 1912:
				chat.inputPanelHeight = CommonUtil.toInt(value, 70);
				break;
			case 1913:
				chat.styleFlags = CommonUtil.toInt(value, 0x6cb2);
				break;
			case 1914:
				chat.defaultColor = CommonUtil.toInt(value, 0x207ab5);
				break;
			case 1915:
				chat.defaultFlag = CommonUtil.toInt(value, 0);
				break;
			case 1916:
				chat.requestUrl = CommonUtil.asText(value, null);
				break;
			}

			// Any id from 1950 to 1999 queues one message built from the value as a string array;
			// the exact id within that range is not kept.
			if (pv_.flags >= 1950 && pv_.flags <= 1999) {
				chat.enqueueMessage(CommonUtil.asStringArray(value));
			}

			break;
		case 21: {
			ScrollBar sbar = (ScrollBar) obj;
			switch (pv_.flags) {
			case 1401:
				sbar.orientation = (byte) CommonUtil.toInt(value, 0);
				break;
			case 1402:
				sbar.offsetX = CommonUtil.toInt(value, 0);
				break;
			case 1403:
				sbar.offsetY = CommonUtil.toInt(value, 0);
				break;
			case 1404:
				sbar.length = CommonUtil.toInt(value, 0);
				break;
			case 1405:
				sbar.trackImage = CommonUtil.asImage(value);
				break;
			case 1406:
				sbar.autoHide = CommonUtil.toBoolean(value, false);
				break;
			case 1407:
				sbar.sizeMode = (byte) CommonUtil.toInt(value, 0);
				break;
			case 1408:
				sbar.startImage = CommonUtil.asImage(value);
				break;
			case 1409:
				sbar.endImage = CommonUtil.asImage(value);
				break;
			case 1410:
				sbar.minThumbSize = CommonUtil.toInt(value, 0);
				break;
			}

		}
			break;
		case 22:
			ScrollLayout scrollLayout = (ScrollLayout) obj;
			switch (pv_.flags) {
			case 1001:
				scrollLayout.layoutMode = (byte) CommonUtil.toInt(value, 3);
				break;
			case 1002:
				scrollLayout.tight = CommonUtil.toBoolean(value, false);
				break;
			case 1601:
				scrollLayout.gap = CommonUtil.toInt(value, 0);
				break;
			case 1603:
				scrollLayout.direction = (byte) CommonUtil.toInt(value, 0);
				break;
			case 1604:
				scrollLayout.setOffset(CommonUtil.toInt(value, 0));
				break;
			case 1605:
				scrollLayout.speed = CommonUtil.toInt(value, 1);
				break;
			case 1606:
				scrollLayout.stepLimit = CommonUtil.toInt(value, -1);
				break;
			case 1607:
				scrollLayout.pauseMillis = CommonUtil.toInt(value, 0);
				break;
			case 1608:
				scrollLayout.frameDivisor = CommonUtil.toInt(value, 1);
				break;
			}
			break;
		case 23:
			CarouselMenu carousel = (CarouselMenu) obj;
			switch (pv_.flags) {
			case 1004:
				carousel.gap = CommonUtil.toInt(value, 0);
				break;
			case 1605:
				carousel.scrollStep = CommonUtil.toInt(value, 2);
				break;
			case 1801:
				carousel.setLabels(CommonUtil.asStringArray(value));
				break;
			case 1802:
				carousel.selectedIndex = CommonUtil.toInt(value, 0);
				break;
			case 1803:
				carousel.arrowImages[0] = CommonUtil.asImage(value);
				break;
			case 1804:
				carousel.arrowImages[1] = CommonUtil.asImage(value);
				break;
			case 1805:
				carousel.arrowYs[0] = CommonUtil.toInt(value, 0);
				break;
			case 1806:
				carousel.arrowYs[1] = CommonUtil.toInt(value, 0);
				break;
			case 1807:
				carousel.normalYs = CommonUtil.asIntArray(value);
				break;
			case 1808:
				carousel.selectedYs = CommonUtil.asIntArray(value);
				break;
			case 1809:
				carousel.setLeftButtonImage(0, CommonUtil.asImage(value));
				break;
			case 1810:
				carousel.setLeftButtonImage(1, CommonUtil.asImage(value));
				break;
			case 1811:
				carousel.setRightButtonImage(0, CommonUtil.asImage(value));
				break;
			case 1812:
				carousel.setRightButtonImage(1, CommonUtil.asImage(value));
				break;

			case 1813:
				carousel.leftButtonPos = CommonUtil.asIntArray(value);
				break;
			case 1814:
				carousel.rightButtonPos = CommonUtil.asIntArray(value);
				break;
			}

			// Ids 1840 to 1859 set normal images 0 to 19, and ids 1860 to 1879 set selected images
			// 0 to 19; for example, 1845 sets normal image 5 and 1861 sets selected image 1.
			if (pv_.flags >= 1840 && pv_.flags <= 1859) {
				carousel.setNormalImage(pv_.flags - 1840, CommonUtil.asImage(value));
			} else if (pv_.flags >= 1860 && pv_.flags <= 1879) {
				carousel.setSelectedImage(pv_.flags - 1860, CommonUtil.asImage(value));
			}
			break;
		case 24:
			TimerControl timer = (TimerControl) obj;
			if (pv_.flags == 2001) {
				// The duration is read as a long.
				timer.duration = CommonUtil.toLong(value, 0L);
			} else if (pv_.flags == 2002) {
				timer.running = CommonUtil.toBoolean(value, true);
			}
			break;
		case 25:
			StepProgressBar pbar = ((StepProgressBar) obj);
			switch (pv_.flags) {
			case 2101:
				pbar.style = (byte) CommonUtil.toInt(value, 0);
				break;
			case 2102:
				pbar.fillImage = CommonUtil.asImage(value);
				break;
			case 2103:
				pbar.setStepValues(CommonUtil.asByteArray(value));
				break;
			case 2104:
				pbar.setSegmentCount(CommonUtil.toInt(value, 1));
				break;
			}
			// Ids 2105 to 2108 set segment images 0 to 3; for example, 2107 sets image 2.
			if (pv_.flags >= 2105 && pv_.flags <= 2108) {
				pbar.setSegmentImage(pv_.flags - 2105, CommonUtil.asImage(value));
			}
			break;

		case 26:
			PagedListPanel pagedList = ((PagedListPanel) obj);
			switch (pv_.flags) {
			case 1003:
				pagedList.pageGap = CommonUtil.toInt(value, 0);
				break;
			case 1004:
				pagedList.itemGap = CommonUtil.toInt(value, 0);
				break;
			case 1222:
				pagedList.autoScroll = CommonUtil.toBoolean(value, false);
				break;
			case 2201:
				pagedList.borderColor = CommonUtil.toInt(value, -1);
				break;
			case 2202:
				pagedList.fillColor = CommonUtil.toInt(value, -1);
				break;
			case 2203:
				pagedList.cornerRadius = CommonUtil.toInt(value, 0);
				break;
			case 2204:
				pagedList.groupSpacing = CommonUtil.toInt(value, 0);
				break;
			case 2205:
				pagedList.setRowHeights(CommonUtil.asIntArray(value));
				break;
			case 2206:
				pagedList.setRowAlignments(CommonUtil.asIntArray(value));
				break;
			}
			break;
		case 27:
			ImageControl image = ((ImageControl) obj);
			switch (pv_.flags) {
			case 2301:
				image.url = CommonUtil.asText(value, null);
				break;
			case 2302:
				image.imageWidth = CommonUtil.toInt(value, 0);
				break;
			case 2303:
				image.imageHeight = CommonUtil.toInt(value, 0);
				break;
			case 2304:
				image.borderColor = CommonUtil.toInt(value, 13224393);
				break;
			case 2305:
				image.fillColor = CommonUtil.toInt(value, 16777198);
				break;
			case 2306:
				image.onImageLoaded(CommonUtil.asImage(value));
				break;
			}
			break;
		case 28:
			SoundControl sound = ((SoundControl) obj);
			switch (pv_.flags) {
			case 1710:
				sound.loopCount = CommonUtil.toInt(value, 1);
				break;
			case 2401:
				sound.format = CommonUtil.toInt(value, 1);
				break;
			case 2402:
				// An unresolved value (null) leaves no data instead of ending the page here.
				sound.data = value == null ? null : ((TypedBytes) value).bytes;
				break;
			case 2403:
				sound.autoStart = CommonUtil.toBoolean(value, false);
				break;
			case 2404:
				// The volume falls back to GameSettings.defaultVolume when the value cannot be
				// read as a number.
				sound.defaultVolume = CommonUtil.toInt(value, GameSettings.defaultVolume);
				break;
			}
			break;
		case 29:
			CameraCapture camera = ((CameraCapture) obj);
			switch (pv_.flags) {
			case 1502:
				camera.title = CommonUtil.asText(value, null);
				break;
			case 2501:
				camera.snapshotWidth = CommonUtil.toInt(value, 0);
				break;
			case 2502:
				camera.snapshotHeight = CommonUtil.toInt(value, 0);
				break;
			}
			break;
		case 30:
			if (pv_.flags == 1502) {
				CommonUtil.asText(value, "");
			}
			break;
		default:
			break;

		}
	}

	/**
	 * Adds the headers sent with a request. On the first call it resets the request counter and
	 * adds stored keys, resource versions, cookies, platform, screen, memory, store and font
	 * facts. Every call then adds the RecordCache listing and a fresh request id, so the first
	 * request after a reset carries id "0" and the next carries "1".
	 */
	public final static void fillSystemHeaders(ValueTable table,
			boolean firstTime) {

		if (firstTime) {
			requestSeq = 0L;
			PalmStore store = PalmStore.getInstance();
			// Each saved cookie is added as its own header, using the stored key and value.
			Hashtable cookieTable = store.loadTable("_cookie_");

			String usedRmsKeys = store.listKeys();
			String usedResKeys = store.loadString("_resVerInfo");

			// An empty or null listing is left out instead of being sent as an empty string.
			if (usedRmsKeys != null && usedRmsKeys.length() > 0) {
				table.putValue("_rms_allkeys", usedRmsKeys);
			}
			
			if (usedResKeys != null && usedResKeys.length() > 0) {
				table.putValue("_rms_resVerInfo", usedResKeys);
			}

			Enumeration enu = cookieTable.keys();
			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();
				table.putValue(key, cookieTable.get(key));
			}

			table.putValue("_sys_microedition.platform", GameSettings.title);

			StringBuffer bf = new StringBuffer();
			// Protocols are joined with a trailing ";", so {"http", "file"} becomes "http;file;";
			// when there are none, the header is left out.
			String[] protocols = Manager.getSupportedProtocols(null);
			
			if (protocols != null && protocols.length > 0) {
				for (int i = 0; i < protocols.length; i++) {
					bf.append(protocols[i]+";");
				}
			}
			
			
			if (bf.length() > 0) {
				table.putValue("_sys_supportedProtocols", bf.toString());
			}
			
			table.putValue("_sys_screen.width", new Integer(
					GameSettings.screenWidth));
			table.putValue("_sys_screen.height", new Integer(
					GameSettings.screenHeight));
			table.putValue("_sys_screen.alpha", new Integer(
					MainMIDlet.getDisplay().numAlphaLevels()));
			table.putValue("_sys_screen.color", new Integer(
					MainMIDlet.getDisplay().numColors()));
			table.putValue("_sys_heapSize", new Integer(
					MainMIDlet.memoryKb));

			table.putValue("_sys_ver", "1.0.0");
			table.putValue("_sys_channel", "000000");
			table.putValue("_sys_assignedMobile", "none");
			
			table.putValue("_sys_rms_used", new Integer(
					PalmStore.getInstance().getSize()));
			table.putValue("_sys_rms_free", new Integer(
					PalmStore.getInstance().getAvailableSize()));
			table.putValue("_sys_encoding", System
					.getProperty("microedition.encoding"));
			table.putValue("_sys_defaultFont.width", new Integer(
					CommonUtil.measureCjkCharWidth(GameSettings.defaultFont)));
			table.putValue("_sys_defaultFont.height", new Integer(
					GameSettings.defaultFont.getHeight()));
			table.putValue("_sys_gameKind", new Integer(-1));
			table.putValue("_sys_locale", "en_US");
			table.putValue("_sys_pim.version", System
					.getProperty("microedition.pim.version"));

			// Pairs with either half null are skipped; the others are sent with the first element
			// as the key and the second as the value.
			String[][] resVersions = CommonUtil.loadAttachInfo();
			if (resVersions != null) {
				for (int i = 0; i < resVersions.length; i++) {
					if (resVersions[i][0] == null || resVersions[i][1] == null) {
						continue;
					}
					table.putValue(resVersions[i][0], resVersions[i][1]);
				}
				
			}
		}

		// Runs on every call, not only the first, so each request reports the current cache
		// listing and the next id.
		rmsUiState = RecordCache.getInstance().listEntries();

		table.putValue("_sys_rms_ui", rmsUiState);
		table.putValue("_sys_req_id", String.valueOf(nextRequestId()));
	}

	/**
	 * Serializes table.values into a request packet. The packet holds a stream header, a length
	 * placeholder, three fixed bytes, 16 zero bytes, two random seeds, the header count, and each
	 * key with a tagged value. The buffer is then masked, encrypted and patched with its length.
	 * On failure the exception is printed and the buffer built so far is returned, or null if the
	 * failure came before the bytes were taken from the stream.
	 */
	public final static byte[] encode(ValueTable table) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bao);

		byte[] bodyBytes = null;
		Hashtable headers = table.values;
		int headerCount = table.values == null ? 0 : table.values.size();
		
		try {
			out.write(ConfigTables.GML_STREAM_HEADER);
			out.writeInt(0);

			out.writeByte(1);
			out.writeByte(0);
			out.writeByte(0);
			out.write(new byte[16]);

			// seed1 is any byte and picks the mask operation through its absolute value modulo 4.
			// seed2 lies in 1 to 255 before the byte cast, so the mask byte is never zero; for
			// example, a remainder of -200 gives 201, which is stored as -55.
			byte seed1 = (byte) random.nextInt();
			byte seed2 = (byte) (Math.abs(random.nextInt() % 255) + 1);

			out.write(seed1);
			out.write(seed2);

			out.writeInt(headerCount);

			Enumeration enu = headers.keys();
			
			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();
				Object value = headers.get(key);

				out.writeUTF(key);

				// Each supported value class gets its own tag; any other class is sent as its
				// toString text with the string tag.
				if (value instanceof String) {
					writeStringValue(out, (String) value);
				} else if (value instanceof Integer) {
					writeIntValue(out, ((Integer) value).intValue());
				} else if (value instanceof TypedBytes) {
					TypedBytes tb = (TypedBytes) value;
					writeBlobValue(out, tb.type, tb.bytes);
				} else if (value instanceof Byte) {
					writeByteValue(out, ((Byte) value).byteValue());
				} else if (value instanceof String[]) {
					writeStringArray(out, (String[]) value);
				} else {
					writeStringValue(out, value.toString());
				}
			}

			bodyBytes = bao.toByteArray();

			// Masking runs on the whole buffer first, so the bytes later handed to the cipher are
			// already masked.
			applyMask(bodyBytes, Math.abs(seed1), seed2);

			// everything after the first 27 bytes is encrypted and written back from offset 11
			byte[] plainData = new byte[bodyBytes.length - 27];
			
			System.arraycopy(bodyBytes, 27, plainData, 0,
					plainData.length);
			
			// The key is GameSettings.dataBytes when it is set, and ConfigTables.codeBytes
			// otherwise.
			byte[] encrypted = cipher.encrypt(
					plainData,
					GameSettings.dataBytes == null ? ConfigTables.codeBytes
							: GameSettings.dataBytes);

			System.arraycopy(encrypted, 0, bodyBytes, 11, encrypted.length);

			// The length field counts everything after the stream header and is written
			// big-endian; a length of 300 gives the four bytes 0, 0, 1, 44.
			int len = bodyBytes.length
					- ConfigTables.GML_STREAM_HEADER.length;

			bodyBytes[ConfigTables.GML_STREAM_HEADER.length + 0] = (byte) ((len & 0xff000000) >> 24);
			bodyBytes[ConfigTables.GML_STREAM_HEADER.length + 1] = (byte) ((len & 0xff0000) >> 16);
			bodyBytes[ConfigTables.GML_STREAM_HEADER.length + 2] = (byte) ((len & 0xff00) >> 8);
			bodyBytes[ConfigTables.GML_STREAM_HEADER.length + 3] = (byte) (len & 0xff);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				bao.close();
			} catch (Exception e) {
			}
		}

		return bodyBytes;
	}

	/**
	 * Changes every byte from index 29 on in place with one of four operations chosen by mod: 0
	 * inverts all bits, 1 XORs with the seed, 2 adds the seed and 3 subtracts it, all wrapping
	 * within a byte. Example: a mod of 7 gives 3, so the seed is subtracted from each byte.
	 */
	private static void applyMask(byte[] data, int mod, byte seed) {
		mod = Math.abs(mod % 4);

		// With a four-byte GML_STREAM_HEADER, 4 + 4 + 3 + 16 = 27, so the seeds sit at offsets 27
		// and 28, and starting at 29 leaves them unmasked.
		for (int i = 29; i < data.length; i++) {
			switch (mod) {
			case 0: {
				data[i] ^= 0xffffffff;
				break;
			}
			case 1:
				data[i] ^= seed;
				break;
			case 2:
				data[i] += seed;
				break;
			case 3:
				data[i] -= seed;
				break;
			}
		}
	}

	/**
	 * Builds a bodiless packet that carries only a type byte: the stream header, the length, the
	 * bytes 1, 0 and type, and a zero int. Whatever the header size, the length field is 4 + 3 + 4
	 * = 11. Returns null only if writing fails before the bytes are taken.
	 */
	public final static byte[] emptyPacket(int type) {
		byte[] buff = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.write(ConfigTables.GML_STREAM_HEADER);
			dos.writeInt(0);

			dos.writeByte(1);
			dos.writeByte(0);
			dos.writeByte(type);

			dos.writeInt(0);

			buff = out.toByteArray();

			int len = buff.length - ConfigTables.GML_STREAM_HEADER.length;

			buff[ConfigTables.GML_STREAM_HEADER.length + 0] = (byte) ((len & 0xff000000) >> 24);
			buff[ConfigTables.GML_STREAM_HEADER.length + 1] = (byte) ((len & 0xff0000) >> 16);
			buff[ConfigTables.GML_STREAM_HEADER.length + 2] = (byte) ((len & 0xff00) >> 8);
			buff[ConfigTables.GML_STREAM_HEADER.length + 3] = (byte) (len & 0xff);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dos.close();
				out.close();
			} catch (Exception e) {
			}
		}
		return buff;
	}

	/**
	 * Writes tag 5 and then the four-byte value, the layout readValue reads for type 5.
	 */
	private static void writeIntValue(DataOutputStream out, int value) {
		try {
			out.writeByte(5);
			out.writeInt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes tag 9 and then the string through writeUTF, which puts a two-byte length before the
	 * modified UTF-8 bytes.
	 */
	private static void writeStringValue(DataOutputStream out, String value) {
		try {
			out.writeByte(9);
			out.writeUTF(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes tag 26, a short type and an int length before the bytes, the same layout readValue
	 * reads for type 26.
	 */
	private static void writeBlobValue(DataOutputStream out, int type,
			byte[] data) {
		try {
			out.writeByte(26);
			out.writeShort(type);
			out.writeInt(data.length);
			out.write(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes tag 1 and then a single byte, matching readValue case 1.
	 */
	private static void writeByteValue(DataOutputStream out, byte value) {
		try {
			out.writeByte(1);
			out.writeByte(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes tag 29, then an int count, then each string through writeUTF.
	 */
	private static void writeStringArray(DataOutputStream out, String[] values) {
		try {
			out.writeByte(29);
			out.writeInt(values.length);
			for (int j = 0; j < values.length; j++) {
				out.writeUTF(values[j]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * decode sets this to null once the body block has been parsed.
	 */
	protected static Hashtable headerCache = null;
}
