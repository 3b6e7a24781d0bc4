/*
 * Holds one protocol value whose payload is loaded and converted only when it is asked for.
 * dataType 10, 11, and 17 together with valueType 26 mark a payload that is still a reference: the
 * TypedBytes bytes hold a UTF-8 path naming a packet, a resource or a table:key entry, and loading
 * it sets dataType to 15. valueType then picks the conversion: string references (100), graph
 * building (50), or typed bytes (26) turned into an image graph or an Image. The resolved flag
 * makes the conversion run once, after which the stored value is returned as it is. resolve and
 * resolveFully differ only in how they fetch a type 17 entry, and a "$" reference calls
 * resolveFully on the value it names.
 */
package com.evnenex.protocol;

import com.evnenex.GameScreen;
import com.evnenex.mtk.ComponentFactory;
import com.evnenex.util.CommonUtil;
import com.evnenex.util.Logger;

import javax.microedition.lcdui.Image;

public final class ProtocolValue {
    private static Logger logger = Logger.forTag("Property");
    /**
     * 10, 11 and 17 mean the value is still an unloaded reference; 15 means it is loaded.
     */
    public byte dataType;
    public short flags = 0;
    public short sizeHint;
    public String keyName = null;
    public String stringValue = null;
    public String sourceName = null;
    /**
     * Chooses the conversion: 100 a reference string, 50 a graph, 26 TypedBytes. After conversion,
     * 51 marks a decoded Image.
     */
    public int valueType = -1;
    private Object value = null;
    /**
     * Once true, resolve and resolveFully return value without converting it again.
     */
    public boolean resolved = false;

    public final void setValue(Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return this.value;
    }

