/*
 * Map-less distance step screen that shows the approach prompt and shows distances through the
 * inherited round with 1 as its second argument.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Bundle;

import com.alteren.osmobile.R;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

public class ProximityStepWithoutDisplayingMapActivity extends DistanceStepWithoutDisplayingMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception here is only logged, and the screen stays open with the inherited
            // message.
            textViewMessage.setText(R.string.to_proceed_aproximate);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
    }

    @Override
    protected void updateTextViewDistance(final double currentDistance) {
        textViewDistance.setText(String.valueOf(round(currentDistance, 1)));
    }
}
