/*
 * Collects search criteria for tasks: a customer, a date range and status checkboxes. It then
 * opens TaskSearchList with an InstanceInfoRequest built from them, sent as a Parcelable extra.
 * Users who are not authenticated are sent to LoginActivity and the screen closes. The customer
 * comes either from the launching intent or from ListCustomersResources, started for a result.
 * Dates are shown and edited as dd/MM/yyyy and converted to yyyy-MM-dd for the request. A search
 * runs only after it passes, in order, a connection check, a check that at least one status is
 * chosen, a check of the date fields, and a check that the initial date is not after the final
 * one.
 */
package com.alteren.osmobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.alteren.osmobile.communication.RestWebServiceCustomer;
import com.alteren.osmobile.communication.basics.ConnectionUtil;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.grid.component.EditTextFactory;
import com.alteren.osmobile.util.ParameterNameFacade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OSSearch extends BaseActivityAlteRen {

    /**
     * The limit applies to width plus height in pixels. For example, a 480 by 800 screen sums to
     * 1280, which is at or under the limit, so the date fields stack vertically.
     */
    public static final int MAXIMUM_VALUE_FOR_SMALL_SCREENS = 1280;
    public static final String FORMAT_DATE = "dd/MM/yyyy";
    public static final String FORMAT_DATE_SERVER = "yyyy-MM-dd";
    private static final int REQUEST_CUSTOMER = 10;

    /**
     * Captured once when the activity is created; both default dates are computed from it.
     */
    private final Date today = new Date();
    /**
     * Display pattern, used to fill the date fields and to parse them back.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_DATE);
    private LinearLayout dateSearchLinearLayout;
    private EditText
            editTextClient,
            editTextInitialDate,
            editTextFinishDate;

    private CheckBox
            checkBoxCanceled,
            checkBoxScheduled,
            checkBoxFinished;

    /**
     * Stays null unless a customer is passed in or picked, and is placed in the request as it
     * stands.
     */
    private Customer client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.os_search);
        // The login redirect happens after setContentView, and none of the fields below are
        // initialised on that path.
        if (isNotAuthenticated()) {
            goToNextScreen(LoginActivity.class);
            this.finish();
        } else {
            String title = getString(R.string.search) + " " + getListName();
            Utils.prepareActionBar((Toolbar)findViewById(R.id.m_tool_bar), this, title);
            dateSearchLinearLayout = (LinearLayout)findViewById(R.id.date_search_linear_layout);
            editTextClient = (EditText) findViewById(R.id.edit_text_client);
            // Clicking the client field opens the customer picker instead of being used for
            // typing.
            editTextClient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickFindCustomer();
                }
            });
            checkBoxCanceled = (CheckBox) findViewById(R.id.check_box_canceled);
            checkBoxScheduled = (CheckBox) findViewById(R.id.check_box_scheduled);
            checkBoxFinished = (CheckBox) findViewById(R.id.check_box_finish);
            editTextInitialDate = (EditText) findViewById(R.id.edit_text_started_date);
            editTextFinishDate = (EditText) findViewById(R.id.edit_text_finish_date);
            // The range defaults to seven days before today through today. Calendar.add carries
            // the date back across month boundaries.
            Date sevenDaysBeforeToday = generateDateOneWeekAgo();
            String initialDateWithSevenDaysBeforePattern = simpleDateFormat.format(sevenDaysBeforeToday);
            editTextInitialDate.setText(initialDateWithSevenDaysBeforePattern);
            String todayFormattedPattern = simpleDateFormat.format(today);
            editTextFinishDate.setText(todayFormattedPattern);
            EditTextFactory.putEditTextAsDatePickerWithoutEmptyingTheDateOnCancelEvent(this, editTextInitialDate);
            EditTextFactory.putEditTextAsDatePickerWithoutEmptyingTheDateOnCancelEvent(this, editTextFinishDate);
            configureBundleLabelsIfNecessary();
            detectScreenSize();
        }
    }

    private boolean isNotAuthenticated() {
        RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
        Authentication authentication = repositoryFactory.createAuthenticationRepository().retrieveAuthentication();
        // A missing authentication record counts as not authenticated.
        return authentication == null || !authentication.isAuthenticated();
    }

    private void detectScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Summing both dimensions makes the check the same in portrait and landscape.
        int widthPlusHeight = metrics.widthPixels + metrics.heightPixels;

        if (widthPlusHeight <= MAXIMUM_VALUE_FOR_SMALL_SCREENS) {
            dateSearchLinearLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    private void configureBundleLabelsIfNecessary() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // A customer from the launching intent is read as a Parcelable, while one returned by
            // the picker is read as Serializable.
            client = (Customer) bundle.getParcelable("Customer");
            configLabels(client);
        }
    }

    private Date generateDateOneWeekAgo(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        return calendar.getTime();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        // Any item other than home is reported as not handled.
        return false;
    }

    public void onClickFindCustomer() {
        Intent intent = new Intent(this, ListCustomersResources.class);
        startActivityForResult(intent, REQUEST_CUSTOMER);
    }

    private boolean checkInternetConnection(){
        return ConnectionUtil.isDeviceConnected(getApplicationContext());
    }

    public void onClickSearch(View view) {
        if (checkInternetConnection()) {
            // Without a connection, only a toast is shown and no further checks run.
            checkIfAtLeastOneCheckboxIsChecked();
        } else {
            Toast.makeText(this, R.string.internet_connection_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private void checkIfAtLeastOneCheckboxIsChecked(){
        List<Integer> status = getStatusFilled();
        if(status.isEmpty()){
            showMessageToastShort(R.string.select_status);
        } else {
            makeASearchForInstanceIfFieldsFilled();
        }
    }

    private void configLabels(Customer client) {
        editTextClient.setText(client.getName());
    }

    private void makeASearchForInstanceIfFieldsFilled() {
        // Only continues when the inherited required-field check returns true.
        if (isObligatoryFieldsFilled(editTextInitialDate, editTextFinishDate)) {
            if (isDateInitialGreaterThanFinal()) {
                showMessageToastShort(R.string.date_initial_greater_than_final);
            } else {
                makeASearchRequestForInstance();
            }
        }
    }

    // status codes sent to the server for each checked group
    private List<Integer> getStatusFilled() {
        List<Integer> status = new ArrayList<>();
        if (checkBoxFinished.isChecked()) {
            status.add(2);
        }
        // Each checked group adds its own codes. For example, finished plus canceled gives [2, 4,
        // 32].
        if (checkBoxScheduled.isChecked()) {
            status.add(1);
            status.add(16);
            status.add(8);
            status.add(64);
        }
        if (checkBoxCanceled.isChecked()) {
            status.add(4);
            status.add(32);
        }
        return status;
    }

    private void makeASearchRequestForInstance() {
        String initialDate = editTextInitialDate.getText().toString();
        String finishDate = editTextFinishDate.getText().toString();
        // Converts both dates to the server pattern; a date that cannot be parsed becomes an empty
        // string.
        initialDate = dateToServer(initialDate);
        finishDate = dateToServer(finishDate);
        List<Integer> status = getStatusFilled();
        RestWebServiceCustomer.InstanceInfoRequest instanceInfoRequest = new RestWebServiceCustomer.InstanceInfoRequest(status, initialDate, finishDate, client);
        Bundle bundle = new Bundle();
        // The request is stored under the simple name of its class.
        bundle.putParcelable(RestWebServiceCustomer.InstanceInfoRequest.class.getSimpleName(), instanceInfoRequest);
        Intent intent = new Intent(this, TaskSearchList.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private String dateToServer(String dateWithPattern) {
        SimpleDateFormat simpleDateFormatToServe = new SimpleDateFormat(FORMAT_DATE_SERVER);
        String formattedString = "";
        try {
            Date dateWithoutPattern = simpleDateFormat.parse(dateWithPattern);
            formattedString = simpleDateFormatToServe.format(dateWithoutPattern);
        } catch (ParseException e) {
            // an unparsable date is sent as an empty string
        }
        return formattedString;
    }

    private boolean isDateInitialGreaterThanFinal() {
        // A date that cannot be parsed leaves this false, so the search is not blocked by this
        // check.
        boolean isDateGreater = false;
        try {
            String dateInitial = editTextInitialDate.getText().toString();
            String dateFinal = editTextFinishDate.getText().toString();
            Date dateInitialUtil = simpleDateFormat.parse(dateInitial);
            Date dateFinalUtil = simpleDateFormat.parse(dateFinal);
            // The comparison is strict, so equal initial and final dates are allowed.
            if (dateInitialUtil.getTime() > dateFinalUtil.getTime()) {
                isDateGreater = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDateGreater;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than a cancel is read, and the code assumes it carries a "Customer"
        // extra.
        if (resultCode != RESULT_CANCELED) {
            Bundle bundle = data.getExtras();
            client = (Customer) bundle.getSerializable("Customer");
            // The client is replaced before the request code is checked, but the label is updated
            // only for the customer picker's request.
            if (requestCode == REQUEST_CUSTOMER) {
                configLabels(client);
            }
        }
    }

    private String getListName() {
        return ParameterNameFacade.getParameterName(this);
    }
}
