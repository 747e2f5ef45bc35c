/*
 * Full-screen landscape screen for capturing a touch signature on a drawing view; OK saves the
 * drawing and returns RESULT_OK, while clean asks for confirmation before erasing it.
 */
package com.alteren.osmobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alteren.osmobile.ui.components.ButtonFlat;
import com.alteren.osmobile.ui.components.DialogBuilder;

public class CanvasActivity extends BaseActivityAlteRen {

    public static final float BUTTON_FLAT_SPEED_ANIMATION = 20f;
    /**
     * Same value as Activity.RESULT_OK.
     */
    public static final int SIGNATURE_TOUCH_SUCCESS = -1;
    private DrawView drawView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.asign_touch);

        ButtonFlat buttonFlat = findViewById(R.id.button_clean);
        // The clean button's label is uppercased at runtime, whatever case the layout text uses.
        String upper = buttonFlat.getTextView().getText().toString().toUpperCase();
        buttonFlat.getTextView().setText(upper);
        buttonFlat.setRippleSpeed(BUTTON_FLAT_SPEED_ANIMATION);

        drawView = findViewById(R.id.draw_view);
    }

    public void onClickOk(View view) {
        // Saving happens before the result is set and the screen finishes, so the result is only
        // delivered after save returns.
        drawView.save();
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void onClickClean(View view) {
        DialogBuilder.showDialogPositiveNegative(this, R.string.confirm,
                R.string.confirm_clean_signature, new DialogBuilder.ButtonCallback() {
                    @Override
                    protected void onPositive(DialogInterface mDialog) {
                        mDialog.dismiss();
                        drawView.clear();
                    }
                }
        );
    }
}
