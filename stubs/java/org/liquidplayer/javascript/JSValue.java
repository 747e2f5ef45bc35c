/*
 * Stand-in for LiquidCore's org.liquidplayer.javascript.JSValue (LiquidCore is not served by any
 * registry). Scripts run on Mozilla Rhino; a JSValue holds one Rhino value of its JSContext.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

public class JSValue {

    final JSContext context;
    Object value;

    JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = value;
    }

    public boolean isArray() {
        return value instanceof NativeArray;
    }

    /**
     * The JavaScript string form of the value: "undefined" for undefined, "a,b" for ["a","b"].
     */
    @Override
    public String toString() {
        Context.enter();
        try {
            return Context.toString(value);
        } finally {
            Context.exit();
        }
    }
}
