/*
 * Holds one named event's script, split into statements by CommonUtil.splitStatements. The last
 * statement sets eventMode: system.eventPass() gives 2, system.eventTransParent() gives 3 and
 * system.eventBlock() gives 1, while any other statement keeps the current mode, which starts at
 * 1. parseScript splits the eventScript that is already set, and setScript stores a new script and
 * splits it in one step. parsed is set even when splitting yields no statements.
 */
package com.evnenex.protocol;

import com.evnenex.mtk.Widget;
import com.evnenex.util.CommonUtil;

public final class ScriptEvent {
    public Widget handler = null;
    public String name = null;
    public String eventScript = null;
    public byte eventMode = 1;
    private Object data = null;
    public boolean parsed = false;
    String[] statements = null;

    public ScriptEvent(String eventName) {
        this.name = eventName;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final Object getData() {
        return this.data;
    }

    public final void parseScript() {
        if (this.eventScript != null) {
            this.statements = CommonUtil.splitStatements(this.eventScript);
            if (this.statements != null && this.statements.length > 0) {
                if (this.statements[this.statements.length - 1].equals("system.eventPass()")) {
                    this.eventMode = 2;
                } else if (this.statements[this.statements.length - 1].equals("system.eventTransParent()")) {
                    this.eventMode = 3;
                } else if (this.statements[this.statements.length - 1].equals("system.eventBlock()")) {
                    this.eventMode = 1;
                }
            }

            // Set whenever a script was present, even if nothing was split out of it; with no
            // script, parsed stays as it was.
            this.parsed = true;
        }
    }

    public final void setScript(String script) {
        // A null script is ignored, so the previous script, statements and mode stay in place.
        if (script != null) {
            this.eventScript = script;
            this.statements = CommonUtil.splitStatements(script);
            if (this.statements != null && this.statements.length > 0) {
                if (this.statements[this.statements.length - 1].equals("system.eventPass()")) {
                    this.eventMode = 2;
                } else if (this.statements[this.statements.length - 1].equals("system.eventTransParent()")) {
                    this.eventMode = 3;
                } else if (this.statements[this.statements.length - 1].equals("system.eventBlock()")) {
                    this.eventMode = 1;
                }
            }

            this.parsed = true;
        }
    }

    public final String[] getParts() {
        // Returns the internal array itself, or null before any script has been parsed.
        return this.statements;
    }

    public final int getPartCount() {
        return this.statements == null ? 0 : this.statements.length;
    }
}
