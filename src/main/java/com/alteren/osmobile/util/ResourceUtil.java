package com.alteren.osmobile.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource content is one option per line, each line ended by "\r\n" (Resource.createStringOptions).
 */
public class ResourceUtil {

    public static List<String> getListOptions(String content) {
        List<String> options = new ArrayList<>();
        if (content == null) {
            return options;
        }
        for (String line : content.split("\r?\n")) {
            if (!line.isEmpty()) {
                options.add(line);
            }
        }
        return options;
    }
}
