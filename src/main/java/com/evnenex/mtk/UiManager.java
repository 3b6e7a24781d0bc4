package com.evnenex.mtk;

import com.evnenex.GameScreen;
import com.evnenex.module.RecordCache;
import com.evnenex.mtk.control.CameraCapture;
import com.evnenex.mtk.control.ImageControl;
import com.evnenex.mtk.control.ListControl;
import com.evnenex.mtk.control.PagedListPanel;
import com.evnenex.mtk.control.ScrollableLabel;
import com.evnenex.mtk.control.SoundControl;
import com.evnenex.mtk.control.TimerControl;
import com.evnenex.protocol.ProtocolValue;
import com.evnenex.protocol.ScriptEvent;
import com.evnenex.protocol.ValueTable;
import com.evnenex.util.CommonUtil;
import com.evnenex.util.Logger;

import java.util.Vector;

/**
 * Script runtime. Runs the statements CommonUtil.splitStatements makes of a script (each ends in
 * ';' or '}'):
 * <ul>
 * <li>if(cond){...} and if(cond){...}else{...}, nested; cond is one argument tested with
 * CommonUtil.toBoolean. There is no else-if.</li>
 * <li>target.func(arg, ...): target "system" is the host, any other target is a widget name.</li>
 * <li>name(): runs the function variable "name()" a page header defined.</li>
 * <li>Arguments: "text" (outer quotes stripped; a quote closes only before ')' or ',' or at the
 * end, so a string may hold a whole script), $name (page table value, else the variable fully
 * resolved), a call, or raw text (21, 0x10, true).</li>
 * </ul>
 * system: submit(url), openUrl(url), dialTel(number), setFrameRate(fps), stop(),
 * setGameActionKeys(bool), bindKey(type, key, script), unbindKey/enableKeyBinding/
 * disableKeyBinding(type, key), removeExcept(name, ...), removeByPrefix(prefix, ...), the UI cache
 * after RecordCache: put(key, name) stores the current page, get(key) replays it, remove(key),
 * delete(); send(text) writes text to SocketSender; eventPass/eventTransParent/eventBlock() do
 * nothing here (ScriptEvent reads them).
 * Widgets: setFocus(); TimerControl pause/resume/resetTimer(); SoundControl play/stop()/
 * setVolume(level); ListControl and ScrollableLabel scrollUp/scrollDown(); PagedListPanel
 * lineUp/lineDown(); CameraCapture reset(); ImageControl startLoad().
 */
public final class UiManager {

    private Logger logger = Logger.forClass(getClass());
    private GameScreen host = null;
    private final byte[] queueLock = new byte[0];
    private final Vector queue = new Vector();

    public UiManager(GameScreen host) {
        this.host = host;
    }

    /**
     * Only queues; update() runs it on the next frame.
     */
    public final void enqueue(ScriptEvent ev) {
        synchronized (queueLock) {
            queue.addElement(ev);
        }
    }

    public final void post(ScriptEvent ev) {
        enqueue(ev);
    }

    /**
     * queued false runs the script now on the caller's thread; true queues it for update(). The
     * table (the page, for preLoad and onLoad) travels as the event's data.
     */
    public final void runScript(String name, String script, ValueTable table, boolean queued) {
        ScriptEvent ev = new ScriptEvent(name);
        ev.setScript(script);
        ev.setData(table);
        if (queued) {
            enqueue(ev);
        } else {
            run(ev);
        }
    }

    public final void executeScript(String name, String script, ValueTable table, boolean queued) {
        runScript(name, script, table, queued);
    }

    public final void runScript(String name, String script, boolean queued) {
        runScript(name, script, null, queued);
    }

    public final void raiseEvent(String name, String script, boolean queued) {
        runScript(name, script, null, queued);
    }

    /**
     * Runs the events queued so far; events queued while they run wait for the next frame.
     */
    public final void update() {
        ScriptEvent[] events;
        synchronized (queueLock) {
            events = new ScriptEvent[queue.size()];
            queue.copyInto(events);
            queue.removeAllElements();
        }
        for (int i = 0; i < events.length; i++) {
            run(events[i]);
        }
    }

    private void run(ScriptEvent ev) {
        try {
            if (!ev.parsed) {
                ev.parseScript();
            }
            if (ev.getParts() != null) {
                execute(ev.getParts(), ev.getData() instanceof ValueTable ? (ValueTable) ev.getData() : null);
            }
        } catch (Exception e) {
            logger.error("script " + ev.name + " : " + e);
        }
    }

