/*
 * Shows productivity for each workflow over a period the user picks, lets the user reorder the
 * rows, and opens the detail of one group. Two spinners set codePeriodSelected and
 * codeSortingSelected through label-to-code maps. A period change, the retry button or the
 * floating button calls loadProductivity, which asks RestWebserviceProductivity for groups and
 * refills groupList. A sorting change only re-sorts groupList in place. The inner adapter shares
 * that same groupList, so every change is followed by notifyDataSetChanged to redraw. A row's
 * details button calls back into onClick, which starts ProductivityUsersActivity with the chosen
 * group.
 */
package com.alteren.osmobile;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.communication.RestWebserviceProductivity;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.model.ProductivityGroup;
import com.alteren.osmobile.model.ProductivityGroupSummary;
import com.alteren.osmobile.util.WorkflowUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ProductivityWorkflowActivity extends BaseActivityAlteRen implements OnClickDetail {

    /**
     * Backing list shared by reference with the adapter. It is cleared and refilled in place
     * rather than replaced, so the adapter keeps seeing the current rows.
     */
    private final List<ProductivityGroup> groupList = new ArrayList<>();

    /**
     * Spinner labels in display order. Each label is also a key in the matching map below, which
     * turns the selected text back into a code, so two equal labels would share one key and the
     * later put would win.
     */
    private final List<String> menusPeriod = new ArrayList<>();
    private final List<String> sortingOptions = new ArrayList<>();

    /**
     * Label-to-code lookups filled by loadMenuPeriods and loadSortingOptions. The selection
     * listeners read codes from here, so a label missing from a map would yield null.
     */
    private final HashMap<String, Integer> hashMapMenusPeriod = new HashMap<>();
    private final HashMap<String, Integer> hashMapSortingOptions = new HashMap<>();

    private Spinner spinner;
    private Spinner spinnerSorting;
    private ProductivityWorkflowDataAdapter adapter;
    private RecyclerView recyclerView;
    private View viewLoading;
    private View layoutProductivityError;
    private View layoutSelectPeriod;
    private TextView textMessageError;

    private ArrayAdapter<String> adapterSpinner;
    private ArrayAdapter<String> adapterSpinnerSorting;
    /**
     * Current query state, reused by the retry and floating buttons to repeat the last request.
     * Sorting codes are 0 for A-Z, 1 for Z-A, 2 for productivity ascending and 3 for descending,
     * matching loadSortingOptions and sortProductivity.
     */
    private Integer codePeriodSelected = CODE_PERIOD_TODAY;
    private Integer codeSortingSelected = 0; //alfabetical A-Z

    /**
     * Period codes sent to the service. The values do not follow display order (current month is
     * 0, last 90 days is 8), so a spinner position never equals its code and the map is needed.
     */
    public static final int CODE_PERIOD_LAST_7_DAYS = 1;
    public static final int CODE_PERIOD_LAST_15_DAYS = 2;
    public static final int CODE_PERIOD_LAST_30_DAYS = 3;
    public static final int CODE_PERIOD_LAST_90_DAYS = 8;

    public static final int CODE_PERIOD_LAST_60_DAYS = 7;
    public static final int CODE_PERIOD_TODAY = 4;
    public static final int CODE_PERIOD_YESTERDAY = 5;
    public static final int CODE_PERIOD_CURRENT_WEEK = 6;
    public static final int CODE_PERIOD_CURRENT_MONTH = 0;
    /**
     * Marks the placeholder first entry. loadProductivity stops at this code and only shows the
     * select-period layout, without making a request.
     */
    public static final int CODE_PERIOD_NONE = -1;

    private View fab = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.productivity_workflow);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The lists are filled before the adapters are built on them, so each spinner starts with
        // its full set of labels.
        loadMenuPeriods();
        loadSortingOptions();

        spinner = findViewById(R.id.spinner_nav);
        adapterSpinner = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, menusPeriod);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapterSpinner);

        // Android also reports the first item when the spinner is laid out. On start the
        // placeholder therefore maps to CODE_PERIOD_NONE, overwriting the initial
        // CODE_PERIOD_TODAY, and the prompt layout is shown.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String periodSelected = adapterView.getItemAtPosition(i).toString();
                codePeriodSelected = hashMapMenusPeriod.get(periodSelected);
                // Every period change runs a new request with the current sorting code.
                loadProductivity(codePeriodSelected, codeSortingSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerSorting = findViewById(R.id.spinner_sorting);
        adapterSpinnerSorting = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sortingOptions);
        adapterSpinnerSorting.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSorting.setAdapter(adapterSpinnerSorting);

        // Sorting only reorders the rows already in groupList and makes no request, so a change
        // before any load just sorts an empty list.
        spinnerSorting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String sortingSelected = adapterView.getItemAtPosition(i).toString();
                codeSortingSelected = hashMapSortingOptions.get(sortingSelected);

                sortProductivity(codeSortingSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        viewLoading = findViewById(R.id.view_loading);
        layoutProductivityError = findViewById(R.id.layout_productivity_error);
        textMessageError = findViewById(R.id.text_message_error);
        layoutSelectPeriod = findViewById(R.id.layout_productivity_select_period);

        // The adapter gets this activity as its OnClickDetail, so row buttons end up in onClick
        // below.
        adapter = new ProductivityWorkflowDataAdapter(groupList, this);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Retry repeats the last chosen period and sorting, as the floating button below also
        // does.
        findViewById(R.id.button_try_again_error)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadProductivity(codePeriodSelected, codeSortingSelected);
                    }
                });

        Utils.prepareActionBar(toolbar, this, getResources().getString(R.string.productivity));

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadProductivity(codePeriodSelected, codeSortingSelected);
            }
        });
    }

    /**
     * The order of adds sets the spinner order, so the placeholder must stay first to be the
     * initial selection. For example, picking the fourth entry, current week, yields code 6.
     */
    private void loadMenuPeriods() {
        String selectPeriod = getString(R.string.select_period);
        menusPeriod.add(selectPeriod);
        hashMapMenusPeriod.put(selectPeriod, CODE_PERIOD_NONE);

        String today = getString(R.string.today);
        menusPeriod.add(today);
        hashMapMenusPeriod.put(today, CODE_PERIOD_TODAY);

        String yesterday = getString(R.string.yesterday);
        menusPeriod.add(yesterday);
        hashMapMenusPeriod.put(yesterday, CODE_PERIOD_YESTERDAY);

        String currentWeek = getString(R.string.current_week);
        menusPeriod.add(currentWeek);
        hashMapMenusPeriod.put(currentWeek, CODE_PERIOD_CURRENT_WEEK);

        String currentMonth = getString(R.string.current_month);
        menusPeriod.add(currentMonth);
        hashMapMenusPeriod.put(currentMonth, CODE_PERIOD_CURRENT_MONTH);

        String last7Days = getString(R.string.last_7_days);
        menusPeriod.add(last7Days);
        hashMapMenusPeriod.put(last7Days, CODE_PERIOD_LAST_7_DAYS);

        String last15Days = getString(R.string.last_15_days);
        menusPeriod.add(last15Days);
        hashMapMenusPeriod.put(last15Days, CODE_PERIOD_LAST_15_DAYS);

        String last30Days = getString(R.string.last_30_days);
        menusPeriod.add(last30Days);
        hashMapMenusPeriod.put(last30Days, CODE_PERIOD_LAST_30_DAYS);

        String last60Days = getString(R.string.last_60_days);
        menusPeriod.add(last60Days);
        hashMapMenusPeriod.put(last60Days, CODE_PERIOD_LAST_60_DAYS);

        String last90Days = getString(R.string.last_90_days);
        menusPeriod.add(last90Days);
        hashMapMenusPeriod.put(last90Days, CODE_PERIOD_LAST_90_DAYS);
    }

    /**
     * Codes 0 to 3 here must match the cases in sortProductivity. The first entry, A-Z, is the
     * spinner's initial pick and matches the default codeSortingSelected of 0.
     */
    private void loadSortingOptions() {
        String codeSortAZ = getString(R.string.code_sort_a_z);
        sortingOptions.add(codeSortAZ);
        hashMapSortingOptions.put(codeSortAZ, 0);

        String codeSortZA = getString(R.string.code_sort_z_a);
        sortingOptions.add(codeSortZA);
        hashMapSortingOptions.put(codeSortZA, 1);

        String codeSortProductivityAsc = getString(R.string.code_sort_productivity_asc);
        sortingOptions.add(codeSortProductivityAsc);
        hashMapSortingOptions.put(codeSortProductivityAsc, 2);

        String codeSortProductivityDesc = getString(R.string.code_sort_productivity_desc);
        sortingOptions.add(codeSortProductivityDesc);
        hashMapSortingOptions.put(codeSortProductivityDesc, 3);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, and the item is still passed on to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onClickDetail defined into OnClickDetail interface
     */
    @Override
    public void onClick(ProductivityGroup productivityGroup) {
        // The group travels as a Serializable extra under the key "ProductivityGroup", and the
        // receiving screen has to read that same key.
        Intent i = new Intent(this, ProductivityUsersActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("ProductivityGroup", productivityGroup);
        i.putExtras(b);
        startActivity(i);
    }

    private void loadProductivity(Integer codePeriod, final Integer sort) {

        // This early return leaves the list, the loading view and the error layout as they are;
        // only the prompt is shown.
        if (codePeriod == CODE_PERIOD_NONE) {
            layoutSelectPeriod.setVisibility(View.VISIBLE);
            return;
        }

        // The loading view shows and both message layouts hide before the request, so a retry
        // after an error clears the old message.
        viewLoading.setVisibility(View.VISIBLE);
        layoutSelectPeriod.setVisibility(View.GONE);
        layoutProductivityError.setVisibility(View.GONE);

        RestWebserviceProductivity.getProductivity(codePeriod, new HttpResponseListener<RestWebserviceProductivity.ResponseEnveloper>() {
            @Override
            public void success(RestWebserviceProductivity.ResponseEnveloper data) {

                // The loading view hides on both outcomes: here on success and in error below.
                viewLoading.setVisibility(View.GONE);

                // An empty result shows the no-record message in the error layout and clears
                // groupList and the shown rows.
                if (data.getProductivities().isEmpty()) {
                    groupList.clear();
                    adapter.notifyDataSetChanged();
                    textMessageError.setText(R.string.no_record_found);
                    layoutProductivityError.setVisibility(View.VISIBLE);
                } else {
                    // Rows are replaced, not appended, so repeated loads do not stack results. The
                    // sort then uses the code captured when the request began.
                    groupList.clear();
                    groupList.addAll(data.getProductivities());

                    sortProductivity(sort);

                    Collections.sort(groupList, ProductivityGroup.getAlphabeticalComparator(codeSortingSelected));
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void error(String error) {
                // A failure keeps the previous rows in groupList and only shows the error layout
                // with its message.
                viewLoading.setVisibility(View.GONE);
                textMessageError.setText(R.string.message_login_error);
                layoutProductivityError.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Sorts groupList in place and then redraws. Cases 0 and 1 both pass codeSortingSelected, not
     * the sort argument, to the same comparator factory. A code outside 0 to 3 leaves the order
     * unchanged but still redraws.
     */
    private void sortProductivity(Integer sort) {
        switch (sort) {
            case 0: //alfabetical A-Z
                Collections.sort(groupList, ProductivityGroup.getAlphabeticalComparator(codeSortingSelected));
                break;
            case 1: //alfabetical Z-A
                Collections.sort(groupList, ProductivityGroup.getAlphabeticalComparator(codeSortingSelected));
                break;
            case 2: //productivity 0-100
                Collections.sort(groupList, ProductivityGroup.getComparatorExecutionPercentAscendant());
                break;
            case 3: //productivity 100-0
                Collections.sort(groupList, ProductivityGroup.getComparatorExecutionPercentDescendant());
                break;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Binds each ProductivityGroup of the shared list to one card. It keeps no copy, so it relies
     * on the activity calling notifyDataSetChanged after each change.
     */
    public class ProductivityWorkflowDataAdapter extends RecyclerView.Adapter<ProductivityWorkflowDataAdapter.MyViewHolder> {

        private final List<ProductivityGroup> dataList;
        private final OnClickDetail onClickDetail;

        /**
         * Holds the card's views, looked up once per inflated item so that binding does not search
         * the layout again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView textViewProductivity, textViewModelName, textViewDescription, textViewEstimated,
                    textViewProduced, textViewMemberNumber, textViewAverageProductivity, textViewThereIsNewVersionForThisWorkflow;
            public ProgressBar progressBar;
            public Button buttonDetails;

            public MyViewHolder(View view) {
                super(view);
                textViewProductivity = view.findViewById(R.id.text_view_productivity);
                textViewModelName = view.findViewById(R.id.text_view_model_name);
                textViewThereIsNewVersionForThisWorkflow = view.findViewById(R.id.text_view_there_is_new_version);
                textViewDescription = view.findViewById(R.id.text_view_model_description);
                textViewEstimated = view.findViewById(R.id.text_view_estimated);
                textViewProduced = view.findViewById(R.id.text_view_executed);
                textViewMemberNumber = view.findViewById(R.id.text_view_number_of_members);
                textViewAverageProductivity = view.findViewById(R.id.text_view_average_per_user);
                progressBar = view.findViewById(R.id.progress_bar_productivity);
                buttonDetails = view.findViewById(R.id.button_details);
            }
        }


        public ProductivityWorkflowDataAdapter(List<ProductivityGroup> dataList, OnClickDetail onClickDetail) {
            this.dataList = dataList;
            this.onClickDetail = onClickDetail;
        }

        @Override
        public ProductivityWorkflowDataAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.productivity_workflow_item, parent, false);
            return new ProductivityWorkflowDataAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ProductivityWorkflowDataAdapter.MyViewHolder holder, int position) {
            // Every bind sets all texts, visibilities and colors, because recycled holders keep
            // whatever the last row set.
            final ProductivityGroup data = dataList.get(position);

            ProductivityGroupSummary summary = data.getSummary();
            holder.textViewEstimated.setText(String.valueOf(summary.getEstimated()));
            holder.textViewProduced.setText(String.valueOf(summary.getExecuted()));
            holder.textViewMemberNumber.setText(String.valueOf(summary.getTeamMembers()));
            holder.textViewAverageProductivity.setText(String.valueOf(summary.getExecutedAveragePerUser()));

            // For example, an execution percent of 75 shows as "75%".
            String percent = summary.getExecutionPercent() + "%";
            holder.textViewProductivity.setText(percent);

            String workflowName = data.getDescription();

            // When the name carries the new-version marker, the badge shows and the marker is
            // stripped before display. Otherwise the badge is hidden again, since the holder may
            // be recycled.
            if(WorkflowUtil.isThereNewVersionForThisWorkflow(workflowName)) {
                holder.textViewThereIsNewVersionForThisWorkflow.setVisibility(View.VISIBLE);
                workflowName = WorkflowUtil.removeNewVersionTextOfWorkflowName(workflowName);
            } else {
                holder.textViewThereIsNewVersionForThisWorkflow.setVisibility(View.GONE);
            }

            holder.textViewModelName.setText(workflowName);
            holder.textViewDescription.setText(data.getCode());

            int estimated = summary.getEstimated();

            int executed = summary.getExecuted();
            // The bar runs from 0 to estimated and is filled to executed. For example, estimated
            // 40 and executed 30 draws three quarters, and ProgressBar clamps an executed value
            // above estimated to a full bar.
            holder.progressBar.setMax(estimated);
            holder.progressBar.setProgress(executed);

            // A new listener on each bind captures this row's group, so a recycled holder never
            // opens the previous row's data.
            holder.buttonDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickDetail.onClick(data);
                }
            });

            // Level 0 is high, 1 normal and 2 low; any other level keeps the none_production
            // color. The same color tints both the percent text and the bar.
            int color = ContextCompat.getColor(getBaseContext(), R.color.none_production);
            switch (summary.getProductivityLevel()) {
                case 0:
                    color = ContextCompat.getColor(getBaseContext(), R.color.high_production);
                    break;
                case 1:
                    color = ContextCompat.getColor(getBaseContext(), R.color.normal_production);
                    break;
                case 2:
                    color = ContextCompat.getColor(getBaseContext(), R.color.low_production);
                    break;
            }
            holder.textViewProductivity.setTextColor(color);
            holder.progressBar.setProgressTintList(ColorStateList.valueOf(color));
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list directly.
            return dataList.size();
        }
    }

}
