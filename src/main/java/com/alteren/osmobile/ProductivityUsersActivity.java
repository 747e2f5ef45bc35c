/*
 * Shows the users of one productivity group, which arrives in the launching intent under the key
 * "ProductivityGroup", with the group's code and description at the top and a sortable list of
 * users below. onCreate fills the sorting spinner first. It then reads the group and strips the
 * new-version marker from the description when WorkflowUtil finds one. Last, it copies the group's
 * users into userProductivityData and binds that list to a RecyclerView through the inner adapter.
 * Choosing a spinner entry turns its label into a sort code, sorts userProductivityData in place
 * and asks the adapter to redraw. The adapter holds that same list object, so there is no second
 * copy to keep in step.
 */
package com.alteren.osmobile;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.model.ProductivityGroup;
import com.alteren.osmobile.model.ProductivityUser;
import com.alteren.osmobile.util.WorkflowUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ProductivityUsersActivity extends AppCompatActivity
{
	private UserProductivityAdapter adapter;
	/**
	 * The one list shared with the adapter; rows are reordered by sorting this list in place, so
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private List<ProductivityUser> userProductivityData = new ArrayList();
	private RecyclerView recyclerView;
	private TextView textViewSelectedWorkflow;
	private TextView textViewSelectedWorkflowDesc;
	private TextView textViewThereIsNewVersionForThisWorkflow;

	private Spinner spinnerSorting;
	private List<String> sortingOptions = new ArrayList<>();
	/**
	 * Maps each displayed label back to its sort code; if two labels had the same text, the later
	 * put would win.
	 */
	private HashMap<String, Integer> hashMapSortingOptions = new HashMap<>();
	/**
	 * Starts at 0, the code of the first option.
	 */
	private Integer codeSortingSelected = 0;
	private ArrayAdapter<String> adapterSpinnerSorting;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.productivity_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The options are added before the ArrayAdapter wraps sortingOptions, so the spinner has
        // all four entries when it is first shown.
        loadSortingOptions();
        spinnerSorting = (Spinner) findViewById(R.id.spinner_sorting);
        adapterSpinnerSorting = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sortingOptions);
        adapterSpinnerSorting.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSorting.setAdapter(adapterSpinnerSorting);
        // sortProductivityUser calls adapter.notifyDataSetChanged, and adapter is only assigned
        // further down in this method.
        spinnerSorting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedItemOption = adapterView.getItemAtPosition(i).toString();
                // Looks the label up in the map filled by loadSortingOptions; for example, the
                // third label gives code 2.
                codeSortingSelected = hashMapSortingOptions.get(selectedItemOption);
                // Sorts by the code just stored in codeSortingSelected.
                sortProductivityUser(codeSortingSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

	    textViewSelectedWorkflow = (TextView) findViewById(R.id.text_view_selected_workflow);
		textViewSelectedWorkflowDesc = (TextView) findViewById(R.id.text_view_selected_workflow_description);
		textViewThereIsNewVersionForThisWorkflow = (TextView) findViewById(R.id.text_view_there_is_new_version);

        Bundle extras = getIntent().getExtras();
	    // The group has to be passed as a Serializable extra under this key; there is no check, so
	    // missing extras or a different type fail here.
	    ProductivityGroup productivityGroup = (ProductivityGroup) extras.getSerializable("ProductivityGroup");

	    textViewSelectedWorkflow.setText(productivityGroup.getCode());

	    String workflowDescription = productivityGroup.getDescription();
		// When the description carries new-version text, the notice is shown and that text is
		// removed before display; otherwise the notice is set to GONE so it takes no space.
		if (WorkflowUtil.isThereNewVersionForThisWorkflow(workflowDescription)) {
			textViewThereIsNewVersionForThisWorkflow.setVisibility(View.VISIBLE);
			workflowDescription = WorkflowUtil.removeNewVersionTextOfWorkflowName(workflowDescription);
		}
		else {
			textViewThereIsNewVersionForThisWorkflow.setVisibility(View.GONE);
		}

		textViewSelectedWorkflowDesc.setText(workflowDescription);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Users are added into the existing list instead of replacing it, so the field keeps the
        // single instance that the adapter and the sort both use; they stay in the group's order
        // until a spinner selection sorts them.
        userProductivityData.addAll(productivityGroup.getUsers());
	    adapter = new UserProductivityAdapter(userProductivityData);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        Utils.prepareActionBar(toolbar, this, "");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// The toolbar's home/up button closes the activity; every item is still passed on to
		// super.
		if (itemId == android.R.id.home)
			finish();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the spinner labels and the label-to-code map together, so each label's spinner
	 * position equals its code; for example, the descending-productivity label is at position 3
	 * and maps to 3.
	 */
	private void loadSortingOptions() {
        String sort_a_z = getString(R.string.code_sort_a_z);
        sortingOptions.add(sort_a_z);
        hashMapSortingOptions.put(sort_a_z, 0);
        String sort_z_a = getString(R.string.code_sort_z_a);
        sortingOptions.add(sort_z_a);
        hashMapSortingOptions.put(sort_z_a, 1);
        String sort_productivity_asc = getString(R.string.code_sort_productivity_asc);
        sortingOptions.add(sort_productivity_asc);
        hashMapSortingOptions.put(sort_productivity_asc, 2);
        String sort_productivity_desc = getString(R.string.code_sort_productivity_desc);
        sortingOptions.add(sort_productivity_desc);
        hashMapSortingOptions.put(sort_productivity_desc, 3);
    }

    private void sortProductivityUser(Integer codeSortingSelected) {
        // Uses the comparator from ProductivityUser for the stored code; notifyDataSetChanged
        // rebinds every row, since any position may have moved.
        Collections.sort(userProductivityData, ProductivityUser.getComparator(this.codeSortingSelected));
        adapter.notifyDataSetChanged();
    }

    /**
     * Inner, not static, so onBindViewHolder can call the activity's getBaseContext when it looks
     * up colors.
     */
    class UserProductivityAdapter extends RecyclerView.Adapter<UserProductivityAdapter.MyViewHolder> {
        private List<ProductivityUser> dataList;

        public UserProductivityAdapter(List<ProductivityUser> dataList) {
            this.dataList = dataList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.productivity_user_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ProductivityUser productivityUser = dataList.get(position);
            holder.textViewName.setText(productivityUser.getName());
            holder.textViewUserName.setText(productivityUser.getUserName());
            holder.textViewEstimated.setText(String.valueOf(productivityUser.getEstimated()));
            int paintColor;
            StringBuilder sbProductivity = new StringBuilder();
            // The execution percent gets a "%" appended; for example, 75 is shown as "75%".
            sbProductivity.append(String.valueOf(productivityUser.getExecutionPercent()));
            sbProductivity.append("%");
            holder.textViewProductivity.setText(String.valueOf(sbProductivity));
            holder.textViewProduced.setText(String.valueOf(productivityUser.getExecuted()));
            // The max is set before the progress because ProgressBar clamps progress to the
            // current max; with estimated 40 and executed 30, the bar fills three quarters.
            holder.progressBar.setMax(productivityUser.getEstimated());
            holder.progressBar.setProgress(productivityUser.getExecuted());
            // productivity level: 0 high, 1 normal, 2 low, anything else none
            switch (productivityUser.getProductivityLevel()) {
                case 0 : paintColor = ContextCompat.getColor(getBaseContext(), R.color.high_production);
                    break;
                case 1 : paintColor = ContextCompat.getColor(getBaseContext(), R.color.normal_production);
                    break;
                case 2 : paintColor = ContextCompat.getColor(getBaseContext(), R.color.low_production);
                    break;
                 // Any level other than 0, 1 or 2 falls through to this color.
                 default : paintColor = ContextCompat.getColor(getBaseContext(), R.color.none_production);
            }
            // The same color is used for the percent text and the bar tint, so both show the
            // level.
            holder.textViewProductivity.setTextColor(paintColor);
            holder.progressBar.setProgressTintList(ColorStateList.valueOf(paintColor));
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Holds the row's views, looked up once when the row is inflated and reused on every later
         * bind.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView textViewName;
            public TextView textViewUserName;
            public TextView textViewEstimated;
            public TextView textViewProduced;
            public TextView textViewProductivity;
            public ProgressBar progressBar;

            public MyViewHolder(View view) {
                super(view);
                textViewName = (TextView) view.findViewById(R.id.text_view_name);
                textViewUserName = (TextView) view.findViewById(R.id.text_view_user_name);
                textViewEstimated = (TextView) view.findViewById(R.id.text_view_estimated);
                textViewProduced = (TextView) view.findViewById(R.id.text_view_executed);
                textViewProductivity = (TextView) view.findViewById(R.id.text_view_productivity);
                progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_productivity);
            }
        }
    }
}
