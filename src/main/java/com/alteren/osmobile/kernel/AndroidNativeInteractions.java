/*
 * Exposes native operations to scripts running in a LiquidPlayer JavaScript context, through the
 * NativeInteractions interface. Scripts can read and write variables of the current task and query
 * step, workflow, user and app data. They can also queue dialogs and toasts, trigger
 * synchronization, and store or read dynamic resource tables. Most methods go through the
 * ApplicationModel singleton, so they act on whichever task and step are current at call time.
 * Resource data moves as JSON: setMetadata parses it and saves schema and rows, and getMetadata
 * loads the rows and serializes them back.
 */
package com.alteren.osmobile.kernel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.lvc.database.ReflectionException;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.resourceDynamic.JSChangedData;
import com.alteren.osmobile.model.resourceDynamic.ResourceDataCard;
import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.ResourceDynamicDataBaseDao;
import com.alteren.osmobile.scheduleoperation.OperationManager;
import com.alteren.osmobile.scheduleoperation.OperationShowDialog;
import com.alteren.osmobile.scheduleoperation.OperationShowToast;
import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.util.ConfigPreferences;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.ResourceDataCardFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.liquidplayer.javascript.JSContext;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class AndroidNativeInteractions extends JSObject implements NativeInteractions {

    public AndroidNativeInteractions(JSContext context) {
        // Passing the interface class makes its methods callable as properties of this object from
        // JavaScript.
        super(context, NativeInteractions.class);
    }

    @Override
    public void forceSynchronize() {
        ServiceManager.getInstance().runAutomaticSynchronizationService();
    }

    @Override
    public String retrieveCurrentModelName() {
        // getStep returns null when there is no current task or the lookup failed, and these calls
        // then throw NullPointerException.
        return getStep().getWorkflowRuntime().getWorkflowName();
    }

    @Override
    public String retrieveCurrentStep() {
        return getStep().getTitle();
    }

    private BasicStep getStep() {
        return ApplicationModel.getOsApplicationInstance().getActualStep();
    }

    @Override
    public long retrievePhoneId() {
        // Reads the stored authentication record on each call; nothing is cached here.
        return RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication().getSubscriberId();
    }

    @Override
    public Long retrieveUserId() {
        return RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication().getId();
    }

    @Override
    public String retrieveVersion() {

        Context context = ApplicationContext.getAppContext();
        // Stays empty when the package lookup fails, so scripts receive "" instead of an
        // exception.
        String version = "";

        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    @Override
    public String getVarValue(String key) {
        String value = getTask().getVariableValue(key);
        Log.i("TRANSICAO", "GET VAR VALUE key -> " + key + " Value -> " + value);

        // Missing variables come back as "" so the script always gets a string.
        return value != null ? value : "";
    }

    @Override
    public void setVarValue(String key, String value) {
        Log.i("TRANSICAO", "SET VAR VALUE key -> " + key + " Value -> " + value);
        this.getTask().setVariable(key, value);
    }

    @Override
    public void goToRoute(String route) {
        // Only records the route as the typed value for later navigation code; no navigation
        // happens here.
        ApplicationModel.getOsApplicationInstance().setTypedValue(route);
    }

    @Override
    public void showDialog(String title, String message) {
        // Dialogs and toasts are queued in OperationManager rather than shown directly from the
        // script thread.
        OperationManager.getInstance().addOperation(new OperationShowDialog(title, message));
    }

    @Override
    public void showToast(String message) {
        OperationManager.getInstance().addOperation(new OperationShowToast(message));
    }

    @Override
    public void setMetadata(String resourceName, String rawData) {
        Log.i("HEY", "Setando metadata " + resourceName + " = " + rawData);
        // The meaning of rawData depends on this lookup: for an unknown resource it is a whole
        // schema JSON, for a known one a list of row maps.
        ResourceMetadataSchema resourceMetadataSchema = RepositoryFactory.getInstance().createResourceMetadataRepository().findResourceByName(resourceName);

        if (resourceMetadataSchema == null) {
            resourceMetadataSchema = DataSerializer.getInstance().toObject(rawData, ResourceMetadataSchema.class);
            this.saveMetadataComplete(resourceMetadataSchema);
        } else {
            try {
                //Somentet atualiza
                TypeReference<List<HashMap<String, String>>> typeReference = new TypeReference<List<HashMap<String, String>>>() {};
                List<HashMap<String, String>> hashs = DataSerializer.getInstance().toObject(rawData, typeReference);

                // Saves the already stored schema with its own data again, and records the parsed
                // rows as a JSChangedData entry; any failure is rethrown unchecked to the caller.
                this.saveData(resourceMetadataSchema);
                JSChangedData changedData = new JSChangedData(resourceName, hashs);
                RepositoryFactory.getInstance().createJSChangeDataRepository().save(changedData);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
        }
    }

    private void saveMetadataComplete(ResourceMetadataSchema resourceMetadataSchema) {
        this.saveData(resourceMetadataSchema);
    }

    /**
     * Order matters: the schema is saved first, then its table is created if absent before rows
     * are upserted. A ReflectionException is only reported to Crashlytics, so the caller sees no
     * failure.
     */
    private void saveData(ResourceMetadataSchema resourceMetadataSchema) {
        try {
            List<HashMap<String, String>> dataList = resourceMetadataSchema.getData();

            RepositoryFactory.getInstance().createResourceMetadataRepository().save(resourceMetadataSchema);

            ResourceDynamicDataBaseDao dao = new ResourceDynamicDataBaseDao(resourceMetadataSchema);
            dao.createTableIfNecessary();
            dao.saveOrUpdate(dataList);
        } catch (ReflectionException e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
    }

    @Override
    public String getMetadata(String resourceName) {
        Log.i("HEY", "Recuperando metadata " + resourceName);
        ResourceMetadataSchema metadataSchema = RepositoryFactory.getInstance().createResourceMetadataRepository().findResourceByName(resourceName);

        // An unknown resource yields "" rather than an empty JSON array.
        if (metadataSchema == null)
            return "";

        List<ResourceDataCard> resourceDataCardList = ResourceDataCardFacade.getData(metadataSchema);
        // Each card contributes one map, so the result looks like [{"column":"value"}, ...].
        List<HashMap<String, String>> hashsList = toListHashMap(resourceDataCardList);

        String resultJs = DataSerializer.getInstance().toJson(hashsList);
        Log.i("HEY", "Recuperando metadata " + resourceName + " " + resultJs);

        return resultJs;
    }


    @Override
    public void createValues(Map<String, JSValue> valuesHash) {
        TaskManager.getInstance().createTransitionValue(this.getTask(), javaMapFrom(valuesHash));
    }

    /**
     * Every value is converted with toString, so the transition values always arrive as strings
     * whatever their JavaScript type.
     */
    private HashMap<String, String> javaMapFrom(Map<String, JSValue> valuesHash) {
        HashMap<String, String> hashMap = new HashMap<>();

        for (String key : valuesHash.keySet()) {
            hashMap.put(key, valuesHash.get(key).toString());
        }

        return hashMap;
    }


    @Override
    public String getInstallationId() {
        // Falls back to the literal "Nao encontrado" when no installation id was stored.
        return ConfigPreferences.getConfig(ApplicationContext.getAppContext(), "INSTALLATION_ID", "Nao encontrado");
    }

    private static List<HashMap<String, String>> toListHashMap(List<ResourceDataCard> cards) {
        List<HashMap<String, String>> resultList = new ArrayList<>();

        for (ResourceDataCard card : cards) {
            resultList.add(card.getResourceDatas());
        }

        return resultList;
    }

    private Task getTask() {
        // May return null when no task is current; getVarValue and setVarValue then throw
        // NullPointerException.
        return ApplicationModel.getOsApplicationInstance().getTask();
    }
}
