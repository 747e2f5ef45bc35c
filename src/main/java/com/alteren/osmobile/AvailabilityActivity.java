/*
 * Lets the signed-in user see and change their availability through a web service. onCreate wires
 * the views and then asks the server for the current status. That answer swaps between the form
 * and an error layout with a retry button, and sets both the switch and currentSituationAvailable.
 * When the user is available, it also loads the reasons for becoming unavailable into the spinner.
 * The floating button sends a change only when the switch differs from that flag, and a successful
 * change ends in a confirmation dialog that closes the screen.
 */
package com.alteren.osmobile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.core.type.TypeReference;
import com.alteren.osmobile.communication.RestWebServiceAvailability;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.components.DialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityActivity extends BaseActivityAlteRen {

    private TextView textViewCurrentStatus;
    /**
     * Exact response body that means the user is available; any other body, including null, is
     * treated as unavailable.
     */
    private static final String TRUE = "true";
    private View layoutReasons;
    private Spinner spinnerAvailability;
    private EditText editTextJustification;
    /**
     * Replaced, not appended to, each time loadReasons succeeds.
     */
    private List<String> reasons = new ArrayList<>();
    private SwitchCompat switchCompatAvailability;
    private View progressBar;
    private View layoutAvailability;
    private View layoutAvailabilityError;
    /**
     * Last status confirmed by the server, false until the first successful query. The floating
     * button compares the switch against it, and the change listener uses it to decide whether the
     * reasons panel reacts.
     */
    private boolean currentSituationAvailable = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.availability_complet);
        // Pans the window instead of resizing it when the keyboard opens, so the focused
        // justification field stays in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        layoutReasons = findViewById(R.id.layout_reasons);
        textViewCurrentStatus = (TextView) findViewById(R.id.text_view_current_status);

        TextView title = (TextView) findViewById(R.id.title_toolbar);
        title.setText(" " + getString(R.string.availability));
        progressBar = findViewById(R.id.progress_bar);
        layoutAvailability = findViewById(R.id.layout_availability);
        layoutAvailabilityError = findViewById(R.id.layout_availability_error);

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = switchCompatAvailability.isChecked();

                // Example: the server reported available (flag true) and the switch is still on,
                // so only the toast appears. Turning the switch off makes the two differ, and the
                // change request is sent.
                if (isChecked == currentSituationAvailable) {
                    showMessageToastShort(R.string.this_is_already_current_status);
                } else {
                    changeUserAvailability();
                }
            }
        });

        findViewById(R.id.button_try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the whole status query, which resets the switch and reloads the
                // reasons when the user is available.
                createUIIfTheUserIsAvailableOrNot();
            }
        });

        switchCompatAvailability = (SwitchCompat) findViewById(R.id.switch_availability);
        switchCompatAvailability.setTextOn(getString(R.string.available));
        switchCompatAvailability.setTextOff(getString(R.string.unavailable));
        // Sets the label once before the change listener is attached, so the initial text matches
        // the initial checked state.
        atualizeSwitchText();

        switchCompatAvailability.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchCompatAvailability.setChecked(switchCompatAvailability.isChecked());
                    }
                });

        switchCompatAvailability.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Keeps the label in step on every checked change, including those made by
                        // code in createUIIfTheUserIsAvailableOrNot.
                        atualizeSwitchText();

                        // While the server status is unavailable the panel is left alone, so
                        // switching on never shows reasons. While available, turning the switch
                        // off reveals the reasons and justification, and turning it back on hides
                        // them.
                        if (currentSituationAvailable) {
                            if (isChecked) {
                                layoutReasons.setVisibility(View.GONE);
                            } else {
                                layoutReasons.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        editTextJustification = (EditText) findViewById(R.id.edit_text_justification);
        spinnerAvailability = (Spinner) findViewById(R.id.spinner_reasons);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The first query runs only after every view field above is assigned, because its
        // callbacks use them.
        createUIIfTheUserIsAvailableOrNot();
    }

    /**
     * Reads the form, builds the request from the stored login and the switch's new state, and
     * shows the progress bar until the call answers. The reason is null when the spinner has no
     * items. For example, switching on from unavailable sends no reason, because reasons are
     * loaded only for available users.
     */
    private void changeUserAvailability() {
        progressBar.setVisibility(View.VISIBLE);

        // Sent even when the reasons panel is hidden, in which case it may be empty.
        String justification = editTextJustification.getText().toString();

        String reason = (String) spinnerAvailability.getSelectedItem();
        String login = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication().getUserLogin();
        boolean availability = switchCompatAvailability.isChecked();

        RestWebServiceAvailability.ChangeAvailabilityData changeAvailabilityData = new RestWebServiceAvailability.ChangeAvailabilityData
                (login, availability, reason, justification);

        RestWebServiceAvailability.changeAvailability(changeAvailabilityData,
                new HttpResponseListener<String>() {
                    @Override
                    public void success(String data) {
                        progressBar.setVisibility(View.GONE);

                        // The screen closes only after the user confirms the dialog, so the flag
                        // is not updated here.
                        DialogBuilder.showDialogConfirm(AvailabilityActivity.this,
                                R.string.success, R.string.status_change_success,
                                new DialogBuilder.ButtonCallback() {
                                    @Override
                                    protected void onPositive(DialogInterface dialog) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void error(String erro) {
                        progressBar.setVisibility(View.GONE);
                        // On failure the form keeps its state, so the user can press the button
                        // again to retry.
                        showMessageToastShort(R.string.status_change_fail);
                    }
                });
    }

    /**
     * Copies the matching on or off string into the switch's own label, which does not follow the
     * checked state by itself here.
     */
    private void atualizeSwitchText() {
        CharSequence actualText =
                (switchCompatAvailability.isChecked() ?
                        switchCompatAvailability.getTextOn() :
                        switchCompatAvailability.getTextOff());

        switchCompatAvailability.setText(actualText);
    }

    private void createUIIfTheUserIsAvailableOrNot() {
        progressBar.setVisibility(View.VISIBLE);

        // Shows the progress bar until the status answer arrives; the form layout becomes visible
        // only on success.
        RestWebServiceAvailability.isAvailable(new HttpResponseListener<String>() {
            @Override
            public void success(String data) {
                progressBar.setVisibility(View.GONE);
                layoutAvailability.setVisibility(View.VISIBLE);
                layoutAvailabilityError.setVisibility(View.GONE);

                if (TRUE.equals(data)) {
                    // The switch is set before the flag, so the change listener still sees the old
                    // flag. On the first load the flag is false, which leaves the reasons panel
                    // untouched during this programmatic change.
                    switchCompatAvailability.setChecked(true);
                    // Reasons are fetched only here, because they are needed only when leaving the
                    // available state.
                    loadReasons();
                    currentSituationAvailable = true;
                    textViewCurrentStatus.setText(" " + getString(R.string.available));
                } else {
                    switchCompatAvailability.setChecked(false);
                    currentSituationAvailable = false;
                    textViewCurrentStatus.setText(" " + getString(R.string.unavailable));
                }
            }

            @Override
            public void error(String erro) {
                progressBar.setVisibility(View.GONE);
                layoutAvailability.setVisibility(View.GONE);
                // The error layout with its retry button replaces the form.
                layoutAvailabilityError.setVisibility(View.VISIBLE);
            }
        });
    }


    private void loadReasons() {
        RestWebServiceAvailability.getReasons(new HttpResponseListener<String>() {
            @Override
            public void success(String json) {
                // The anonymous TypeReference subclass keeps the generic List<String> type at
                // runtime, so the JSON can be read as a list of strings.
                TypeReference<List<String>> listType = new TypeReference<List<String>>() {
                };

                reasons = DataSerializer.getInstance().toObject(json, listType);

                // Uses a custom layout for the closed spinner and the platform dropdown layout for
                // the open list.
                ArrayAdapter adapter = new ArrayAdapter(AvailabilityActivity.this,
                        R.layout.text_view_spinner,
                        reasons);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinnerAvailability.setAdapter(adapter);
            }

            @Override
            public void error(String erro) {
                // A failed load only shows a toast; the spinner stays without items, so a later
                // change request carries a null reason.
                showMessageToastLong(R.string.fail_to_process_web);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow closes the screen, and the event is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
