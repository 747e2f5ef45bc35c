/*
 * Shows an edit screen for one resource record passed in the launching intent under the key
 * "ResourceDataCard", with one input per visible field of the record's metadata schema. onCreate
 * reads the card, keeps a string snapshot of it and builds text boxes or checkboxes, remembering
 * each in a field-to-widget map. When the floating button is tapped, the widget values are written
 * back into the card's data map and a fresh snapshot is compared with the first one. If they are
 * equal the screen just closes; otherwise the card is returned to the caller under the same key.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.alteren.osmobile.BaseActivityAlteRen;
import com.alteren.osmobile.R;
import com.alteren.osmobile.model.resourceDynamic.ResourceDataCard;
import com.alteren.osmobile.model.resourceDynamic.ResourceField;
import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;

import java.util.HashMap;
import java.util.List;

public class DynamicResourceEdit extends BaseActivityAlteRen {

    private ResourceDataCard resourceDataCard;
    private ResourceMetadataSchema resourceMetadataSchema;
    /**
     * Maps each displayed field to its input widget: an EditText for the text types, a CheckBox
     * for SELECTION_TYPE. createEditedResourceDataCard casts by the same type tests, so the two
     * type lists must stay in step.
     */
    private HashMap<ResourceField,View> hashMapFieldView = new HashMap<>();

    private ViewGroup viewGroupDynamic;
    /**
     * Snapshot of the card as first received, taken before any edit, so later in-place changes to
     * the card do not affect it.
     */
    private String resoucerIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_resource_edit);
        setUpToolbar();
        Bundle extras = getIntent().getExtras();
        resourceDataCard = (ResourceDataCard) extras.getSerializable("ResourceDataCard");
        resourceMetadataSchema = resourceDataCard.getResourceMetadataSchema();
        resoucerIdentifier = resourceDataCard.generateUniqueString();

        viewGroupDynamic = (ViewGroup) findViewById(R.id.dynamic_content);
        createDynamicallyScreen(resourceMetadataSchema.getFields());

        View fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResourceDataCard newResourceDataCard = createEditedResourceDataCard();
                String newIdentifier = newResourceDataCard.generateUniqueString();
                // Matching snapshots mean nothing changed, so the activity closes without setting
                // a result and the caller gets Android's default RESULT_CANCELED.
                if(newIdentifier.equals(resoucerIdentifier)){
                    finish();
                }else{
                    putResultAndFinish(newResourceDataCard);
                }
            }
        });
    }


    private void setUpToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_left);
        toolbar.setTitle(R.string.app_name);
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation discards edits in the same way, with no result set.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    private void createDynamicallyScreen(List<ResourceField> resourceFieldList){

        for(ResourceField resourceField :resourceFieldList){
            // Hidden fields get no widget and no map entry, so their stored values are never
            // rewritten.
            if(resourceField.isVisible()){
                String fieldName = resourceField.getName();
                // May be null when the card has no entry for the field; toBool then gives false.
                String resourceValue = resourceDataCard.getResourceDatas().get(fieldName);
                View viewToAdd = null;
                int type = resourceField.getType();
                // Types 0-4 and 1001 are edited as text, 1002 as a checkbox
                if(type == ResourceField.IDENTY_TYPE ||
                        type == ResourceField.TEXT_TYPE ||
                        type == ResourceField.INT_TYPE ||
                        type == ResourceField.DECIMAL_TYPE ||
                        type == ResourceField.DATE_TIME_TYPE ||
                        type == ResourceField.VERSION_TYPE){
                    viewToAdd = createEditTextView(resourceField, resourceValue);
                    EditText editText = (EditText) viewToAdd.findViewById(R.id.edit_text);
                    hashMapFieldView.put(resourceField, editText);
                }else if(type == ResourceField.SELECTION_TYPE){
                    viewToAdd = createCheckboxView(resourceField, resourceValue);
                    final CheckBox checkBox = (CheckBox) viewToAdd.findViewById(R.id.checkbox);
                    hashMapFieldView.put(resourceField, checkBox);

                }

                // Types other than the text types and SELECTION_TYPE produce no view, so nothing
                // is added and their values are left as they are.
                if(viewToAdd != null){
                    viewGroupDynamic.addView(viewToAdd);
                }
            }

        }
    }

    private View createCheckboxView(ResourceField resourceField, final String value){
        String label = (String)resourceField.getConfiguration().get("label");
        View view = getLayoutInflater().inflate(R.layout.checkbox_resource, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setText(label);
        checkBox.setChecked(toBool(value));
        // Read-only fields are only disabled, not left out of the map, so their current values are
        // still written back on save.
        checkBox.setEnabled(!resourceField.isReadOnly());
        return view;
    }

    private View createEditTextView(final ResourceField resourceField, final String value){
        String label = (String)resourceField.getConfiguration().get("label");
        View view = getLayoutInflater().inflate(R.layout.edit_text_resource_view, null);
        final TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.input_layout);
        inputLayout.setHint(label);
        EditText editText = (EditText) inputLayout.findViewById(R.id.edit_text);
        editText.setText(value);
        editText.setEnabled(!resourceField.isReadOnly());
        return view;
    }

    private ResourceDataCard createEditedResourceDataCard(){
        // The card's own data map is filled in place, and the same card object is returned rather
        // than a new one.
        HashMap<String, String> map = resourceDataCard.getResourceDatas();
        for(ResourceField resourceField: hashMapFieldView.keySet()){
            if(resourceField.isVisible()){
                int type = resourceField.getType();
                if(type == ResourceField.IDENTY_TYPE ||
                        type == ResourceField.TEXT_TYPE ||
                        type == ResourceField.INT_TYPE ||
                        type == ResourceField.DECIMAL_TYPE ||
                        type == ResourceField.DATE_TIME_TYPE ||
                        type == ResourceField.VERSION_TYPE){
                    EditText editText = (EditText) hashMapFieldView.get(resourceField);
                    map.put(resourceField.getName(), editText.getText().toString());
                }else if(type == ResourceField.SELECTION_TYPE){
                    CheckBox checkBox = (CheckBox) hashMapFieldView.get(resourceField);
                    // Stored as "true" or "false", which toBool reads back the same way when the
                    // screen is opened again.
                    map.put(resourceField.getName(), String.valueOf(checkBox.isChecked()));
                }
            }
        }
        resourceDataCard.setResourceDatas(map);
        return resourceDataCard;
    }

    private void putResultAndFinish(ResourceDataCard resourceDataCard){
        // The schema read in onCreate is passed back to the card before it is serialized into the
        // result.
        resourceDataCard.loadMetada(resourceMetadataSchema);
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ResourceDataCard", resourceDataCard);
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case. For example, "TRUE" gives true,
     * while "yes", "1" and null give false. It does not throw, so the catch only keeps the false
     * default.
     */
    private Boolean toBool(String text){
        Boolean bool = false;
        try {
            bool = Boolean.valueOf(text);
        }catch (Exception e){
            e.printStackTrace();
        }
        return bool;
    }
}
