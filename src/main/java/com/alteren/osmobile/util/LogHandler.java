/*
 * Wraps android.util.Log so that a message is printed at info level only when its tag is listed in
 * TAGS_TO_SHOW; the overloads without a tag use TAG or TAG_SYNCHRONIZING.
 */
package com.alteren.osmobile.util;

import android.util.Log;

public class LogHandler {

    public static final String TAG = "OS MOBILE";

    public static final String TAG_SYNCHRONIZING = "SYNCHRONIZING";
    public static final String TAG_DATA_TRANSFER_MANAGER = "DATA_TRANSFER_MANAGER";
    public static final String TAG_VARIABLE_MAP = "VARIABLE MAP";
    public static final String TAG_SUCESSOR = "SUCESSOR";

    /**
     * Allow-list matched by exact, case-sensitive equality; a tag that is not listed here is
     * dropped without output, so adding a tag is what turns its logging on.
     */
    private static final String[] TAGS_TO_SHOW = {
    };

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void logSynchronizing(String msg) {
        log(TAG_SYNCHRONIZING, msg);
    }

    public static void log(String tag, String msg) {
        if (isShowThisTag(tag)) {
            Log.i(tag, msg);
        }
    }

    private static boolean isShowThisTag(String tag) {
        if (containsAtTagsToShow(tag)) {
            return true;
        }

        return false;
    }

    private static boolean containsAtTagsToShow(String aTag) {
        for (String tag : TAGS_TO_SHOW) {
            if (tag.equals(aTag)) {
                return true;
            }
        }

        return false;
    }
}
