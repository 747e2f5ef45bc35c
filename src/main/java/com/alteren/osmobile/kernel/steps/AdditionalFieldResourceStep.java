/*
 * A list-selection step whose options come from a task variable named by an additional field. If
 * the current customer defines that field with the resource data type, the variable holds a
 * resource server code, and the options are read from that resource's string data. Otherwise the
 * variable's own text is used. The settings come from a JSON string, and they choose between the
 * multiple-selection screen and the single-selection screen.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;

import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.model.AdditionalField;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.ListMultipleSelectionActivity;
import com.alteren.osmobile.ui.screens.ListUniqueSelectionActivity;
import com.alteren.osmobile.util.ResourceUtil;

import java.util.HashMap;
import java.util.List;

public class AdditionalFieldResourceStep extends ListStep {

    private Settings settings;

    /**
     * Settings are parsed once here, and every override below reads from that one object.
     */
    public AdditionalFieldResourceStep(int id, HashMap<String, Integer> successors, String settingsJson) {
        super(id, LIST_ADITIONAL_FIELD, successors);
        this.settings = DataSerializer.getInstance().toObject(settingsJson, Settings.class);
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public String getTitle() {
        return settings.getTitle();
    }

    @Override
    public String getVariable() {
        return settings.getVariable();
    }

    @Override
    public boolean isGenerateTransition() {
        return settings.isGenerateTransition();
    }

    @Override
    public boolean isMultiple() {
        return settings.isMultipleSelection();
    }

    @Override
    public boolean isRequired() {
        return settings.isRequired();
    }

    @Override
    public boolean isClearOldValue() {
        return settings.isClearOldValue();
    }

    @Override
    public List<String> getItens() {
        return ResourceUtil.getListOptions(retrieveData());
    }

    @Override
    public Class<? extends Activity> getStepView() {
        return settings.isMultipleSelection() ? ListMultipleSelectionActivity.class : ListUniqueSelectionActivity.class;
    }

    @Override
    public String getScript() {
        return settings.getScript();
    }

    @Override
    public boolean isMenuList() {
        return settings.isMenu();
    }

    /**
     * Reads the variable named by the additional field. If checkSourceDataIsResource is true, the
     * value is used as a server code to look up a resource, and that resource's string data is
     * returned. Otherwise the value is returned unchanged.
     */
    private String retrieveData() {
        String value = getTask().getVariableValue(settings.getAdditionalFieldName());

        return checkSourceDataIsResource(settings.getAdditionalFieldName()) ?
                RepositoryFactory.getInstance().createResourceRepository().findResourceByServerCode(value)
                        .getStringData() : value;
    }

    /**
     * The customer is found by the code held in the os_customer_code_var task variable. The result
     * is true only when that customer exists and has a field whose name matches exactly
     * (contentEquals) and whose type is the resource type. A missing customer or no match gives
     * false.
     */
    private Boolean checkSourceDataIsResource(String additionalFieldName) {
        String customerCode = getTask().getVariableValue("os_customer_code_var");
        Customer c = getCustomerByCode(customerCode);

        if (c != null) {
            for (AdditionalField additionalField : c.getAdditionalFields()) {
                if (additionalField.getName().contentEquals(additionalFieldName) &&
                        additionalField.getType() == AdditionalField.DATA_TYPE_RECURSO) {
                    return true;
                }
            }
        }

        return false;
    }

    private Customer getCustomerByCode(String customerCode) {
        return RepositoryFactory.getInstance().createCustomerRepository().findCustomerByCode(customerCode);
    }

    @Override
    public boolean isResourceActivity() {
        return false;
    }


    /**
     * Filled from the step's settings JSON. generateTransition stays true when the JSON leaves it
     * out.
     */
    public static class Settings {

        private String title;
        private String variable;
        private String additionalFieldName;
        private int type;
        private boolean multipleSelection;
        private boolean required;
        private boolean clearOldValue;
        private boolean generateTransition = true;
        private String script;
        private boolean isMenu;


        public String getTitle() {
            return title;
        }

        public String getVariable() {
            return variable;
        }

        public boolean isClearOldValue() {
            return clearOldValue;
        }

        public boolean isRequired() {
            return required;
        }

        public int getType() {
            return type;
        }

        public boolean isMultipleSelection() {
            return multipleSelection;
        }

        public String getAdditionalFieldName() {
            return additionalFieldName;
        }

        public String getScript() {
            return script;
        }

        public boolean isMenu() {
            return isMenu;
        }

        public void setIsMenu(boolean isMenu) {
            this.isMenu = isMenu;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }
}
