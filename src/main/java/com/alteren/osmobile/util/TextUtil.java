package com.alteren.osmobile.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.model.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: task-variable interpolation, small HTML pieces and the clipboard.
 */
public class TextUtil {

    /**
     * A placeholder is taken to be ${variable name} (the code names no syntax); it is replaced by
     * the current task's value of that variable, or by nothing when the task lacks it.
     */
    private static final Pattern VARIABLE_PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Null stays null, and text is returned unchanged when no task is current.
     */
    public static String putInterpolationString(String text) {
        if (text == null) {
            return null;
        }
        Task task = ApplicationModel.getOsApplicationInstance().getTask();
        if (task == null || task.getVariableMap() == null) {
            return text;
        }
        Matcher matcher = VARIABLE_PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = task.getVariableValue(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static Spanned getHtmlData(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    public static String createRegularHtmlTextWithSpace(String text) {
        return text + "&nbsp;";
    }

    public static String createSmallHtmlTextWithSpace(String text) {
        return "<small>" + text + "</small>&nbsp;";
    }

    public static void copyToClipboard(String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) ApplicationContext.getAppContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
