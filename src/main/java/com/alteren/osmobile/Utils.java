/*
 * Stateless static helpers: each takes the view or activity it acts on and keeps nothing between
 * calls.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Small screen helpers shared by the activities.
 */
public class Utils {

    public static void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token picks the window whose keyboard is closed, so the view must be
        // attached. Flag 0 hides the keyboard however it was opened.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        // Focus comes first because the input method opens only for the focused view.
        view.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Makes the toolbar the action bar with the title and the back arrow, which the activities
     * handle as android.R.id.home.
     */
    public static void prepareActionBar(Toolbar toolbar, AppCompatActivity activity, String title) {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // With no action bar, the title and back arrow are skipped rather than failing.
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_left);
        }
    }
}
