/*
 * Shows a single-choice list of options for a resource step and, when the step is in editable
 * mode, lets the user add new options through a text dialog. onCreate takes the step, enables the
 * add button if the step is editable, then appends the resource's stored editable options to the
 * inherited list. An accepted option is first persisted on the resource and only then added to the
 * inherited options list, after which the adapter is refreshed, so the shown list follows what was
 * saved. Any exception during setup is reported to Crashlytics and the user is sent to the main
 * menu.
 */
package com.alteren.osmobile.ui.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;

import com.alteren.osmobile.R;
import com.alteren.osmobile.Utils;
import com.alteren.osmobile.kernel.steps.ResourceStep;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

public class ResourceListUniqueSelectionActivity extends ListUniqueSelectionActivity<ResourceStep> {

    private ResourceStep basicStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The step must be set first, because both following calls read basicStep.
            basicStep = getBasicStep();

            checkEditableListMode();

            retrieveEditableContentIfNecessary();

        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    private void retrieveEditableContentIfNecessary() {
        Resource resource = basicStep.getResource();

        // A missing resource only gets a toast; the list keeps whatever the superclass loaded.
        if(resource == null)
            Toast.makeText(this, R.string.resource_unavailable_full, Toast.LENGTH_LONG).show();
        else
            if(resource.getEditableContent().size() > 0) {
                addItems(resource.getEditableContent());
            }
    }

    protected void checkEditableListMode() {
        // Outside editable mode the add button keeps whatever visibility and listener the
        // superclass gave it.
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
                        // The dialog is closed before validation, so on blank input a fresh empty
                        // dialog is opened rather than the old one being kept.
                        dialog.dismiss();

                        final String option = editText.getText().toString();
                        // Whitespace-only input such as "   " trims to length 0 and is rejected,
                        // but accepted text is saved untrimmed, so " a " keeps its spaces.
                        if(option.trim().length() > 0) {
                            Utils.hideKeyboard(editText);

                            updateList(option);
                        }
                        else {
                            Toast.makeText(ResourceListUniqueSelectionActivity.this, R.string.task_required_message, Toast.LENGTH_LONG).show();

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
                        TextViewCompat.setTextAppearance(editText, R.style.EditTextAddResource);
                    }
                }
        );
    }

    private void updateList(String option) {
        // Checked again here because the resource can be absent even when the add button is shown;
        // saveOption reads it without a check.
        if(basicStep.getResource() == null) {
            Toast.makeText(this, R.string.resource_unavailable_full, Toast.LENGTH_LONG).show();
            return;
        }

        saveOption(option);

        options.add(option);

        routeListAdapter.notifyDataSetChanged();
    }

    /**
     * The updated resource is set back on the step and then persisted through the resource
     * repository.
     */
    private void saveOption(String option) {
        Resource resource = basicStep.getResource();
        resource.addOption(option);
        basicStep.setResource(resource);
        RepositoryFactory.getInstance().createResourceRepository().save(resource);
    }
}
