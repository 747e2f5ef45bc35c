/*
 * Stand-in for LiquidCore's org.liquidplayer.javascript.JSArray (LiquidCore is not served by any
 * registry). Scripts run on Mozilla Rhino; this is a Rhino array built from a Java array.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.Context;

public class JSArray<T> extends JSObject {

    public JSArray(JSContext context, T[] array, Class<T> cls) {
        super(context);
        Context cx = JSContext.enter();
        try {
            Object[] elements = new Object[array.length];
            for (int i = 0; i < array.length; i++) {
                elements[i] = Context.javaToJS(array[i], context.scope);
            }
            value = cx.newArray(context.scope, elements);
        } finally {
            Context.exit();
        }
    }
}
