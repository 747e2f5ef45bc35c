/*
 * Shows one InstanceSummaryResponse passed in the launching Intent: stage description, status
 * name, user name, execution and enable timestamps, and one inflated row per variable. onCreate
 * reads the parcelable and fills the views, statusInStrMode maps the status code to a string
 * resource, and loadViewGroupByVarMap appends the variable rows. The toolbar's home button closes
 * the screen.
 */
package com.alteren.osmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alteren.osmobile.communication.RestWebServiceCustomer.InstanceSummaryResponse;
import com.alteren.osmobile.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

public class InstanceSummaryDetail extends BaseActivityAlteRen {

    /**
     * Status codes are compared by exact value; they are powers of two, but a combined value such
     * as 3 matches no case in statusInStrMode.
     */
    private final static int ACTIVE = 1;
    private final static int FINISH = 2;
    private final static int CANCELED = 4;
    private final static int READ = 8;
    private final static int SYNCHRONIZED = 16;

    /**
     * Formats with a 24-hour clock in the device's default locale and time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instance_summary_detail);

        Toolbar myToolbar = findViewById(R.id.m_tool_bar);
        Utils.prepareActionBar(myToolbar, this, getResources().getString(R.string.stage_detail));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The item is stored under the class's simple name as key; the extras must be present and
        // hold it, or the calls below fail.
        final InstanceSummaryResponse instanceSummary = extras.getParcelable(InstanceSummaryResponse.class
                .getSimpleName());

        TextView textViewStageValue = findViewById(R.id.text_view_stage_value);
        textViewStageValue.setText(instanceSummary.getStage().getDescription());

        TextView textViewStatusValue = findViewById(R.id.text_view_status_value);
        int status = instanceSummary.getServiceRequestStatus();
        String strStatus = statusInStrMode(status);
        textViewStatusValue.setText(strStatus);

        TextView textViewUserNameValue = findViewById(R.id.text_view_user_name_value);
        textViewUserNameValue.setText(instanceSummary.getUser().getName());

        TextView textViewExecutedAtValue = findViewById(R.id.text_view_executed_at_value);
        // executedAt is expected to be non-null; enableAt below may be null, and then the field
        // keeps its layout text.
        Date executedAt = instanceSummary.getExecutedAt();
        textViewExecutedAtValue.setText(dateFormat.format(executedAt));

        TextView textViewEnableAtValue = findViewById(R.id.text_view_enable_at_value);
        Date enableAt = instanceSummary.getEnableAt();
        if (enableAt != null) {
            textViewEnableAtValue.setText(dateFormat.format(enableAt));
        }

        ViewGroup viewGroup = findViewById(R.id.variable_info_layout);
        LinkedHashMap<String, String> varMap = instanceSummary.getVariables();
        loadViewGroupByVarMap(viewGroup, varMap);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled; other items return false without reaching the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }


    /**
     * Returns the text representation of the number that represents the status.
     *
     * @param status represents the status.
     * @return a string.
     */
    private String statusInStrMode(int status) {

        // Stays null for any code outside the five constants, so the status field then shows no
        // text.
        String strStatus = null;
        switch (status) {
            case ACTIVE:
                strStatus = getString(R.string.active_status);
                break;
            case FINISH:
                strStatus = getString(R.string.finish_status);
                break;
            case CANCELED:
                strStatus = getString(R.string.canceled_status);
                break;
            case READ:
                strStatus = getString(R.string.read_status);
                break;
            case SYNCHRONIZED:
                strStatus = getString(R.string.synchronized_status);
                break;
        }
        return strStatus;
    }

    /**
     * Add a item variable into a {@link ViewGroup}.
     *
     * @param viewGroupLayoutInfo add a {@link View} into this
     * @param varMap              mapping of variables
     */
    private void loadViewGroupByVarMap(ViewGroup viewGroupLayoutInfo,
                                       LinkedHashMap<String, String> varMap) {
        TextView textViewValue;
        View viewVariable;

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // An empty map reveals the no-information label, and the loop then adds nothing.
        if (varMap.size() == 0) {
            findViewById(R.id.text_view_no_info_variable).setVisibility(View.VISIBLE);
        }

        Set<String> keys = varMap.keySet();
        // LinkedHashMap keeps insertion order, so rows appear in the order the variables were put
        // in; only values are displayed, and keys serve only for lookup.
        for (String key : keys) {
            String value = varMap.get(key);

            // The row is inflated without a parent and then added, so its root layout parameters
            // from XML are not applied and the container's defaults are used.
            viewVariable = layoutInflater.inflate(R.layout.item_summary, null);
            textViewValue = viewVariable.findViewById(R.id.text_view_value);
            textViewValue.setText(TextUtil.getHtmlData(value));

            viewGroupLayoutInfo.addView(viewVariable);
        }
    }
}