    private void execute(String[] parts, ValueTable table) {
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];
            if (isIf(s)) {
                if (!CommonUtil.toBoolean(eval(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')), table), false)) {
                    i = skip(parts, i + 1, true);
                }
            } else if (s.equals("else")) {
                // End of the true branch.
                i = skip(parts, i + 1, false);
            } else if (s.indexOf('(') > 0) {
                call(s, table);
            }
        }
    }

    // The splitter's test: "if" followed, after spaces, by '('.
    private static boolean isIf(String s) {
        return s.startsWith("if") && s.substring(2).trim().startsWith("(");
    }

    /**
     * Returns the index of the else (if stopAtElse) or endif that closes the block at this depth.
     */
    private static int skip(String[] parts, int from, boolean stopAtElse) {
        int depth = 0;
        for (int i = from; i < parts.length; i++) {
            if (isIf(parts[i])) {
                depth++;
            } else if (parts[i].equals("endif")) {
                if (depth == 0) {
                    return i;
                }
                depth--;
            } else if (stopAtElse && depth == 0 && parts[i].equals("else")) {
                return i;
            }
        }
        return parts.length;
    }

    private Object eval(String arg, ValueTable table) {
        arg = arg.trim();
        if (arg.length() > 1 && arg.startsWith("\"") && arg.endsWith("\"")) {
            return arg.substring(1, arg.length() - 1);
        } else if (arg.startsWith("$")) {
            return getValue(arg.substring(1), table);
        } else if (arg.indexOf('(') > 0 && arg.endsWith(")")) {
            return call(arg, table);
        }
        return arg;
    }

    private static Object getValue(String name, ValueTable table) {
        Object value = table == null ? null : table.getValue(name);
        if (value == null) {
            ProtocolValue pv = GameScreen.getEngine().findValue(name);
            if (pv != null) {
                value = pv.resolveFully();
            }
        }
        return value;
    }

    private Object call(String s, ValueTable table) {
        int open = s.indexOf('(');
        String head = s.substring(0, open).trim();
        Vector args = splitArgs(s, open + 1, s.lastIndexOf(')'));
        Object[] v = new Object[args.size()];
        for (int i = 0; i < v.length; i++) {
            v[i] = eval((String) args.elementAt(i), table);
        }
        int dot = head.lastIndexOf('.');
        if (dot < 0) {
            // A function variable GmlCodec stored from the page headers, run in this context.
            ProtocolValue pv = GameScreen.getEngine().findValue(head + "()");
            if (pv != null) {
                execute(CommonUtil.splitStatements((String) pv.resolve()), table);
            } else {
                logger.error("unknown function " + head);
            }
            return null;
        }
        String target = head.substring(0, dot).trim();
        String func = head.substring(dot + 1).trim();
        if (target.equals("system")) {
            return callSystem(func, v, table);
        }
        Widget w = GameScreen.getEngine().findComponent(target);
        if (func.equals("setFocus")) {
            GameScreen.getEngine().requestFocus(w);
        } else if (func.equals("pause")) {
            ((TimerControl) w).pause();
        } else if (func.equals("resume")) {
            ((TimerControl) w).resume();
        } else if (func.equals("resetTimer")) {
            ((TimerControl) w).resetTimer();
        } else if (func.equals("play")) {
            ((SoundControl) w).play();
        } else if (func.equals("stop")) {
            ((SoundControl) w).stop();
        } else if (func.equals("setVolume")) {
            ((SoundControl) w).setVolume(CommonUtil.toInt(v[0], 0));
        } else if (func.equals("scrollUp") && w instanceof ListControl) {
            ((ListControl) w).scrollUp();
        } else if (func.equals("scrollDown") && w instanceof ListControl) {
            ((ListControl) w).scrollDown();
        } else if (func.equals("scrollUp")) {
            ((ScrollableLabel) w).scrollUp();
        } else if (func.equals("scrollDown")) {
            ((ScrollableLabel) w).scrollDown();
        } else if (func.equals("lineUp")) {
            ((PagedListPanel) w).lineUp();
        } else if (func.equals("lineDown")) {
            ((PagedListPanel) w).lineDown();
        } else if (func.equals("reset")) {
            ((CameraCapture) w).reset();
        } else if (func.equals("startLoad")) {
            ((ImageControl) w).startLoad();
        } else {
            logger.error("unknown function " + head);
        }
        return null;
    }

