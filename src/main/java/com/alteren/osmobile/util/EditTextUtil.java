/*
 * Shows, clears and validates error messages on an EditText. When the field's direct parent is a
 * TextInputLayout, the error goes to that layout; otherwise it goes to the EditText itself.
 * isValidPattern sets the error on a mismatch but does not clear it on a match, so callers pair it
 * with cleanError.
 */
package com.alteren.osmobile.util;

import android.util.Log;
import android.view.ViewParent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.alteren.osmobile.ApplicationContext;

import java.util.regex.Pattern;

public class EditTextUtil {

    private static String TAG = "TextBoxUtil";
    private static String TAG_MESSAGE = "TextInputLayout not found in EditText ";

    public static void setError(EditText editText, int resourceError){
        // The resource id is resolved through the application context, not through an activity.
        setError(editText, ApplicationContext.getAppContext().getString(resourceError));
    }

    public static void setError(EditText editText, String resourceError){
        if(editText != null){
            checkEditTextIfInstanceOfTextInputLayoutAndPutErrorOnEditText(editText, resourceError, editText.getParent());
        }
    }

    private static void checkEditTextIfInstanceOfTextInputLayoutAndPutErrorOnEditText(EditText editText, String errorMessage, ViewParent parent) {
        if(parent != null && parent instanceof TextInputLayout){
            ((TextInputLayout) editText.getParent()).setError(errorMessage);
        }else{
            // Only the direct parent is checked, so a TextInputLayout further up is not found;
            // this fallback is logged.
            editText.setError(errorMessage);
            Log.i(TAG, TAG_MESSAGE);
        }
    }

    public static void cleanError(EditText editText){
        if(editText != null){
            cleanErrorOnEditText(editText, editText.getParent());
        }
    }

    private static void cleanErrorOnEditText(EditText editText, final ViewParent parent) {
        if(parent != null && parent instanceof TextInputLayout){
            TextInputLayout textInputLayout = ((TextInputLayout) editText.getParent());
            clearEditTextToRegularColor(textInputLayout);
            textInputLayout.setError(null);
            // Disabling the error after nulling it removes the error area from the layout.
            textInputLayout.setErrorEnabled(false);
        }else{
            editText.setError(null);
        }
    }

    private static void clearEditTextToRegularColor(TextInputLayout textInputLayout) {
        // mutate gives this field its own drawable state, so clearing the color filter does not
        // touch other views that share the same background.
        textInputLayout.getEditText().getBackground().mutate().clearColorFilter();
    }

    public static boolean isValidPattern(EditText editText, Pattern pattern, int errorMessage){
       return isValidPattern(editText, pattern, ApplicationContext.getAppContext().getString(errorMessage));
    }

    public static boolean isValidPattern(EditText editText, Pattern pattern, String error){
        boolean isValid = isValidPattern(editText.getText().toString(), pattern);

        if(!isValid){
            setError(editText, error);
        }

        return isValid;
    }

    public static boolean isValidPattern(String value, Pattern pattern){
       // matches requires the whole text to fit the pattern, not just part of it; an empty field
       // passes only if the pattern accepts the empty string.
       return pattern.matcher(value).matches();
    }
}
