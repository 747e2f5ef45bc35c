package com.alteren.osmobile;

import android.os.Bundle;
import android.view.View;

import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

/**
 * Shown when a task was to be opened but none is current. The case is reported, and the button
 * returns to the main menu.
 */
public class TaskNotFoundActivity extends BaseActivityAlteRen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_not_found);
        FirebaseCrashlyticsUtils.taskNotFound(getString(R.string.task_not_found));

        findViewById(R.id.button_back_to_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backButtonEvent();
            }
        });
    }

    @Override
    protected void backButtonEvent() {
        goToMainMenu();
        finish();
    }
}
