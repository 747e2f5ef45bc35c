/*
 * Displays an information step's text, after interpolation, as HTML and continues the workflow
 * when the floating button is pressed, passing that same text to the step. Any exception while
 * building the screen is reported to Crashlytics and sends the user back to the main menu.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.InformationStep;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

public class InformationActivity extends BaseStepActivity<InformationStep> {

    private InformationStep informationStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.info_activity);
            informationStep = getBasicStep();
            TextView textViewInfo = findViewById(R.id.text_view_info);
            final String text = TextUtil.putInterpolationString(informationStep.retrieveText(this));
            Spanned spanned;
            // FROM_HTML_MODE_COMPACT exists only from API 24; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
            } else {
                spanned = Html.fromHtml(text);
            }
            textViewInfo.setText(spanned);

            View fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The interpolated text, not the raw step text, is what the step receives.
                    informationStep.executeCurrentStep(text, InformationActivity.this);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

}
