/*
 * Shows an information step together with the task's history, which is opened in
 * InstanceSummaryList for a result. The request for that list carries the task number, the stored
 * authentication and the mobile-id flag, plus whether the step needs a signature. The result
 * decides how the step continues: a back result asks to leave for the main menu, a signature
 * result stores the signature bytes on the step before executing it, and anything else executes
 * the step with empty text.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.alteren.osmobile.InstanceSummaryList;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.RestWebServiceCustomer;
import com.alteren.osmobile.kernel.steps.InformationStep;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.TextUtil;

public class InformationSummaryActivity extends BaseStepActivity<InformationStep> {

    private TextView textViewInfo;
    private Authentication authentication;
    private InformationStep informationStep;

    private static final int REQUEST_CODE_DETAIL = 10;
    public static final int RESULT_BACK = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information_summary);
        // Read once here and reused for every history request made from this screen.
        authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        informationStep = getBasicStep();
        textViewInfo = findViewById(R.id.text_view_info);
        String infoText = TextUtil.putInterpolationString(informationStep.retrieveText(this));
        // The info view is made visible only when there is text to show.
        if (infoText != null && !infoText.isEmpty()) {
            showInfo(infoText);
        }
        findViewById(R.id.show_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTransitionsFromTask();
            }
        });

        View fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                informationStep.executeCurrentStep("", InformationSummaryActivity.this);
            }
        });
        // History is opened immediately on first create, and again from the show_details button.
        if (savedInstanceState == null) {
            showTransitionsFromTask();
        }
    }

    private void showInfo(String infoText) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(infoText, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(infoText);
        }
        textViewInfo.setText(spanned);
        textViewInfo.setVisibility(View.VISIBLE);
    }

    private void showTransitionsFromTask() {
        RestWebServiceCustomer.InstanceSummaryRequest instanceSummaryRequest = new RestWebServiceCustomer.InstanceSummaryRequest();
        instanceSummaryRequest.setServiceRequestId(getTask().getTaskNumber());
        instanceSummaryRequest.setAuthentication(authentication);
        instanceSummaryRequest.setMobileId(getTask().isMobileId());
        Intent intentSummaryList = new Intent(this, InstanceSummaryList.class);
        Bundle bundle = new Bundle();
        // The request is stored under its class's simple name, so any reader of this bundle has to
        // use that same key.
        bundle.putParcelable(RestWebServiceCustomer.InstanceSummaryRequest.class.getSimpleName(), instanceSummaryRequest);
        bundle.putString("screenTitle", getString(R.string.history));
        bundle.putBoolean("SIGN_REQUIRED", informationStep.isSignRequired());
        intentSummaryList.putExtras(bundle);
        // REQUEST_CODE_DETAIL lets onActivityResult ignore results from any other activity this
        // screen launches.
        startActivityForResult(intentSummaryList, REQUEST_CODE_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DETAIL) {
            if (resultCode == RESULT_BACK) {
                askToBackToMainMenu();
            } else {
                checkResult(resultCode, data);
            }
        }
    }

    private void checkResult(int result, Intent data) {
        // 333 is the result code for a completed signature
        if (result == InstanceSummaryList.SIGN_RESULT_CODE) {
            // The signature arrives as bytes under the "SIGN" extra and is set on the step before
            // the single-argument executeCurrentStep runs.
            byte[] sign = data.getByteArrayExtra("SIGN");
            informationStep.setByteData(sign);
            informationStep.executeCurrentStep(this);
        } else {
            // Any other result, including a cancelled history screen, continues the step with
            // empty text, as the floating button does.
            informationStep.executeCurrentStep("", this);
        }
    }

    @Override
    protected void askToBackToMainMenu() {
        // Leaving requires confirmation; only a positive answer opens the main menu.
        showAlertWithConfirmation("", getString(R.string.confirm_finish_activity),
                new MessageClickListener() {
                    @Override
                    public void onClick() {
                        showMainMenu();
                    }
                });
    }
}