    /**
     * Returns the converted value, or null while the value is unloaded or unresolved, or when any
     * exception is thrown; the exception is printed.
     */
    public final Object resolve() {
        ProtocolValue packet;
        try {
            TypedBytes tbRef;
            String path;
            // Copies valueType, value and sourceName from the loaded packet, but not its resolved
            // flag, so the conversion below still runs on this object.
            if (this.dataType == 10) {
                path = CommonUtil.decodeUtf8(((TypedBytes)this.value).bytes);
                if ((packet = CommonUtil.loadPacket(path)) != null) {
                    this.valueType = packet.valueType;
                    this.value = packet.value;
                    this.sourceName = packet.sourceName;
                    this.dataType = 15;
                }
            } else {
                byte[] resourceBytes;
                if (this.dataType == 11) {
                    path = CommonUtil.decodeUtf8((tbRef = (TypedBytes)this.value).bytes);
                    // An empty resource is treated the same as a missing one, and the reference
                    // stays in place.
                    if ((resourceBytes = CommonUtil.loadResource(path)) != null && resourceBytes.length != 0) {
                        this.value = new TypedBytes(tbRef.type, resourceBytes);
                        this.dataType = 15;
                    }
                } else if (this.dataType == 17 && this.valueType == 26) {
                    tbRef = (TypedBytes)this.value;
                    if ((path = CommonUtil.decodeUtf8(tbRef.bytes)) == null) {
                        logger.debug("rms key is null --------------------- ");
                        return null;
                    }

                    // For example "table:key" splits into the table name and the key. A path with
                    // fewer than two parts is never loaded.
                    String[] parts = CommonUtil.splitChar(path, ':');
                    if (parts.length >= 2) {
                        // The table is loaded into the static GmlCodec.headerCache only while the
                        // cache is null or empty. After that, every lookup reads that same cache,
                        // whatever parts[0] is.
                        if (GmlCodec.headerCache == null || GmlCodec.headerCache.size() == 0) {
                            GmlCodec.headerCache = CommonUtil.loadTable(parts[0]);
                        }

                        if ((resourceBytes = (byte[])GmlCodec.headerCache.get(parts[1])) != null) {
                            this.value = new TypedBytes(tbRef.type, resourceBytes);
                            this.dataType = 15;
                        }
                    }
                }
            }

            // A value whose resource or stored entry was not found (dataType still 10, 11 or 17)
            // is neither converted nor resolved: null now, and the next call loads it again.
            if (this.dataType == 10 || this.dataType == 11 || this.dataType == 17 && this.valueType == 26) {
                return null;
            }

            if (!this.resolved) {
                if (this.valueType == 100) {
                    // Example: "$score" looks up "score" in the engine and stores the fully
                    // resolved value of that entry. If the lookup finds nothing, the value stays
                    // unresolved and the next call tries again.
                    if ((path = (String)this.value).startsWith("$")) {
                        path = path.substring(1);
                        if ((packet = GameScreen.getEngine().findValue(path)) != null) {
                            this.value = packet.resolveFully();
                            this.resolved = true;
                        }
                    } else if (path.startsWith("&")) {
                        path = path.substring(1, path.length());
                        String[] parts;
                        if ((parts = CommonUtil.splitChar(path, '.')).length >= 1) {
                            packet = GameScreen.getEngine().findValue(parts[0]);
                            this.value = ComponentFactory.createLinkedGraph(this, packet, parts.length > 1 ? parts[1].trim() : null);
                            this.valueType = 50;
                            this.resolved = true;
                        }
                    }
                } else if (this.valueType == 50) {
                    this.value = ComponentFactory.createGeneralGraph(this, this.value);
                    this.resolved = true;
                } else if (this.valueType == 26) {
                    tbRef = (TypedBytes)this.value;
                    // -1 and 2 keep the raw bytes. 0 builds an image graph (valueType 50), and 1
                    // decodes an Image (valueType 51). For 10 and 11 the bytes name a "$"
                    // reference whose fully resolved value must be a TypedBytes of type -1, which
                    // is then handled like 0 or 1. Any other type keeps the raw bytes.
                    switch(tbRef.type) {
                        case -1:
                        case 2:
                            this.resolved = true;
                            break;
                        case 0:
                            this.value = ComponentFactory.createImageGraph(this, this.value);
                            this.valueType = 50;
                            this.resolved = true;
                            break;
                        case 1:
                            this.value = toImage(tbRef);
                            this.valueType = 51;
                            this.resolved = true;
                            break;
                        case 10:
                            path = CommonUtil.decodeUtf8(tbRef.bytes);
                            if (path.startsWith("$")) {
                                path = path.substring(1);
                                if ((packet = GameScreen.getEngine().findValue(path)) != null) {
                                    Object value = packet.resolveFully();
                                    // When the referenced value is missing or is not a TypedBytes
                                    // of type -1, resolved stays false, and the next call looks
                                    // the reference up again.
                                    if (value != null && value instanceof TypedBytes) {
                                        tbRef = (TypedBytes)value;
                                        if (tbRef.type == -1) {
                                            this.value = ComponentFactory.createImageGraph(this, tbRef);
                                            this.valueType = 50;
                                            this.resolved = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 11:
                            path = CommonUtil.decodeUtf8(tbRef.bytes);
                            if (path.startsWith("$")) {
                                path = path.substring(1);
                                if ((packet = GameScreen.getEngine().findValue(path)) != null) {
                                    Object value = packet.resolveFully();
                                    if (value != null && value instanceof TypedBytes) {
                                        tbRef = (TypedBytes)value;
                                        if (tbRef.type == -1) {
                                            this.value = toImage(tbRef);
                                            this.valueType = 51;
                                            this.resolved = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            this.resolved = true;
                    }
                } else {
                    this.resolved = true;
                }
            }

            return !this.resolved ? null : this.value;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Works the same way as resolve, except that a type 17 entry is read each time through
     * CommonUtil.loadBytes with the table name and the key, rather than through the shared
     * headerCache.
     */
    public final Object resolveFully() {
        ProtocolValue packet;
        try {
            String path;
            TypedBytes tbRef;
            byte[] resourceBytes;
            if (this.dataType == 10) {
                path = CommonUtil.decodeUtf8(((TypedBytes)this.value).bytes);
                if ((packet = CommonUtil.loadPacket(path)) != null) {
                    this.valueType = packet.valueType;
                    this.value = packet.value;
                    this.sourceName = packet.sourceName;
                    this.dataType = 15;
                }
            } else if (this.dataType == 11) {
                path = CommonUtil.decodeUtf8((tbRef = (TypedBytes)this.value).bytes);
                if ((resourceBytes = CommonUtil.loadResource(path)) != null && resourceBytes.length != 0) {
                    this.value = new TypedBytes(tbRef.type, resourceBytes);
                    this.dataType = 15;
                }
            } else if (this.dataType == 17 && this.valueType == 26) {
                tbRef = (TypedBytes)this.value;
                path = CommonUtil.decodeUtf8(tbRef.bytes);
                String[] parts = CommonUtil.splitChar(path, ':');
                if (parts.length >= 2 && (resourceBytes = CommonUtil.loadBytes(parts[0], parts[1])) != null) {
                    this.value = new TypedBytes(tbRef.type, resourceBytes);
                    this.dataType = 15;
                }
            }

            if (this.dataType == 10 || this.dataType == 11 || this.dataType == 17 && this.valueType == 26) {
                return null;
            }

            if (!this.resolved) {
                if (this.valueType == 100) {
                    if ((path = (String)this.value).startsWith("$")) {
                        path = path.substring(1);
                        if ((packet = GameScreen.getEngine().findValue(path)) != null) {
                            this.value = packet.resolveFully();
                            this.resolved = true;
                        }
                    } else if (path.startsWith("&")) {
                        path = path.substring(1, path.length());
                        String[] parts;
                        if ((parts = CommonUtil.splitChar(path, '.')).length >= 1) {
                            packet = GameScreen.getEngine().findValue(parts[0]);
                            this.value = ComponentFactory.createLinkedGraph(this, packet, parts.length > 1 ? parts[1].trim() : null);
                            this.valueType = 50;
                            this.resolved = true;
                        }
                    }
                } else if (this.valueType == 50) {
                    this.value = ComponentFactory.createGeneralGraph(this, this.value);
                    this.resolved = true;
                } else if (this.valueType == 26) {
                    tbRef = (TypedBytes)this.value;
                    switch(tbRef.type) {
                        case -1:
                        case 2:
                            this.resolved = true;
                            break;
                        case 0:
                            this.value = ComponentFactory.createImageGraph(this, this.value);
                            this.valueType = 50;
                            this.resolved = true;
                            break;
                        case 1:
                            this.value = toImage(tbRef);
                            this.valueType = 51;
                            this.resolved = true;
                            break;
                        case 10:
                            path = CommonUtil.decodeUtf8(tbRef.bytes);
                            if (path.startsWith("$")) {
                                path = path.substring(1);
                                if ((packet = GameScreen.getEngine().findValue(path)) != null) {
                                    Object value = packet.resolveFully();
                                    if (value != null && value instanceof TypedBytes) {
                                        tbRef = (TypedBytes)value;
                                        if (tbRef.type == -1) {
                                            this.value = ComponentFactory.createImageGraph(this, tbRef);
                                            this.valueType = 50;
                                            this.resolved = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 11:
                            path = CommonUtil.decodeUtf8(tbRef.bytes);
                            if (path.startsWith("$")) {
                                path = path.substring(1);
                                if ((packet = GameScreen.getEngine().findValue(path)) != null) {
                                    Object value = packet.resolveFully();
                                    if (value != null && value instanceof TypedBytes) {
                                        tbRef = (TypedBytes)value;
                                        if (tbRef.type == -1) {
                                            this.value = toImage(tbRef);
                                            this.valueType = 51;
                                            this.resolved = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            this.resolved = true;
                    }
                } else {
                    this.resolved = true;
                }
            }

            return !this.resolved ? null : this.value;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for null input, and also when decoding throws; the callers still set resolved
     * to true, so a failed image is not decoded again.
     */
    private static Image toImage(Object value) {
        if (value == null) {
            return null;
        } else {
            Image img = null;

            try {
                img = CommonUtil.createImage(((TypedBytes)value).bytes);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return img;
        }
    }
}