    private Object callSystem(String func, Object[] v, ValueTable table) {
        if (func.equals("submit")) {
            submit(str(v[0]), table);
        } else if (func.equals("openUrl")) {
            return new Boolean(host.openUrl(str(v[0])));
        } else if (func.equals("dialTel")) {
            return new Boolean(host.dialTel(str(v[0])));
        } else if (func.equals("setFrameRate")) {
            host.setFrameRate(CommonUtil.toInt(v[0], 0));
        } else if (func.equals("stop")) {
            host.stop();
        } else if (func.equals("setGameActionKeys")) {
            host.setGameActionKeys(CommonUtil.toBoolean(v[0], false));
        } else if (func.equals("bindKey")) {
            host.protocolHandler.bindKey(CommonUtil.toInt(v[0], 0), CommonUtil.toInt(v[1], 0), str(v[2]));
        } else if (func.equals("unbindKey")) {
            host.protocolHandler.unbindKey(CommonUtil.toInt(v[0], 0), CommonUtil.toInt(v[1], 0));
        } else if (func.equals("enableKeyBinding")) {
            host.protocolHandler.enableKeyBinding(CommonUtil.toInt(v[0], 0), CommonUtil.toInt(v[1], 0));
        } else if (func.equals("disableKeyBinding")) {
            host.protocolHandler.disableKeyBinding(CommonUtil.toInt(v[0], 0), CommonUtil.toInt(v[1], 0));
        } else if (func.equals("removeExcept") || func.equals("removeByPrefix")) {
            String[] names = new String[v.length];
            for (int i = 0; i < v.length; i++) {
                names[i] = str(v[i]);
            }
            if (func.equals("removeExcept")) {
                GameScreen.getEngine().removeExcept(names);
            } else {
                GameScreen.getEngine().removeByPrefix(names);
            }
        } else if (func.equals("put")) {
            RecordCache.getInstance().put(str(v[0]), str(v[1]), table.data);
        } else if (func.equals("get")) {
            return new Boolean(host.sendBytes(RecordCache.getInstance().get(str(v[0]))));
        } else if (func.equals("remove")) {
            RecordCache.getInstance().remove(str(v[0]));
        } else if (func.equals("delete")) {
            RecordCache.getInstance().delete();
        } else if (func.equals("send")) {
            new SocketSender(str(v[0])).start();
        } else if (!func.equals("eventPass") && !func.equals("eventTransParent") && !func.equals("eventBlock")) {
            // The event modes only matter to ScriptEvent, which reads them when it parses.
            logger.error("unknown function system." + func);
        }
        return null;
    }

    /**
     * Builds the request as ChatPanel.postChat does: requestPath, then the name=value pairs. A
     * value $name sends the data of the widget of that name, else the value of that name.
     */
    private void submit(String url, ValueTable table) {
        ValueTable request = new ValueTable();
        String[] arr = CommonUtil.splitChar(url, '?');
        request.putValue("requestPath", arr[0]);
        if (arr.length > 1) {
            String[] params = CommonUtil.splitString(arr[1], "&");
            for (int i = 0; i < params.length; i++) {
                String[] couple = CommonUtil.splitString(params[i], "=");
                if (couple.length > 1) {
                    Object value = couple[1];
                    if (couple[1].startsWith("$")) {
                        Widget w = GameScreen.getEngine().findComponent(couple[1].substring(1));
                        value = w != null ? w.getData() : getValue(couple[1].substring(1), table);
                    }
                    request.putValue(couple[0], value);
                }
            }
        }
        host.sendPacket(request);
    }

    /**
     * Splits s between from and to at the commas outside strings and parentheses. Quotes follow
     * the splitter's rule, tested against the whole statement.
     */
    private static Vector splitArgs(String s, int from, int to) {
        Vector args = new Vector();
        if (s.substring(from, to).trim().length() == 0) {
            return args;
        }
        int quotes = 0;
        int depth = 0;
        int start = from;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == '"') {
                if (quotes != 0 && CommonUtil.isStatementEnd(s, i + 1)) {
                    quotes--;
                } else {
                    quotes++;
                }
            } else if (quotes == 0 && c == '(') {
                depth++;
            } else if (quotes == 0 && c == ')') {
                depth--;
            } else if (quotes == 0 && depth == 0 && c == ',') {
                args.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        args.addElement(s.substring(start, to));
        return args;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
