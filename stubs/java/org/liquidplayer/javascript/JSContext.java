/*
 * Stand-in for LiquidCore's org.liquidplayer.javascript.JSContext (LiquidCore is not served by any
 * registry). Scripts run on Mozilla Rhino: the context owns one global scope, and each call enters
 * a Rhino Context on the calling thread for its duration.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class JSContext extends JSObject {

    final ScriptableObject scope;

    public JSContext() {
        super(null);
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            value = scope;
        } finally {
            Context.exit();
        }
    }

    public JSValue evaluateScript(String script) {
        Context cx = enter();
        try {
            return new JSValue(this, cx.evaluateString(scope, script, "script", 1, null));
        } finally {
            Context.exit();
        }
    }

    public JSValue property(String name) {
        enter();
        try {
            Object value = ScriptableObject.getProperty(scope, name);
            return new JSValue(this, value == Scriptable.NOT_FOUND ? Undefined.instance : value);
        } finally {
            Context.exit();
        }
    }

    public void property(String name, Object value) {
        enter();
        try {
            Object jsValue = value instanceof JSValue ? ((JSValue) value).value : Context.javaToJS(value, scope);
            ScriptableObject.putProperty(scope, name, jsValue);
        } finally {
            Context.exit();
        }
    }

    /**
     * Interpreted mode, as on Android where Rhino cannot load generated classes.
     */
    static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }
}
