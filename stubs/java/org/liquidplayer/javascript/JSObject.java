/*
 * Stand-in for LiquidCore's org.liquidplayer.javascript.JSObject (LiquidCore is not served by any
 * registry). Scripts run on Mozilla Rhino. A subclass built with an interface exposes that
 * interface's methods to scripts as functions that call the Java methods of the subclass.
 */
package org.liquidplayer.javascript;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSObject extends JSValue {

    /**
     * Unlike LiquidCore, where this constructor is public and creates a new empty script object,
     * here it is package-private and leaves the value null.
     */
    JSObject(JSContext context) {
        super(context, null);
    }

    /**
     * Only the methods declared by iface become properties of the script object.
     */
    public JSObject(JSContext context, Class<?> iface) {
        super(context, null);
        Context cx = JSContext.enter();
        try {
            Scriptable object = cx.newObject(context.scope);
            for (Method method : iface.getMethods()) {
                ScriptableObject.putProperty(object, method.getName(), new NativeMethod(this, method, context));
            }
            this.value = object;
        } finally {
            Context.exit();
        }
    }

    private static class NativeMethod extends BaseFunction {

        private final Object target;
        private final Method method;
        private final JSContext context;

        NativeMethod(Object target, Method method, JSContext context) {
            super(context.scope, ScriptableObject.getFunctionPrototype(context.scope));
            this.target = target;
            this.method = method;
            this.context = context;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Class<?>[] types = method.getParameterTypes();
            Object[] javaArgs = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                javaArgs[i] = toJava(i < args.length ? args[i] : Undefined.instance, types[i]);
            }
            try {
                Object result = method.invoke(target, javaArgs);
                return method.getReturnType() == void.class ? Undefined.instance : Context.javaToJS(result, scope);
            } catch (InvocationTargetException e) {
                throw Context.throwAsScriptRuntimeEx(e.getCause());
            } catch (IllegalAccessException e) {
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }

        private Object toJava(Object arg, Class<?> type) {
            if (Map.class.isAssignableFrom(type)) {
                return toMap(arg);
            }
            if (!type.isPrimitive() && (arg == null || arg == Undefined.instance)) {
                return null;
            }
            return Context.jsToJava(arg, type);
        }

        /**
         * A script object {a: 1, b: "x"} arrives as a map of its own properties.
         */
        private Map<String, JSValue> toMap(Object arg) {
            if (!(arg instanceof Scriptable)) {
                return null;
            }
            Scriptable object = (Scriptable) arg;
            Map<String, JSValue> map = new LinkedHashMap<>();
            for (Object id : object.getIds()) {
                Object property = id instanceof Integer
                        ? ScriptableObject.getProperty(object, (Integer) id)
                        : ScriptableObject.getProperty(object, id.toString());
                map.put(id.toString(), new JSValue(context, property));
            }
            return map;
        }
    }
}
