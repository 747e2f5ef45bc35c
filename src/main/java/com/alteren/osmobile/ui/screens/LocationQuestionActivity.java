/*
 * Asks the user a yes/no question during a location step and returns the answer to the calling
 * screen as a result code. Yes returns CaptureLocationServiceActivity's try-again code and No
 * returns its go-to-next-step code, and each answer finishes the screen.
 */
package com.alteren.osmobile.ui.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.LocationStep;

public class LocationQuestionActivity extends BaseStepActivity<LocationStep> {

    private LocationStep locationStep;
    private Button buttonYes;
    private Button buttonNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_arrival_question);
        locationStep = getBasicStep();

        setUIQuestion();

        buttonYes = (Button) findViewById(R.id.b_yes);
        buttonYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setResult(CaptureLocationServiceActivity.RESULT_CODE_TRY_AGAIN);
                finish();
            }
        });

        buttonNo = (Button) findViewById(R.id.b_no);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(CaptureLocationServiceActivity.RESULT_CODE_GO_TO_NEXT_STEP);
                finish();
            }
        });
    }

    private void setUIQuestion() {
        // Replaces the layout set in onCreate, so the buttons below are looked up in this layout.
        setContentView(R.layout.location_arrival_question_complite);
        configureActionBar();
    }
}
