/*
 * Screen where the user completes an offline task before it goes back to the caller. The chosen
 * model arrives as a MobileTask in the extras or from the model list, and a customer comes from
 * the customer list. When opened from the map, the address is filled by a background
 * reverse-geocoding service. The floating button copies address, observation and customer into the
 * task and builds the schedule from the date and time fields. The task is returned with RESULT_OK
 * only when that date is today or later, and a time earlier than now today is moved to the current
 * moment.
 */
package com.alteren.osmobile;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.alteren.osmobile.model.Address;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.model.MobileTask;
import com.alteren.osmobile.service.FetchAddressIntentService;
import com.alteren.osmobile.ui.grid.component.EditTextFactory;
import com.alteren.osmobile.util.EditTextUtil;
import com.alteren.osmobile.util.ValidateUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Allows the user to fill the data for a offline model execution
 */

public class OfflineModelEntry extends BaseActivityAlteRen {

    /**
     * Extra flag for map mode, in which address editing is disabled and the address is looked up
     * from the "Location" extra.
     */
    public static final String CAME_FROM_MAP_PARAM = "CAME_FROM_MAP_PARAM";
    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private AddressResultReceiver mResultReceiver;
    /**
     * Pattern for the combined date and time text built in retrieveScheduleDate; its date part
     * matches STANDARD_DATE_FORMAT, which the date field is filled with.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Captured once when the activity is created, so the default date shown is the day the screen
     * was opened.
     */
    private final Calendar calendar = Calendar.getInstance();
    public static final String STANDARD_DATE_FORMAT = "dd/MM/yyyy";
    /**
     * Request codes that onActivityResult uses to tell the customer picker's result from the model
     * picker's.
     */
    private static final int REQUEST_CUSTOMER = 10;
    private static final int REQUEST_MODEL = 11;
    private EditText editTextClient;
    private Customer client;
    private EditText editTextAddress;
    private EditText editTextObservations;
    private MobileTask mobileTask;
    private EditText editTextScheduleDate;
    private EditText editTextScheduleDateTime;
    private TextView textViewTitle;
    private View fab = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_model_entry_complet);

        /* Prepare the toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Utils.prepareActionBar(toolbar, this, getResources().getString(R.string.offline_models));

        // The title must be set up before the extras are handled below, because
        // treatModelDataIfNecessary writes the model's workflow name into it.
        textViewTitle = (TextView) findViewById(R.id.title_toolbar);
        textViewTitle.setText(R.string.offline_models);
        // Tapping the title reopens the model list in return mode, so picking a model there sends
        // it back here instead of starting a new entry screen.
        textViewTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OfflineModelEntry.this, OfflineModelList.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean(OfflineModelList.PARAM_RETURN_RESULT, true);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_MODEL);
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retrieveFieldsAndCreateMobileTask();
            }
        });

        editTextClient = (EditText) findViewById(R.id.edit_text_client);
        editTextClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The customer field acts as a button; the picked customer comes back through
                // onActivityResult with REQUEST_CUSTOMER.
                Intent intent = new Intent(OfflineModelEntry.this, ListCustomersResources.class);
                startActivityForResult(intent, REQUEST_CUSTOMER);
            }

        });
        editTextObservations = (EditText) findViewById(R.id.edit_text_observations);
        editTextAddress = (EditText) findViewById(R.id.edit_text_address);
        Bundle extras = getIntent().getExtras();

        // Map mode is handled first, then the model, then the customer. A customer extra
        // overwrites the address field, and a geocoded address that arrives later through the
        // receiver can overwrite it again.
        if (extras != null) {
            applyMapModeIfNecessary(extras);
            treatModelDataIfNecessary(extras);
            showCustomerDataIfNecessary(extras);
        }
        // Components for date and time
        editTextScheduleDate = (EditText) findViewById(R.id.edit_text_date);
        editTextScheduleDateTime = (EditText) findViewById(R.id.edit_text_time);

        // Only the date gets a default; an empty time field is read as midnight when the task is
        // saved.
        editTextScheduleDate.setText(getCurrentDateFromTheDevice());
        EditTextFactory.putEditTextAsDatePickerWithoutEmptyingTheDateOnCancelEvent(this, editTextScheduleDate);
        EditTextFactory.putEditTextAsTimePickerWithoutEmptyingTheDateOnCancelEvent(this, editTextScheduleDateTime);

        // Not focusable, so a tap opens the customer list rather than the keyboard.
        editTextClient.setFocusable(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Handle action bar item clicks here.
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored, leaving the current customer and model unchanged.
        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            switch (requestCode) {
                case REQUEST_CUSTOMER:
                    treatClientRequest(extras);
                    break;
                case REQUEST_MODEL:
                    // The model list returns the task under MobileTask's simple name,
                    // "MobileTask", which is the key read here; a bundle without that key sets
                    // mobileTask back to null.
                    treatModelDataIfNecessary(extras);
                    break;
            }
        }
    }

    private void treatClientRequest(Bundle extras) {
        client = (Customer) extras.getSerializable("Customer");
        editTextClient.setText(client.getName());
        EditTextUtil.cleanError(editTextClient);
        String address = client.retrieveAddressInString();

        // An empty customer address keeps whatever is already in the address field, such as a
        // geocoded or typed one.
        if (address.length() > 0) {
            editTextAddress.setText(address);
        }
    }

    private String getCurrentDateFromTheDevice() {
        // Formats with the dd/MM/yyyy pattern, matching the date part that simpleDateFormat later
        // parses.
        return new SimpleDateFormat(STANDARD_DATE_FORMAT).format(calendar.getTime());
    }

    private void applyMapModeIfNecessary(Bundle extras) {
        final View imageViewAddressIcon = findViewById(R.id.image_view_address_icon);
        Boolean cameFromMap = extras.getBoolean(CAME_FROM_MAP_PARAM, false);

        // In map mode the address field and its icon are disabled and the service fills the
        // address; otherwise both are made visible and stay editable.
        if (cameFromMap) {
            editTextAddress.setEnabled(false);
            imageViewAddressIcon.setEnabled(false);
            startGetAddressService();
        } else {
            editTextAddress.setVisibility(View.VISIBLE);
            imageViewAddressIcon.setVisibility(View.VISIBLE);
        }
    }

    protected void startGetAddressService() {
        // The Handler is created here on the main thread, so onReceiveResult runs on the main
        // thread and can update the address field directly.
        mResultReceiver = new AddressResultReceiver(new Handler());
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);
        // The location comes from this screen's own launching extras under "Location".
        Location location = (Location) getIntent().getExtras().getParcelable("Location");
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", location);
        // Work is queued to the service, and the result is delivered later to mResultReceiver.
        FetchAddressIntentService.enqueueWork(this, intent);
    }

    private void treatModelDataIfNecessary(Bundle extras) {

        // Always replaces mobileTask, so a bundle without the key clears it; the title changes
        // only when a task is present.
        mobileTask = (MobileTask) extras.getSerializable("MobileTask");

        if (mobileTask != null) {
            String workflowName = mobileTask.getWorkflowName();
            textViewTitle.setText(workflowName);
        }
    }

    private void showCustomerDataIfNecessary(Bundle extras) {
        // Only a bundle holding a "Customer" fills the client name and address; the address is
        // written here even when it is empty.
        Serializable serializableExtra = extras.getSerializable("Customer");
        if (serializableExtra != null) {
            client = (Customer) extras.getSerializable("Customer");
            String clientName = client.getName();
            String address = client.retrieveAddres();
            editTextClient.setText(clientName);
            editTextAddress.setText(address);
        }
    }

    private void retrieveFieldsAndCreateMobileTask() {
        final String observation = editTextObservations.getText().toString();
        final String address = editTextAddress.getText().toString();

        // Without a chosen model nothing is saved; the title click opens the model list so the
        // user can pick one first.
        if (mobileTask == null) {
            textViewTitle.performClick();
            return;
        }

        mobileTask.setAddress(address);
        mobileTask.setObservation(observation);

        // The client is set only when a customer was picked; with no customer picked, the task's
        // client is left as it was.
        if (client != null) {
            mobileTask.setClient(client);
        }

        // Validation decides whether the screen finishes; a past date keeps it open with an error.
        validateDate(retrieveScheduleDate());
    }

    private Date retrieveScheduleDate() {
        String date = editTextScheduleDate.getText().toString();
        // Example: a filled date field and an empty time field give "<date> 00:00", the start of
        // that day.
        String hour = (isEditTextScheduleDateTimeEmpty()) ? "00:00" : editTextScheduleDateTime.getText().toString();
        String dateAndTime = date + " " + hour;
        return createDateByString(dateAndTime);
    }

    private Date createDateByString(String date) {

        Date time;
        // Text that cannot be parsed falls back to the current moment instead of failing, which
        // validateDate then treats as today.
        try {
            // Try to get the Date looking at the expected format
            time = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            // If is wrong format, use the current date
            time = Calendar.getInstance().getTime();
        }

        return time;
    }

    private void validateDate(Date dateMobileTask) {
        // Today is handled separately because its date can never be past; only the time can, and
        // that time is clamped instead of rejected.
        if (ValidateUtil.isToday(dateMobileTask)) {

            // Treat case 1 - When creating a new Task for today
            // We need to set the time with the current time if the chosen one is lower than the current one
            Date dateDone = setCurrentTimeIfChosenTimeIsAPastTime(dateMobileTask);
            setResultsAndFinish(dateDone);

        } else {

            // Treat case 2 - When creating a new Task with any date (not today)
            if (verifyIfSelectedDateIsNotAPastDate(dateMobileTask)) {
                setResultsAndFinish(dateMobileTask);
            }

        }
    }

    private Date setCurrentTimeIfChosenTimeIsAPastTime(Date dateMobileTask) {
        Date dateDone;
        // Clears any earlier past-date error, since a date for today is always accepted.
        editTextScheduleDate.setError(null);

        // Example: at 14:30, a chosen 09:00 becomes the current moment, while 16:00 is kept.
        if (scheduleTimeIsLessThanCurrentTime(dateMobileTask) == true) {
            dateDone = Calendar.getInstance().getTime();
        } else {
            dateDone = dateMobileTask;
        }
        return dateDone;
    }

    private boolean scheduleTimeIsLessThanCurrentTime(Date dateMobileTask) {
        Calendar currentTime = Calendar.getInstance();
        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.setTime(dateMobileTask);
        // Compares only hour and minute, as both times are taken to be on the same day. Equal hour
        // and minute counts as not earlier, so 14:30 against 14:30 keeps the chosen time.
        return (scheduledTime.get(Calendar.HOUR_OF_DAY) < currentTime.get(Calendar.HOUR_OF_DAY))
                || ((scheduledTime.get(Calendar.HOUR_OF_DAY) == currentTime.get(Calendar.HOUR_OF_DAY))
                && (scheduledTime.get(Calendar.MINUTE) < currentTime.get(Calendar.MINUTE)));
    }

    private boolean verifyIfSelectedDateIsNotAPastDate(Date dateMobileTask) {
        boolean resultVerify;

        // The time field's error is cleared each time, because the check below only looks at the
        // date.
        editTextScheduleDateTime.setError(null);

        if (currentDateIsLessOrEqualThan(dateMobileTask) == true) {
            editTextScheduleDate.setError(null);
            resultVerify = true;
        } else {
            String errorMessage = getString(R.string.date_can_not_less_current_date);
            editTextScheduleDate.setError(errorMessage);
            resultVerify = false;
        }
        return resultVerify;
    }

    private void setResultsAndFinish(Date dateMobileTask) {
        // The schedule is stored as epoch milliseconds in createdDate; the model list reads it
        // back to tell today's tasks from later ones.
        mobileTask.setCreatedDate(dateMobileTask.getTime());

        final Intent data = new Intent();
        // Returned under "MobileTask", the same key the model list looks up by MobileTask's simple
        // name.
        data.putExtra("MobileTask", mobileTask);
        setResult(RESULT_OK, data);

        finish();
    }

    private boolean currentDateIsLessOrEqualThan(Date dateMobileTask) {
        Calendar currentDate = Calendar.getInstance();
        Calendar schedule = Calendar.getInstance();
        schedule.setTime(dateMobileTask);
        // Compares calendar days only. A later year is accepted and an earlier year rejected;
        // within the same year, day-of-year decides. For example, day 40 against today's day 40 is
        // accepted, but day 39 is not.
        boolean resultanto = schedule.get(Calendar.YEAR) >= currentDate.get(Calendar.YEAR);
        resultanto = (schedule.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) ? schedule.get(Calendar.DAY_OF_YEAR) >= currentDate.get(Calendar.DAY_OF_YEAR) : resultanto;
        return resultanto;
    }

    private boolean isEditTextScheduleDateTimeEmpty() {
        // Only zero-length text counts as empty; a time field holding spaces is passed on to the
        // parser.
        return editTextScheduleDateTime.getText().toString().length() == 0;
    }

    /**
     * Displays the address given
     *
     * @param lastLocationAddress
     */
    private void showLocation(Address lastLocationAddress) {
        editTextAddress.setText(lastLocationAddress.toString());
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives data sent from FetchAddressIntentService and updates the address field.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string or an error message sent from the intent service.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                // The platform address is wrapped in the app's Address type before it is shown.
                android.location.Address address = resultData.getParcelable("com.google.android.gms.location.sample.locationaddress.RESULT_ADDRESS_KEY");
                Address gsonAddress = new Address(address);
                showLocation(gsonAddress);
            }// Show a toast message if an address was not found.
            else {
                // On any other result code, the bundle's message text is shown as a long toast.
                String errorMessage = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
                Toast.makeText(OfflineModelEntry.this, errorMessage, Toast.LENGTH_LONG).show();
            }

        }

    }
}
