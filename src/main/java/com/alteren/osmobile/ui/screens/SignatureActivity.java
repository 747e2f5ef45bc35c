/*
 * Collects a signature for a signature step by launching a drawing screen and showing the image it
 * writes to a fixed file in the app's external documents directory. The fab works as a two-state
 * button: with no signature it opens the drawing screen, and once a bitmap is held it compresses
 * the image to JPEG bytes, hands them to the step and runs the step. bitmapSignature holds the
 * signed or unsigned state. The edit and clear controls, the title and the fab icon are switched
 * together whenever that state changes through a drawing result or a clear. Setup failures are
 * reported to Crashlytics and lead to the main menu.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alteren.osmobile.CanvasActivity;
import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.steps.SignatureStep;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

import java.io.ByteArrayOutputStream;

public class SignatureActivity extends BaseStepActivity<SignatureStep> {

    /**
     * Appended directly to the external documents directory path, so it must keep its leading
     * slash.
     */
    public static final String TEMP_NAME_SIG = "/os_last_assinatura.jpg";
    public static final int REQUEST_CODE_SIGNATURE_ACTIVITY = 0;
    /**
     * Compared with the drawing screen's result code; -1 is the value of Activity.RESULT_OK.
     */
    public static final int SIGNATURE_TOUCH_SUCCESS = -1;
    private Bitmap bitmapSignature;
    private SignatureStep signatureStep;
    private TextView title;
    private ImageView signatureImageView;
    private LinearLayout layoutQuickActionEditAndClearSignature;
    private FloatingActionButton fab;
    private String stepName;
    private ActivityResultLauncher<Intent> signatureResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.signature_complete);

            signatureStep = getBasicStep();

            title = findViewById(R.id.text_view_title);
            // Kept in a field so that clearing the signature can restore the title text later.
            stepName = TextUtil.putInterpolationString(getStepTitle());
            title.setText(stepName);

            signatureImageView = findViewById(R.id.image_view_signature_material_design);
            layoutQuickActionEditAndClearSignature = findViewById(R.id.layout_quick_action_edit_and_clear_signature);

            ((ImageView)findViewById(R.id.b_signature_clear)).setOnClickListener(view -> clearSignature());
            ((ImageView)findViewById(R.id.b_signature_edit)).setOnClickListener(view -> showSignatureView());

            fab = findViewById(R.id.fab);
            setFabImageResource();
            // The action is chosen at click time from isSigned, so the same button both starts and
            // confirms signing.
            findViewById(R.id.fab).setOnClickListener(view -> {
                if(isSigned())
                    saveAction();
                else
                    showSignatureView();
            });
            // Until a signature exists, tapping the placeholder image also opens the drawing
            // screen.
            putActionClickInImageViewSignature();

            // Registered in onCreate because activity-result launchers must be registered before
            // the activity is started.
            signatureResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::signatureResult);

        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    private boolean isSigned() {
        return bitmapSignature != null;
    }

    private void saveAction() {
        // Only reached when isSigned is true, so getSignatureData has a bitmap to compress.
        signatureStep.setByteData(getSignatureData());
        signatureStep.executeCurrentStep(this);
    }

    private void signatureResult(ActivityResult result) {
        // Any other result code leaves the current state untouched.
        if (result.getResultCode() == SIGNATURE_TOUCH_SUCCESS) {
            // The bitmap must be loaded before edit mode is enabled, because
            // enableOrDisableEditSignature sets the fab icon from isSigned.
            treatSuccessResult();
            enableOrDisableEditSignature(true);
            // While a signature is shown, tapping the image does nothing; redrawing goes through
            // the edit button instead.
            removeActionClickInImageViewSignature();
        }
    }

    private void clearSignature() {
        enableOrDisableEditSignature(false);
        putActionClickInImageViewSignature();
    }

    private void putActionClickInImageViewSignature() {
        signatureImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignatureView();
            }
        });
    }

    private void removeActionClickInImageViewSignature() {
        signatureImageView.setOnClickListener(null);
    }

    private void enableOrDisableEditSignature(boolean enable) {
        if(enable) {
            signatureImageView.setVisibility(View.VISIBLE);
            findViewById(R.id.unsigned_text_view).setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        } else {
            signatureImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.signature, null));
            findViewById(R.id.unsigned_text_view).setVisibility(View.VISIBLE);
            title.setText(stepName);
            title.setVisibility(View.VISIBLE);
            // Cleared last in this branch so that the setFabImageResource call below switches the
            // fab back to the create icon.
            bitmapSignature = null;
        }
        enableOrDisableLayoutQuickActionEditSignature(enable);
        setFabImageResource();
    }

    /**
     * Hides the edit and clear controls with INVISIBLE rather than GONE, so the layout keeps their
     * space and nothing shifts.
     */
    private void enableOrDisableLayoutQuickActionEditSignature(boolean enable) {
        if(enable)
            layoutQuickActionEditAndClearSignature.setVisibility(View.VISIBLE);
        else
            layoutQuickActionEditAndClearSignature.setVisibility(View.INVISIBLE);
    }

    private void setFabImageResource() {
        if(isSigned())
            fab.setImageResource(R.drawable.ic_done_white);
        else
            fab.setImageResource(R.drawable.ic_create_white_24dp);
    }

    private void treatSuccessResult() {
        final Bitmap imageBitmap = getImageBitmap();
        signatureImageView.setImageBitmap(imageBitmap);
        bitmapSignature = imageBitmap;
    }

    private void showSignatureView() {
        final Intent intent = new Intent(this, CanvasActivity.class);
        signatureResultLauncher.launch(intent);
    }

    public Bitmap getImageBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution with no downscaling.
        options.inSampleSize = 1;

        // Reads the file the drawing screen left at this path; BitmapFactory returns null when it
        // cannot decode the file, and in that case isSigned stays false.
        bitmapSignature = BitmapFactory.decodeFile(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + TEMP_NAME_SIG, options);

        return bitmapSignature;
    }

    private byte[] getSignatureData() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; the resulting byte array is what saveAction
        // passes to the step.
        bitmapSignature.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        return stream.toByteArray();
    }
}
