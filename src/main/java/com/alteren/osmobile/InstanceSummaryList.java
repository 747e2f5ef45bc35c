/*
 * Lists the task transitions of one instance, returned by a request taken from the launch extras,
 * and can collect a signature before returning. The success listener sorts the transitions, groups
 * them by task ID and marks each group's first, middle and last items with a status and a shared
 * level before the adapter shows them. When the extras ask for a signature, the floating button
 * opens CanvasActivity, and a successful result decodes the saved JPEG into bitmapSign. The OK
 * action returns that bitmap as JPEG bytes, or warns if none exists yet.
 */
package com.alteren.osmobile;

import com.alteren.osmobile.ui.screens.InformationSummaryActivity;
import static com.alteren.osmobile.ui.components.DialogBuilder.createDialogDecision;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.communication.RestWebServiceCustomer;
import com.alteren.osmobile.communication.RestWebServiceCustomer.InstanceInfoResponse;
import com.alteren.osmobile.communication.RestWebServiceCustomer.InstanceSummaryRequest;
import com.alteren.osmobile.communication.RestWebServiceCustomer.InstanceSummaryResponse;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.ui.components.DialogBuilder.ButtonCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class InstanceSummaryList extends BaseActivityAlteRen {

    public static final String PARAM_TITLE = "screenTitle";
    public static final int SIGN_RESULT_CODE = 333;
    public static final String SIGN = "SIGN";
    public static final String SIGN_REQUIRED = "SIGN_REQUIRED";
    /**
     * Backing list owned by the adapter; it is refilled in place so the adapter keeps the same
     * reference.
     */
    private final List<InstanceSummaryResponse> instanceSummaryList = new ArrayList<>();
    private InstanceSummaryAdapter instanceSummaryAdapter;
    private View noDataLayout;
    private TextView textViewMessageNoData;
    private RecyclerView recyclerView;
    /**
     * Set from the SIGN_REQUIRED extra; it controls whether the signature button appears after
     * loading and whether OK demands a signature.
     */
    private boolean isSignRequired = false;
    private View fab;
    /**
     * Null until a signature image is decoded, and reset to null when the user chooses to sign
     * again; checkWasSigned reads it to decide whether OK may return.
     */
    private Bitmap bitmapSign;
    private ImageView imageViewSign;
    private LinearLayout linearSign;
    private View volleyLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instance_summary_list);
        noDataLayout = findViewById(R.id.no_data_layout);
        textViewMessageNoData = findViewById(R.id.text_view_no_data);
        recyclerView = findViewById(R.id.recycler_view);
        fab = findViewById(R.id.fab);
        imageViewSign = findViewById(R.id.image_view_sign);
        linearSign = findViewById(R.id.linear_sign);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        instanceSummaryAdapter = new InstanceSummaryAdapter(instanceSummaryList, new InstanceSummaryAdapter.OnItemClick() {
            @Override
            public void onClick(InstanceSummaryResponse item) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(InstanceSummaryResponse.class.getSimpleName(), item);
                goToNextScreen(InstanceSummaryDetail.class, bundle);
            }
        });
        recyclerView.setAdapter(instanceSummaryAdapter);
        volleyLoading = findViewById(R.id.volley_loading);
        // The extras must be present: the title, the sign flag and the request all come from them.
        Bundle bundle = getIntent().getExtras();
        // Falls back to the string stored under InstanceInfoResponse's simple name when no
        // explicit title was passed.
        String screenTitle = bundle.getString(PARAM_TITLE, getWorkFlowTitle());
        if (bundle.containsKey(SIGN_REQUIRED)) {
            isSignRequired = bundle.getBoolean(SIGN_REQUIRED, false);
        }

        InstanceSummaryRequest instanceSummaryRequest = bundle.getParcelable(InstanceSummaryRequest.class.getSimpleName());

        Utils.prepareActionBar((Toolbar) findViewById(R.id.m_tool_bar), this, screenTitle);
        // The spinner stays visible until the listener hides it in success or error.
        volleyLoading.setVisibility(View.VISIBLE);

        RestWebServiceCustomer.getInstance().getInstanceDetail(instanceSummaryRequest, new InstanceListener());

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignView();
            }
        });

        imageViewSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogChangeSign();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private String getWorkFlowTitle() {
        Bundle bundle = getIntent().getExtras();
        return bundle.getString(InstanceInfoResponse.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int i = item.getItemId();
        // Back arrow reports RESULT_BACK so the caller can tell it apart from a signed result.
        if (i == android.R.id.home) {
            setResult(InformationSummaryActivity.RESULT_BACK);
            finish();
            result = true;
        } else if (i == R.id.action_ok) {
            // When no signature is required, OK finishes without calling setResult, so the caller
            // receives the default RESULT_CANCELED.
            actionFinish();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts to any RESULT_OK regardless of request code; the only request started here is the
        // canvas with code 0.
        if (resultCode == RESULT_OK) {
            treatSucessResult();
            // Once a signature is shown, the button is hidden; tapping the preview image is the
            // way to sign again.
            showOrHideFabSignature(false);
        }
    }

    private void showSignView() {
        Intent intent = new Intent(this, CanvasActivity.class);
        // Request code 0 is not checked when the result comes back.
        startActivityForResult(intent, 0);
    }

    private void showDialogChangeSign() {
        createDialogDecision(this, R.string.warning, R.string.change_signature, R.string.yes, R.string.no, new ButtonCallback() {

            @Override
            protected void onPositive(DialogInterface dialogInterface) {
                // Yes discards the current signature, hides its preview, restores the button and
                // reopens the canvas straight away.
                dialogInterface.dismiss();
                bitmapSign = null;
                linearSign.setVisibility(View.GONE);
                showOrHideFabSignature(true);
                showSignView();
            }

            @Override
            protected void onNegative(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
    }

    private void actionFinish() {
        if (isSignRequired) {
            checkWasSigned();
        } else {
            finish();
        }
    }

    private void checkWasSigned() {
        if (bitmapSign != null) {
            Intent intent = new Intent();
            // Precondition: bitmapSign is non-null, which the enclosing check guarantees before
            // getSignatureData compresses it.
            intent.putExtra(SIGN, getSignatureData());
            setResult(SIGN_RESULT_CODE, intent);
            finish();
        } else {
            // Without a signature the screen stays open and only a warning dialog is shown.
            createDialogDecision(this, getString(R.string.warning), getString(R.string.sign_not_found));
        }
    }

    private void showOrHideFabSignature(boolean show) {
        if (show) {
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes the JPEG that DrawView saves in the app's documents folder at full resolution
     * (inSampleSize 1). As a side effect it assigns bitmapSign. A missing or undecodable file yields null.
     */
    private Bitmap getImageBitmap() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inSampleSize = 1;
        // Assignment inside the return stores the decoded bitmap in bitmapSign as well as
        // returning it.
        return bitmapSign = BitmapFactory.decodeFile(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/" + "os_last_assinatura" + ".jpg", bounds);
    }

    private void treatSucessResult() {
        try {
            // If decoding yields null, bitmapSign is null too, so a later OK still reports that no
            // signature was found.
            Bitmap bitmap = getImageBitmap();
            imageViewSign.setImageBitmap(bitmap);
            bitmapSign = bitmap;
            linearSign.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private byte[] getSignatureData() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the maximum JPEG quality, so the image is re-encoded with the least loss.
        bitmapSign.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        return stream.toByteArray();
    }

    private class InstanceListener implements HttpResponseListener<List<InstanceSummaryResponse>> {

        @Override
        public void success(List<InstanceSummaryResponse> response) {
            volleyLoading.setVisibility(View.GONE);
            // An empty response keeps any previous list and shows the no-data view with the same
            // message as the toast.
            if (response.isEmpty()) {
                showMessageToastLong(R.string.not_found_task_information);
                noDataLayout.setVisibility(View.VISIBLE);
                textViewMessageNoData.setText(R.string.not_found_task_information);
            } else {
                // The sort is done before grouping, so each task's first item in sorted order
                // becomes its begin transition and levels follow that order.
                Collections.sort(response);
                List<InstanceSummaryResponse> instanceSummaryResponseList = preparingData(response);
                noDataLayout.setVisibility(View.GONE);
                instanceSummaryList.clear();
                instanceSummaryList.addAll(instanceSummaryResponseList);
                // List.remove(Object) drops only the first null entry, if there is one.
                instanceSummaryList.remove(null);
                // Sorted again because preparingData walks a HashMap, whose key order follows
                // hashing, not the sorted input.
                Collections.sort(instanceSummaryList);
                instanceSummaryAdapter.notifyDataSetChanged();
                // The signature button appears only now, after data has loaded, and only when a
                // signature is required.
                showOrHideFabSignature(isSignRequired);
            }

        }

        /**
         * Flattens the groups back into one list after marking each group's first item 1, its last
         * later item 3, and leaving any others at 2, all sharing the group's level. Example: task
         * IDs A,A,B,A give A level 0 and B level 1; A's middle list is [A2,A4], A4 becomes the end
         * with status 3, and A contributes A4, A1, A2.
         */
        private List<InstanceSummaryResponse> preparingData(List<InstanceSummaryResponse> response) {
            HashMap<Integer, InnerTransitionHolder> transitionHashMap = categorizedTransitionByInnerWorkflow(response);
            Set<Integer> transitionsIds = transitionHashMap.keySet();
            List<InstanceSummaryResponse> transitions = new ArrayList<>();
            for (Integer workFlowId : transitionsIds) {
                InnerTransitionHolder innerTransitionHolder = transitionHashMap.get(workFlowId);
                List<InstanceSummaryResponse> innerTransitions = innerTransitionHolder.transitionsMiddle;
                int level = innerTransitionHolder.level;

                InstanceSummaryResponse endTransition = innerTransitionHolder.end;
                if (endTransition != null) {
                    // 3: last transition of the inner workflow
                    endTransition.setInnerStatus(3);
                    endTransition.setInnerStatusLevel(level);
                    // The end item is still in the middle list from grouping; it is removed so it
                    // is added only once.
                    innerTransitions.remove(endTransition);
                    transitions.add(endTransition);
                }

                InstanceSummaryResponse beginTransition = innerTransitionHolder.begin;
                // 1: first transition of the inner workflow
                beginTransition.setInnerStatus(1);
                beginTransition.setInnerStatusLevel(level);

                for (InstanceSummaryResponse transitionCasted : innerTransitions) {
                    transitionCasted.setInnerStatusLevel(level);
                }

                transitions.add(beginTransition);
                transitions.addAll(innerTransitions);
            }
            return transitions;
        }

        /**
         * Groups transitions by task ID in input order: the first item with an ID starts a holder
         * and takes the next level (0, 1, 2...); each later item is appended to the middle list
         * and becomes the end, so end is always the last one seen.
         */
        private HashMap<Integer, InnerTransitionHolder> categorizedTransitionByInnerWorkflow(List<InstanceSummaryResponse> response) {
            HashMap<Integer, InnerTransitionHolder> categorizedTransition = new HashMap<>();

            int lvLevel = 0;
            for (InstanceSummaryResponse transition : response) {
                int idWorkFlow = transition.getTaskID();
                InnerTransitionHolder innerTransitionHolder = categorizedTransition.get(idWorkFlow);
                if (innerTransitionHolder == null) {
                    innerTransitionHolder = new InnerTransitionHolder(transition);
                    innerTransitionHolder.level = lvLevel;
                    transition.setInnerStatusLevel(lvLevel);
                    lvLevel++;
                } else {
                    // 2: intermediate transition of the inner workflow
                    transition.setInnerStatus(2);
                    innerTransitionHolder.transitionsMiddle.add(transition);
                    innerTransitionHolder.end = transition;
                }
                // Re-putting an existing holder under the same key is harmless; the map keeps one
                // holder per task ID.
                categorizedTransition.put(idWorkFlow, innerTransitionHolder);
            }
            return categorizedTransition;
        }


        @Override
        public void error(String response) {
            showMessageToastLong(R.string.fail_to_connect_try_again);
            volleyLoading.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Per-task grouping used only while preparing data; begin is fixed at creation, while end and
     * level are filled in during grouping.
     */
    private class InnerTransitionHolder {

        private final InstanceSummaryResponse begin;
        private final List<InstanceSummaryResponse> transitionsMiddle = new ArrayList<>();
        private InstanceSummaryResponse end;
        private int level;

        private InnerTransitionHolder(InstanceSummaryResponse begin) {
            this.begin = begin;
        }
    }
}
