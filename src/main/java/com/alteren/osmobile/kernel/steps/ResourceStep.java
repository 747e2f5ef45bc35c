/*
 * Defines a list step whose options are loaded from a stored resource rather than listed in the
 * settings. Settings come either from a legacy OldStepData, built by hand in the first
 * constructor, or from a serialized string. getItens calls retrieveData each time it runs.
 * retrieveData looks up the resource in the repository by the key in the settings, caches it in
 * this step, publishes it to the application model as the actual resource and returns its string
 * data. ResourceUtil then turns that data into options. isEditableMode and getResource read
 * whichever resource was last cached by that lookup or by setResource.
 */
package com.alteren.osmobile.kernel.steps;

import android.app.Activity;

import com.alteren.osmobile.bridge.OldStepData;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.ResourceListUniqueSelectionActivity;
import com.alteren.osmobile.ui.screens.ResourceMultipleSelectionActivity;
import com.alteren.osmobile.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceStep extends ListStep {
    /**
     * The only type code getStepView accepts; the legacy constructor always sets it.
     */
    private static final int LIST = 0;

    private Resource resource;
    private Settings settings;

    /**
     * Legacy path: activityParam becomes the resource key and the activity options string becomes
     * the title. clearOldValue stays false and script stays null.
     */
    public ResourceStep(OldStepData stepData, String activityParam) {
        super(stepData.getId(), RESOURCE, stepData.getSuccessors());

        settings = new Settings();
        settings.setResourceKey(activityParam);
        settings.setMultipleSelection(stepData.isMultiple());
        settings.setType(LIST);
        settings.setVariable(stepData.getVarName());
        settings.setRequired(stepData.isRequired());
        settings.setTitle(stepData.getActivityOptions());
    }

    public ResourceStep(int id, HashMap<String, Integer> successor, String settings) {
        super(id, RESOURCE, successor);
        this.resource = getResource();
        this.settings = DataSerializer.getInstance().toObject(settings, Settings.class);
    }

    public Settings getSettings() {
        return this.settings;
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
    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * Only type LIST (0) is handled. It gives the multiple selection screen when multipleSelection
     * is true and the unique one otherwise. Any other type, for example 3, throws
     * IllegalArgumentException carrying that code.
     */
    @Override
    public Class<? extends Activity> getStepView() {

        Class<? extends Activity> activityClass;
        switch (settings.getType()) {
            case LIST:
                activityClass = ResourceListUniqueSelectionActivity.class;
                if (settings.isMultipleSelection()) {
                    activityClass = ResourceMultipleSelectionActivity.class;
                }
                break;
            default:
                throw new IllegalArgumentException("O tipo na etapa de Resource nao era esperado - Codigo do TIPO " + settings.getType());
        }

        return activityClass;
    }

    /**
     * Overwrites the cached resource with each lookup result. A failed lookup therefore leaves it
     * null, which makes isEditableMode false. The application model is updated only when a
     * resource is found.
     */
    private String retrieveData() throws ResourceNotFoundException {
        this.resource = RepositoryFactory.getInstance().createResourceRepository()
                .findResourceByServerCode(settings.getResourceKey());
        if (this.resource == null) {
            throw new ResourceNotFoundException();
        }

        getApplicationModel().setActualResource(resource);
        return resource.getStringData();
    }

    /**
     * Does not throw for a missing resource: the exception's stack trace is printed and an empty
     * list returned. Empty string data also yields an empty list without calling ResourceUtil.
     * Because it queries the repository on every call, two calls can see different resources.
     */
    @Override
    public List<String> getItens() {
        List<String> lista = new ArrayList<String>();

        try {
            String content = retrieveData();
            if(content.isEmpty()) {
                return lista;
            }
            lista = ResourceUtil.getListOptions(content);
        } catch (ResourceNotFoundException e) {
            e.printStackTrace();
        }

        return lista;
    }

    /**
     * False until getItens or setResource has cached a resource, and false while the cached one is
     * not editable.
     */
    public boolean isEditableMode() { return (this.resource != null && this.resource.isEditable()); }

    @Override
    public String getScript() { return this.settings.getScript(); }

    /**
     * True marks this list as fed from a resource; OfflineListStep returns false.
     */
    @Override
    public boolean isResourceActivity() {
        return true;
    }

    public static class Settings {

        private String title;
        private String variable;
        private boolean clearOldValue;

        private boolean required;
        private int type;
        private boolean multipleSelection;
        private String resourceKey;
        private String script;
        private int pageLength;
        private String informationDetail;
        private List<String> itens;
        private boolean generateTransition = true;

        public List<String> getItens() {
            return itens;
        }

        public int getPageLength() {
            return pageLength;
        }

        public String getInformationDetail() {
            return informationDetail;
        }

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

        public String getResourceKey() {
            return resourceKey;
        }

        public String getScript() {
            return script;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public void setClearOldValue(boolean clearOldValue) { this.clearOldValue = clearOldValue; }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setMultipleSelection(boolean multipleSelection) {
            this.multipleSelection = multipleSelection;
        }

        public void setResourceKey(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public void setScript(String script) {
            this.script = script;
        }

        public void setPageLength(int pageLength) {
            this.pageLength = pageLength;
        }

        public void setInformationDetail(String informationDetail) {
            this.informationDetail = informationDetail;
        }

        public void setItens(List<String> itens) {
            this.itens = itens;
        }

        public boolean isGenerateTransition() {
            return generateTransition;
        }
    }

    /**
     * Checked exception thrown by retrieveData when no resource matches the key; getItens catches
     * it.
     */
    public static class ResourceNotFoundException extends Exception {}
}
