package com.alteren.osmobile.ui.screens;

import android.os.Bundle;
import android.view.View;

import com.alteren.osmobile.R;

/**
 * Task details opened from a step already running (step menu). The button and Back return to that
 * step instead of starting the task.
 */
public class StepDetailActivityStarted extends StepDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void backButtonEvent() {
        finish();
    }
}
