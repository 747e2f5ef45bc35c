/*
 * Collects NFC records for a workflow step and hands them to the step as a JSON transition value.
 * Reads come from NFCDialogActivity, which is launched for a result. Returned records replace
 * equal entries and go to the top of recordList. The RecyclerView adapter holds that same list, so
 * an in-place change followed by notifyDataSetChanged redraws it. The list is saved to the task
 * variable "historicalRecordsNfc" on every pause and restored in onCreate, so records survive
 * leaving the screen. The step's confirmation setting decides whether saving asks first (3) and
 * whether a new read finishes the step at once (2).
 */
package com.alteren.osmobile.ui.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.steps.NFCStep;
import com.alteren.osmobile.model.RecordNFC;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class NFCActivity extends BaseStepActivity<NFCStep> implements RecordNFCClickListener {

    /**
     * Result codes that onActivityResult matches for the REQUEST_CODE_NFC request.
     */
    public static final int RESULT_CODE_OK = 10;
    public static final int RESULT_CODE_NO_NFC_DEVICE = 11;
    public static final int RESULT_CODE_NFC_DISABLED = 12;

    private LinearLayout emptyLayout;
    private LinearLayout listLayout;
    private NFCStep nfcStep;
    private NfcAdapter nfcAdapter;
    private View fab;
    private RecordNFCAdapter recordNFCAdapter;
    /**
     * Taken from the step settings. When true, the save button stays invisible until at least one
     * record exists.
     */
    private boolean isRequired;

    /**
     * This is the same List instance the adapter draws from, so after createRecordNFCAdapter it
     * must be changed in place (clear, removeAll, addAll); reassigning it would leave the adapter
     * showing the old list.
     */
    private List<RecordNFC> recordList = new ArrayList<>();

    /**
     * Extra key under which the dialog result carries a parcelable ArrayList of RecordNFC.
     */
    public static String RECORD_LIST = "RECORD_LIST";
    
    private static int REQUEST_CODE_NFC = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.nfc_layout);
            nfcStep = getBasicStep();
            isRequired = nfcStep.getSettings().isRequired();

            emptyLayout = findViewById(R.id.nfc_empty_layout);
            listLayout = findViewById(R.id.nfc_list_layout);

            TextView title = findViewById(R.id.title_toolbar);
            title.setText(getStepTitle());

            fab = findViewById(R.id.fab);
            findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAction();
                }
            });

            findViewById(R.id.button_nfc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startNFC();
                }
            });

            findViewById(R.id.image_view_nfc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startNFC();

                }
            });

            // Must run before createRecordNFCAdapter, because restoring assigns a new list and the
            // adapter keeps whichever list it is given.
            getHistoricRecordsIfNecessary();
            createRecordNFCAdapter();
            changeViewIfNecessary();
            getNfcAdapter();
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when NFCDialogActivity opens. After executeCurrentStep
        // has cleared the list, a pause stores an empty JSON list.
        saveHistoricalRecords();
    }

    private void getNfcAdapter() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Devices without NFC have no adapter; the dialog activity reports that case
        if (nfcAdapter != null) {
            // Reader mode is enabled with a null callback and only the no-platform-sounds flag.
            nfcAdapter.enableReaderMode(this, null, NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        }
    }

    private void saveHistoricalRecords() {
        Task task = getTask();
        task.setVariable("historicalRecordsNfc", generateTransitionValue(recordList));

        RepositoryFactory.getInstance().createTaskRepository().save(task);
    }

    private void getHistoricRecordsIfNecessary() {

        Task task = getTask();
        boolean containsRecord = task.getVariableMap().containsKey("historicalRecordsNfc");

        // A missing key or an empty string keeps the initial empty list.
        if (containsRecord) {
            String value = getTask().getVariableValue("historicalRecordsNfc");
            if (!value.equals("")) {
                TypeReference<List<RecordNFC>> tr = new TypeReference<List<RecordNFC>>() {
                };
                recordList = DataSerializer.getInstance().toObject(value, tr);
            }
        }
    }


    private void changeViewIfNecessary() {
        setFabVisibility();
        if (hasRegister()) {
            emptyLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
        }
    }

    private void setFabVisibility() {
        // Example: a required step with 0 records makes the button invisible; an optional step
        // with 0 records, or any step with 1 or more, shows it. INVISIBLE keeps the button's
        // layout space.
        if (!hasRegister() && isRequired) {
            fab.setVisibility(View.INVISIBLE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
    }

    private void refreshList() {
        recordNFCAdapter.notifyDataSetChanged();
        changeViewIfNecessary();
    }

    private void startNFC() {
        Intent intent = new Intent(this, NFCDialogActivity.class);
        startActivityForResult(intent, REQUEST_CODE_NFC);
    }

    private void createRecordNFCAdapter() {
        RecyclerView recyclerView = findViewById(R.id.nfc_recycler_view_data);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recordNFCAdapter = new RecordNFCAdapter(getApplicationContext(), recordList, this);

        recyclerView.setAdapter(recordNFCAdapter);
    }


    /**
     * Codes 1 and 2 and any unknown value finish the step at once; only 3 asks for confirmation
     * first.
     */
    private void saveAction() {
        int confirmation = nfcStep.getSettings().getConfirmationAction();
        switch (confirmation) {
            case 1:
                executeCurrentStep();
                break;
            case 2:
                executeCurrentStep();
                break;
            case 3:
                showDialogConfirmation();
                break;
            default:
                executeCurrentStep();
                break;
        }
    }

    /**
     * With code 2, a successful read finishes the step immediately; other codes only refresh the
     * list so more tags can be read.
     */
    private void proceedAfterRecord() {
        int confirmation = nfcStep.getSettings().getConfirmationAction();
        if (confirmation == 2)
            executeCurrentStep();
        else
            refreshList();
    }

    private void showDialogConfirmation() {
        String message = getItemValue();
        showAlertWithConfirmation(getString(R.string.confirmation), message, new MessageClickListener() {
            @Override
            public void onClick() {
                executeCurrentStep();
            }
        });
    }

    /**
     * Example: 3 records with getMode() equal to 1 give the plural string for quantity 3, filled
     * with the read label and 3. Any mode other than 1 uses the write label. An empty list gives
     * the no-records question.
     */
    private String getItemValue() {
        int mode;
        String message = getString(R.string.no_records_added_would_like_to_continue);
        if (recordList.size() > 0) {
            mode = (nfcStep.getMode() == 1) ? R.string.nfc_mode_read : R.string.nfc_mode_write;
            message = getResources().getQuantityString(R.plurals.confirms_inclusion_records, recordList.size(), getString(mode), recordList.size());
        }
        return message;
    }

    /**
     * The JSON is built before the clear so the step receives the records; the shared list is then
     * emptied, and the next onPause saves it that way.
     */
    private void executeCurrentStep() {
        String transition = generateTransitionValue(recordList);
        recordList.clear();

        nfcStep.executeCurrentStep(transition, this);
    }

    private String generateTransitionValue(List<RecordNFC> recordList) {
        return DataSerializer.getInstance().toJson(recordList);
    }

    private boolean hasRegister() {
        return recordList.size() > 0;
    }


    private void treatResultData(Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey(RECORD_LIST)) {
                ArrayList<RecordNFC> recordNFC = bundle.getParcelableArrayList(RECORD_LIST);
                addOrSubstitueItens(recordNFC);
            }
        }
    }

    /**
     * removeAll relies on RecordNFC equality. Equal records already listed are dropped and the
     * returned batch is inserted at index 0, so a re-read record moves to the top instead of being
     * duplicated. Example: [A, B] with result [B, C] becomes [B, C, A].
     */
    private void addOrSubstitueItens(ArrayList<RecordNFC> recordNFC) {
        if (recordNFC != null) {
            recordList.removeAll(recordNFC);
            recordList.addAll(0, recordNFC);
        }
    }

    private void showDialogNFCDisabled() {
        DialogBuilder.ButtonCallback callback = new DialogBuilder.ButtonCallback() {
            @Override
            protected void onPositive(DialogInterface dialog) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivity(intent);
            }
        };

        DialogBuilder.createDialogAlert(this, getString(R.string.please_enable_nfc), "", callback);
    }

    @Override
    public void onClickRemoveRecord(RecordNFC record) {
        if (recordList.contains(record)) {
            recordList.remove(record);
        }
        // Removing the last record swaps to the empty layout and hides the button on required
        // steps; otherwise only the list redraws.
        if (hasRegister()) {
            recordNFCAdapter.notifyDataSetChanged();
        } else {
            changeViewIfNecessary();
        }
    }

    @Override
    protected String getStepTitle() {
        String title = nfcStep.getTitle();
        // A null step title falls back to the generic NFC title string.
        if (title == null) {
            title = getString(R.string.nfc_title);
        }
        return title;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and result codes other than the three below such as a cancel, are
        // ignored.
        if (requestCode == REQUEST_CODE_NFC) {
            switch (resultCode) {
                case RESULT_CODE_OK:
                    treatResultData(data);
                    proceedAfterRecord();
                    break;
                case RESULT_CODE_NO_NFC_DEVICE:
                    Toast.makeText(this, getString(R.string.device_no_support_nfc), Toast.LENGTH_LONG).show();
                    break;
                case RESULT_CODE_NFC_DISABLED:
                    showDialogNFCDisabled();
                    break;
            }
        }
    }

    /**
     * Tapping the text toggles its line limit only while isExpanded is true. setData sets that
     * flag to the negation of BaseStepActivity.isNecessaryEllipsize for the bound text.
     */
    private static class RecordNFCViewHolder extends RecyclerView.ViewHolder {

        private ImageButton buttonRemoveRecord;
        private TextView textViewRecord;
        private RecordNFCClickListener recordNFCClickListener;
        boolean isExpanded = false;
        private static final int MAX_LINE_TEXT_VIEW = 100;
        private static final int MIN_LINE_TEXT_VIEW = 2;

        private RecordNFCViewHolder(View view, RecordNFCClickListener recordNFCClickListener) {
            super(view);
            textViewRecord = view.findViewById(R.id.text_view_record);
            this.recordNFCClickListener = recordNFCClickListener;
            this.buttonRemoveRecord = view.findViewById(R.id.button_remove_record);

            textViewRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded) {
                        expandOrCollapseRecordText(textViewRecord);
                    }
                }
            });
        }

        private void expandOrCollapseRecordText(TextView textView) {
            // Example: at 2 lines a tap sets 100; at any other count, the default included, it
            // sets 2.
            int linesToExpandOrCollapse = (textView.getMaxLines() == MIN_LINE_TEXT_VIEW) ? MAX_LINE_TEXT_VIEW : MIN_LINE_TEXT_VIEW;
            textView.setMaxLines(linesToExpandOrCollapse);
        }

        private void setData(final RecordNFC record) {
            textViewRecord.setText(record.getValue());
            isExpanded = !BaseStepActivity.isNecessaryEllipsize(textViewRecord);
            // The listener is replaced on every bind, so a recycled holder removes the record it
            // now shows.
            buttonRemoveRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordNFCClickListener.onClickRemoveRecord(record);
                }
            });
        }
    }

    private static class RecordNFCAdapter extends RecyclerView.Adapter<RecordNFCViewHolder> {

        private LayoutInflater mLayoutInflater;
        private List<RecordNFC> recordList = new ArrayList<>();
        private RecordNFCClickListener recordNFCClickListener;

        /**
         * A null list leaves the adapter on its own empty list; otherwise the caller's list is
         * kept by reference and never copied.
         */
        private RecordNFCAdapter(Context context, List<RecordNFC> itens, RecordNFCClickListener recordNFCClickListener) {
            this.mLayoutInflater = LayoutInflater.from(context);
            if (itens != null) {
                this.recordList = itens;
            }
            this.recordNFCClickListener = recordNFCClickListener;
        }

        @Override
        public RecordNFCViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.nfc_record_item, parent, false);
            return new RecordNFCViewHolder(view, this.recordNFCClickListener);
        }

        @Override
        public void onBindViewHolder(final RecordNFCViewHolder holder, final int position) {
            holder.setData(recordList.get(position));
        }

        @Override
        public int getItemCount() {
            return recordList.size();
        }

    }

}
