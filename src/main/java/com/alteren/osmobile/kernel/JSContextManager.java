/*
 * Process-wide singleton map from task number to JS context, so a task's script state survives
 * from one step to the next. Removing an entry makes the next restore build a new context.
 */
package com.alteren.osmobile.kernel;

import java.util.HashMap;

import org.liquidplayer.javascript.JSContext;

public class JSContextManager {

    private HashMap<Integer, JSContext> jsContextHashMap;
    private static JSContextManager jsContextManager;


    private JSContextManager() {
        this.jsContextHashMap = new HashMap<>();
    }

    public static JSContextManager getInstance() {
        if (jsContextManager == null) {
            jsContextManager = new JSContextManager();
        }

        return jsContextManager;
    }

    public void saveJSContext(int taskNumber, JSContext jsContext) {
        // Replaces any earlier context for the same task number.
        this.jsContextHashMap.put(taskNumber, jsContext);
    }

    public JSContext retrieveJSContext(int taskNumber) {
        return this.jsContextHashMap.get(taskNumber);
    }

    public void removeJSContext(int taskNumber) {
        this.jsContextHashMap.remove(taskNumber);
    }
}
