package com.alteren.osmobile.ui.screens.old;

import android.os.Bundle;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.InformationStep;
import com.alteren.osmobile.ui.screens.BaseStepActivity;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

/**
 * Screen of a legacy information step with nothing to show: the step runs at once with its text,
 * as the visible screen would store it.
 */
public class OldInvisibleInformationActivity extends BaseStepActivity<InformationStep> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.waiting_view);
            InformationStep informationStep = getBasicStep();
            informationStep.executeCurrentStep(TextUtil.putInterpolationString(informationStep.retrieveText(this)), this);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }
}
