package com.alteren.osmobile.util;

import java.util.HashMap;

public class HashMapUtils {

    /**
     * The value under key, or defaultValue when the key is absent or holds null.
     */
    public static String getOrDefault(HashMap<String, String> map, String key, String defaultValue) {
        String value = map.get(key);
        return value != null ? value : defaultValue;
    }
}
