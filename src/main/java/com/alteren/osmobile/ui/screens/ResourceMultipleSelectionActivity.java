/*
 * Shows a multiple-choice list for the current resource step and, in editable mode, lets the user
 * add options through a text dialog; new options are saved to the application model's current
 * resource. onCreate reads the step from the application model, shows the add button when the step
 * is editable, and appends the resource's stored editable options. Adding a non-blank option saves
 * it, then appends it to the inherited options list and refreshes the adapter. A save failure is
 * reported and shown together with the option text. Any setup exception is reported to Crashlytics
 * and sends the user to the main menu.
 */
package com.alteren.osmobile.ui.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alteren.osmobile.R;
import com.alteren.osmobile.Utils;
import com.alteren.osmobile.kernel.steps.ResourceStep;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

public class ResourceMultipleSelectionActivity extends ListMultipleSelectionActivity {

    ResourceStep basicStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The cast throws if the current step is not a ResourceStep; that is caught below and
            // leads to the main menu.
            basicStep = (ResourceStep) applicationModel.getActualStep();

            checkEditableListMode();

            retrieveEditableContentIfNecessary();

        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    private void retrieveEditableContentIfNecessary() {
        // Stored options are loaded only in editable mode, unlike the unique-selection screen,
        // which loads them whenever the resource exists.
        if(basicStep.isEditableMode()) {

            Resource resource = basicStep.getResource();

            if(resource.getEditableContent().size() > 0) {
                addItems(resource.getEditableContent());
            }
        }
    }

    protected void checkEditableListMode() {
        if(basicStep.isEditableMode()) {
            imageButtonAddResourceList.setVisibility(View.VISIBLE);
            imageButtonAddResourceList.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showAddResourceOptionDialog();
                }
            });
        }
    }

    private void showAddResourceOptionDialog() {
        DialogBuilder.createDialogInput(
                this,
                R.string.option_add,
                InputType.TYPE_CLASS_TEXT,
                new DialogBuilder.ButtonCallbackInput() {
                    @Override
                    protected void onPositive(DialogInterface dialog, EditText editText) {
                        // The dialog is closed before validation; on blank input a toast is shown
                        // and a new dialog is opened, so the user retries until they enter text or
                        // cancel.
                        dialog.dismiss();

                        final String option = editText.getText().toString();
                        // Only whitespace-only text is rejected; accepted text is stored
                        // untrimmed.
                        if(option.trim().length() > 0) {
                            Utils.hideKeyboard(editText);

                            updateList(option);
                        }
                        else {
                            Toast.makeText(ResourceMultipleSelectionActivity.this, R.string.task_required_message, Toast.LENGTH_LONG).show();

                            showAddResourceOptionDialog();
                        }
                    }

                    @Override
                    protected void onNegative(DialogInterface dialog, EditText editText) {

                        Utils.hideKeyboard(editText);
                        dialog.dismiss();
                    }},
                new DialogBuilder.InputCallback() {
                    @Override
                    protected void onInput(EditText editText) {
                        editText.setTextAppearance(ResourceMultipleSelectionActivity.this, R.style.EditTextAddResource);
                    }
                }
        );
    }

    private void updateList(String option) {
        // Exceptions are caught, logged and reported to the user with a message. If
        // saveOption throws, the option is not shown.
        try {
            saveOption(option);

            options.add(option);

            routeListAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            // The message is the localized failure text followed directly by the option, with no
            // separator added.
            Toast.makeText(ResourceMultipleSelectionActivity.this, getString(R.string.falha_salvar).concat(option), Toast.LENGTH_LONG).show();
        }
    }

    protected void saveOption(String option) {
        // Uses the application model's current resource rather than basicStep.getResource(), and
        // stores the updated object back in the model before persisting it.
        final Resource actualResource = applicationModel.getActualResource();
        actualResource.addOption(option);
        applicationModel.setActualResource(actualResource);
        RepositoryFactory.getInstance().createResourceRepository().save(actualResource);
    }
}
