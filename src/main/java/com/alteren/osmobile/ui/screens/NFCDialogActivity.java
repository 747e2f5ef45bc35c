/*
 * Shows a dialog that reads or writes an NFC tag for the current NFCStep and returns the tags it
 * handled to the calling screen. onCreate binds the views, takes the step from the application
 * model, checks the adapter and sets the texts for the mode. Tag intents then reach onNewIntent,
 * which sends them to the read or write path by mode. Both paths end in verifyNextAction, which
 * records the tag in recordList and either returns at once or, in auto-skip mode, keeps the dialog
 * open to collect more tags until the button is pressed.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.steps.NFCStep;
import com.alteren.osmobile.model.RecordNFC;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NFCDialogActivity extends BaseStepActivity<NFCStep> {

    private Context mContext;
    private NFCStep nfcStep;

    private NfcAdapter nfcAdapter;

    //dialog views
    private TextView titleDialogNfc;
    private TextView textViewApproachTag;
    private TextView textViewLastRegistry;
    private Button buttonActionDialog;

    //List of tags - transport data
    private ArrayList<RecordNFC> recordList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.nfc_dialog_layout);

            mContext = this;

            titleDialogNfc = findViewById(R.id.title_dialog_nfc);
            textViewApproachTag = findViewById(R.id.text_view_approach_tag);
            textViewLastRegistry = findViewById(R.id.text_view_last_nfc_registry);
            buttonActionDialog = findViewById(R.id.button_action_dialog);

            // The cast assumes the model's current step is an NFCStep; a ClassCastException lands
            // in the catch below and sends the user to the main menu.
            nfcStep = (NFCStep) getApplicationModel().getActualStep();

            // finish() inside getNfcAdapter does not return from onCreate, so the texts and
            // listener below are still set up even when the activity is already finishing.
            getNfcAdapter();
            startNfc(nfcStep.getSettings().getMode());

            buttonActionDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CLOSE
                    if (nfcStep.getSettings().getConfirmationAction() == 2) {
                        finish();
                    } else { // OK
                        setResultAndFinish(NFCActivity.RESULT_CODE_OK, true);
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    private void getNfcAdapter() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        // A missing adapter and a disabled adapter return different result codes, so the caller
        // can tell them apart; neither case attaches records.
        if (nfcAdapter == null) {
            // Stop here, we definitely need NFC
            setResultAndFinish(NFCActivity.RESULT_CODE_NO_NFC_DEVICE, false);
        } else if (!nfcAdapter.isEnabled()) {
            // Stop here, NFC is turned off
            setResultAndFinish(NFCActivity.RESULT_CODE_NFC_DISABLED, false);
        }
    }

    private void startNfc(int mode) {
        // Mode 1 is read and 2 is write; any other value leaves the layout's default texts, and
        // onNewIntent then ignores tags.
        switch (mode) {
            case 1: // read mode
                setAllTextsOnDialog(getString(R.string.read_mode), nfcStep.getSettings().isAutoSkip());
                break;
            case 2: // write mode
                setAllTextsOnDialog(getString(R.string.write_mode), nfcStep.getSettings().isAutoSkip());
                break;
        }
    }

    @Override
    protected ApplicationModel getApplicationModel() {
        return ApplicationModel.getOsApplicationInstance();
    }

    private void setAllTextsOnDialog(String textMode, boolean isAutoSkip) {
        titleDialogNfc.setText(getString(R.string.nfc_title_mode, textMode));
        textViewApproachTag.setText(getString(R.string.approach_tag, textMode));
        // In auto-skip mode the dialog stays open after each tag, so the button is relabelled to
        // end the collection.
        if (isAutoSkip) {
            buttonActionDialog.setText(R.string.nfc_dialog_finish);
        }
    }

    private void readFromIntent(Intent intent) {
        String nfcMessage = NfcUtil.INSTANCE.retrieveNFCMessage(intent);

        // An empty message is not recorded, and the dialog stays open for another try.
        if (!nfcMessage.isEmpty()) {
            verifyNextAction(nfcMessage, getTagIdFromIntent(intent));
        } else {
            showMessageToastShort(R.string.unable_to_read_tag_content);
        }
    }

    private void writeFromIntent(Intent intent) {
        // When the step has no valid data record the tag is ignored with no write, no record and
        // no message.
        if (nfcStep.isValidDataRecord()) {
            String messageToWrite = nfcStep.getDataRecord();

            NfcUtil.NFCWriteResultEnum writeResult = NfcUtil.INSTANCE.createNFCMessage(messageToWrite, intent);
            // Only a successful write is recorded, and the record stores the text that was
            // written, because the tag is not read back.
            if (writeResult == NfcUtil.NFCWriteResultEnum.SUCCESS) {
                verifyNextAction(messageToWrite, getTagIdFromIntent(intent));
            } else {
                showMessageToastShort(writeResult.getMessage());
            }
        }
    }

    private void verifyNextAction(String message, String tagId) {
        RecordNFC item = new RecordNFC(message, getCurrentDateFromTheDevice(), tagId);

        // Removing first and then inserting at index 0 keeps the list newest-first and drops an
        // older entry that equals this one under RecordNFC's equals.
        recordList.remove(item);
        recordList.add(0, item);

        // Without auto-skip the first tag handled ends the dialog with a one-element list.
        if (!nfcStep.getSettings().isAutoSkip()) {
            setResultAndFinish(NFCActivity.RESULT_CODE_OK, true);
        } else {
            textViewLastRegistry.setText(getString(R.string.last_registry, message));
            textViewLastRegistry.setVisibility(View.VISIBLE);
        }
    }

    private void setResultAndFinish(int result, boolean hasRecords) {
        // Failure codes pass false, so for them the caller gets no RECORD_LIST extra.
        if (hasRecords) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(NFCActivity.RECORD_LIST, recordList);

            setResult(result, returnIntent);
        } else {
            setResult(result);
        }
        finish();
    }

    private String getTagIdFromIntent(Intent intent) {
        Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The raw ID bytes are Base64-encoded on one line; for example the bytes 01 02 03 04
        // become AQIDBA==.
        return Base64.encodeToString(myTag.getId(), Base64.NO_WRAP);
    }

    private String getCurrentDateFromTheDevice() {
        Calendar calendar = Calendar.getInstance();
        // Day/month/year with a 24-hour hours:minutes time, in the device's default time zone and
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return sdf.format(calendar.getTime());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enabled here and disabled in onPause, so tag handling for this dialog is tied to the
        // time it is in the foreground.
        NfcUtil.INSTANCE.enableNFCInForeground(nfcAdapter, this, NFCDialogActivity.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcUtil.INSTANCE.disableNFCInForeground(nfcAdapter, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // update intent
        setIntent(intent);

        // The mode is read from the step again for every tag, so the dispatch matches the texts
        // startNfc chose.
        int mode = nfcStep.getSettings().getMode();
        switch (mode) {
            case 1: // read mode
                readFromIntent(intent);
                break;
            case 2: // write mode
                writeFromIntent(intent);
                break;
        }
    }
}
