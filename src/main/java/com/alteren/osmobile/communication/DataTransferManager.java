/*
 * Drives the data exchange between the device and the server. One synchronization run first
 * uploads pending device logs, offline instances, phone status, locations and transitions. It then
 * downloads parameters, workflows, tasks and resources and applies the differences the server
 * reports to the local repositories. Each request object is posted through sendData to a path
 * appended to a base URL taken from the stored authentication, and the same object carries the
 * reply back to the caller. Volatile flags shared across threads keep synchronization runs from
 * overlapping, and errorSynchronization records the running step so a failure is reported with
 * that step's message.
 */
package com.alteren.osmobile.communication;

import android.content.Context;
import android.content.Intent;

import com.alteren.chat.communication.RetrofitInitializer;
import com.alteren.chat.model.FirebaseSettingsResponse;
import com.alteren.chat.persistence.AppDatabase;
import com.alteren.chat.persistence.FirebaseSettingsResponseDao;
import com.alteren.chat.repository.FirebaseSettingsRepository;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.WidgetProvider;
import com.alteren.osmobile.communication.basics.ConnectionUtil;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.basics.HttpConnectionException;
import com.alteren.osmobile.communication.basics.WebServiceComun;
import com.alteren.osmobile.communication.requests.LoginRequest;
import com.alteren.osmobile.communication.requests.MobileInstanceRequest;
import com.alteren.osmobile.communication.requests.ModelRequest;
import com.alteren.osmobile.communication.requests.ParameterRequest;
import com.alteren.osmobile.communication.requests.PhoneStatusRequest;
import com.alteren.osmobile.communication.requests.ResourceInfoRequest;
import com.alteren.osmobile.communication.requests.ResourceJsonRequest;
import com.alteren.osmobile.communication.requests.ResourceRequest;
import com.alteren.osmobile.communication.requests.SendEnvelopeRequest;
import com.alteren.osmobile.communication.requests.ServiceRequest;
import com.alteren.osmobile.communication.requests.TaskAtributes;
import com.alteren.osmobile.communication.requests.TaskInfoRequest;
import com.alteren.osmobile.communication.requests.TaskRequest;
import com.alteren.osmobile.communication.requests.UnlockRequest;
import com.alteren.osmobile.communication.storage.AzureStorageContainer;
import com.alteren.osmobile.communication.vo.UnlockObject;
import com.alteren.osmobile.controller.DataToBeSentController;
import com.alteren.osmobile.controller.impl.ProcessListener;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.TaskManager;
import com.alteren.osmobile.kernel.WorkflowRuntimeCache;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Coordinate;
import com.alteren.osmobile.model.DeviceLogMessage;
import com.alteren.osmobile.model.Lbs;
import com.alteren.osmobile.model.MobileTask;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.model.StorageImage;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.persistence.AuthenticationRepository;
import com.alteren.osmobile.persistence.CoordinateRepository;
import com.alteren.osmobile.persistence.DeviceLogMessageDAO;
import com.alteren.osmobile.persistence.LbsRepository;
import com.alteren.osmobile.persistence.MobileTaskRepository;
import com.alteren.osmobile.persistence.ParameterRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.ResourceMetadataSchemaRepository;
import com.alteren.osmobile.persistence.ResourceRepository;
import com.alteren.osmobile.persistence.TaskRepository;
import com.alteren.osmobile.persistence.TransitionRepository;
import com.alteren.osmobile.persistence.WorkflowRepository;
import com.alteren.osmobile.service.PhoneStatus;
import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.LogHandler;
import com.alteren.osmobile.util.NotificationUtil;
import com.alteren.osmobile.util.ParameterNameFacade;
import com.alteren.osmobile.util.TaskSongsUtil;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

/**
 * Used through the single instance returned by getInstance; the private constructor keeps other
 * code from creating more.
 */
@SuppressWarnings("unchecked")
public class DataTransferManager extends WebServiceComun {

    /**
     * Endpoint paths. Most are appended to the base URL returned by getBaseUrl; METADATA_SAVE_URL
     * is appended to the static baseURL field directly.
     */
    private static final String LOGIN_URL = "Security/Login";
    private static final String SEND_URL = "Movement/SaveData";
    private static final String TASK_INFO = "ServiceRequest/Get";
    private static final String UNLOCK_URL = "ServiceRequest/Unlock";
    private static final String MODEL_URL = "ServiceRequestType/Get";
    private static final String RESOURCE_URL = "Resource/Get";
    private static final String METADATA_SAVE_URL = "Metadata/SaveData/";
    private static final String SERVICE_URL = "Service/Call";
    private static final String USER_DEVICE_STATUS = "Movement/UserDeviceStatus";
    private static final String TASK_OFFLINE = "Movement/ServiceRequestOffline";
    private static final String DEVICE_LOG = "DeviceLog/logError";

    /**
     * Created lazily on the first getInstance call and reused by every later call.
     */
    private static DataTransferManager instance;
    /**
     * Fallback base URL. getBaseUrl replaces it whenever the authentication carries a non-empty
     * URL, and because the field is static the last replacement stays in effect for every later
     * call, including sendDataChanged, which reads the field without going through getBaseUrl.
     */
    private static String baseURL = "http://192.168.1.153/Sample.OSMobile.DeviceIntegration.WebServer/";

    /**
     * True for the whole synchronize run. It is volatile so the check made before entering the
     * synchronized block sees a write made by another thread.
     */
    private volatile boolean synchronizationActive = false;
    /**
     * Raised while unlockAction or serviceAction is talking to the server, so
     * isAutomaticSynchronizationActive reports false during those calls even when a run is active.
     */
    private volatile boolean visibleSynchronizationActive = false;
    /**
     * When true, the next action that checks it resets it to false and returns without contacting
     * the server. Because it is reset at once, only that single step is skipped and the steps
     * after it run normally.
     */
    private volatile boolean synchronizationCanceled = false;

    /**
     * String resource id of the synchronize step currently running. It becomes the message of the
     * PrimeAndroidAppException thrown when a step fails with any other exception type.
     */
    private int errorSynchronization;

    private DataTransferManager() {
        //instantiation is not allowed
    }

    /**
     * Lazily creates the instance on first use; later calls return the same object.
     */
    public static DataTransferManager getInstance() {
        if (instance == null) {
            instance = new DataTransferManager();
        }
        return instance;
    }

    /**
     * Sends the given task numbers to the server in order to return data associated with these
     * tasks and returns the attributes of the received tasks.
     */
    private List<TaskAtributes> taskAction(Authentication authentication, int[] taskNumberArray,
            boolean shared) throws Exception {
        // A pending cancel is consumed here and null is returned instead of a list, so no task
        // request is sent.
        if (synchronizationCanceled) {
            synchronizationCanceled = false;
            return null;
        }
        TaskManager taskManager = TaskManager.getInstance();
        // sendData fills this request object with the server reply, which is why the attributes
        // are read back from the same object after the post.
        TaskRequest taskRequest = new TaskRequest(taskManager, taskNumberArray, authentication);
        taskRequest.setSharedTask(shared);
        sendData(getBaseUrl(authentication) + TASK_INFO, taskRequest);
        return taskRequest.getTaskAtributes();
    }

    /**
     * Collects what the device already holds so the server can answer with differences: the
     * parameter version, the numbers of tasks that are not blocked, a map from workflow number to
     * version, the resource metadata versions and the shared task numbers. On cancel it returns an
     * empty InfoResult rather than null.
     */
    private RestWebserviceGetInfo.InfoResult taskInfoAction(Authentication authentication) {
        RestWebserviceGetInfo.InfoResult result = new RestWebserviceGetInfo.InfoResult();
        if (synchronizationCanceled) {
            synchronizationCanceled = false;
            return result;
        }
        int parameterVersion = getParameterRepository().retrieveParameter().getVersion();
        int[] taskNumberArray = getTaskNumberArray();

        HashMap<Integer, Integer> modelVersionMap = getModelRepository().retrieveWorkflowVersions();
        HashMap<Long, String> resourceMap = getResourceMetadataRepository().retrieveMetadataVersion();
        int[] sharedArray = getSharedTaskNumberArray();
        TaskInfoRequest taskInfoRequest = new TaskInfoRequest(parameterVersion, taskNumberArray,
                modelVersionMap, authentication, resourceMap, sharedArray);
        result = new RestWebserviceGetInfo().getInfo(taskInfoRequest);
        return result;
    }

    /**
     * Sends the stored resources in two lists, split by whether they have a JSON format, and
     * returns the server's answer about which resource codes to add, update or remove. On cancel
     * it returns an empty InfoResult.
     */
    private RestWebserviceResourceGetInfo.InfoResult resourceInfoAction(Authentication authentication) {
        RestWebserviceResourceGetInfo.InfoResult result = new RestWebserviceResourceGetInfo.InfoResult();
        if (synchronizationCanceled) {
            synchronizationCanceled = false;
            return result;
        }
        List<Resource> resources = getResourceRepository().retrieveAllWithoutJsonFormat();
        List<Resource> resourceJsonFormat = getResourceRepository().retrieveAllWithJsonFormat();
        ResourceInfoRequest resourceRequest = new ResourceInfoRequest(resources, resourceJsonFormat, authentication);
        result = new RestWebserviceResourceGetInfo().getInfo(resourceRequest);
        return result;
    }

    /**
     * Posts all given codes in a single request, unlike resourceJsonAction, which posts one
     * request per code.
     */
    private void resourceAction(Authentication authentication, String[] resourceCodes) throws Exception {
        if (synchronizationCanceled) {
            synchronizationCanceled = false;
            return;
        }
        ResourceRequest resourceRequest = new ResourceRequest(resourceCodes, authentication);
        sendData(getBaseUrl(authentication) + RESOURCE_URL, resourceRequest);
    }

    /**
     * Posts one request per code to the same path. For example, three codes produce three separate
     * posts, and a failure on the second post stops the loop before the third.
     */
    private void resourceJsonAction(Authentication authentication, String[] resourceCodes) throws Exception {
        if (synchronizationCanceled) {
            synchronizationCanceled = false;
            return;
        }
        for (String resourceCode : resourceCodes) {
            ResourceJsonRequest resourceRequest = new ResourceJsonRequest(resourceCode, authentication);
            sendData(getBaseUrl(authentication) + RESOURCE_URL, resourceRequest);
        }
    }

    /**
     * Maps each non-blocked task to its number, keeping repository order. For example, tasks
     * numbered 12 and 40 give [12, 40], and no tasks give an empty array.
     */
    private int[] getTaskNumberArray() {
        List<Task> tasks = getTaskRepository().retrieveAllNotBlocked();
        int[] taskNumberArray = new int[tasks.size()];
        for (int idx = 0; idx < tasks.size(); ++idx) {
            taskNumberArray[idx] = tasks.get(idx).getTaskNumber();
        }
        return taskNumberArray;
    }

    /**
     * Same mapping as getTaskNumberArray, but over the shared tasks.
     */
    private int[] getSharedTaskNumberArray() {
        List<Task> tasks = getTaskRepository().retrieveAllShared();
        int[] taskNumberArray = new int[tasks.size()];
        for (int idx = 0; idx < tasks.size(); ++idx) {
            taskNumberArray[idx] = tasks.get(idx).getTaskNumber();
        }
        return taskNumberArray;
    }

    /**
     * Returns the authentication URL when it is non-empty and stores it in the static field; with
     * a null authentication or an empty URL it returns whatever the field last held.
     */
    private String getBaseUrl(Authentication authentication) {
        if ((authentication != null) && (!authentication.getUrl().equals(""))) {
            baseURL = authentication.getUrl();
        }
        return baseURL;
    }

    /**
     * Public login call. It does not check the cancel flag, and it derives the returned status
     * from the status code that sendData wrote into the request.
     */
    public Authentication.AuthenticationStatus loginAction(Authentication authentication) throws Exception {
        LoginRequest loginRequest = new LoginRequest(authentication, null);
        sendData(getBaseUrl(authentication) + LOGIN_URL, loginRequest);
        return Authentication.AuthenticationStatus.createAuthenticationStatus(loginRequest.getStatusRequest());
    }

    /**
     * Downloads a single workflow by its number and returns null when a pending cancel is
     * consumed.
     */
    private Workflow modelAction(Authentication authentication, int workflowNumber) throws Exception {
        if (synchronizationCanceled) {
            synchronizationCanceled = false;
            return null;
        }
        ModelRequest modelRequest = new ModelRequest(workflowNumber, authentication);
        sendData(getBaseUrl(authentication) + MODEL_URL, modelRequest);
        return modelRequest.getWorkflow();
    }

    /**
     * Photos are uploaded only when the parameter enables storage. If any step throws, the
     * exception is discarded and the list is returned as it stands, with the entries replaced
     * before the failure kept and the rest unchanged.
     */
    private List<Transition> sendPhotosToStorage(Authentication authentication, List<Transition> transitions) {
        Parameter parameter = getParameterRepository().retrieveParameter();
        try {
            if(parameter.isUseStorage()){
                HashMap<Integer, Transition> hashMapPhotoTransitions = retrievePhotoTransitions(transitions);

                if(!hashMapPhotoTransitions.isEmpty()){
                    uploadPhotos(hashMapPhotoTransitions, authentication, transitions, parameter);
                }
            }

        } catch (Exception e) {
        }
        return transitions;
    }

    /**
     * Keys each photo transition by its position in the list so uploadPhotos can put the uploaded
     * copy back at that position. For example, [A, B(photo), C(photo)] gives {1: B, 2: C}.
     */
    private HashMap<Integer, Transition> retrievePhotoTransitions(List<Transition> transitions) {
        HashMap<Integer, Transition> hashMapPhotoTransitions = new HashMap();
        for(int i=0; i<transitions.size(); i++){
            Transition transition = transitions.get(i);
            if(transition.hasPhotoData()){
                hashMapPhotoTransitions.put(i, transition);
            }
        }
        return hashMapPhotoTransitions;
    }

    /**
     * Each photo transition is turned into a StorageImage and uploaded. The transition returned by
     * the upload is saved and then written back into the caller's list at the same index, so the
     * envelope sent afterwards carries the uploaded version.
     */
    private void uploadPhotos(HashMap<Integer, Transition> hashMapPhotoTransitions, Authentication authentication, List<Transition> transitions, Parameter parameter) throws Exception {
        AzureStorageContainer azureStorageContainer = new AzureStorageContainer(parameter.getStorageConfiguration(), parameter.getStorageSettingsId());
        for (Map.Entry<Integer, Transition> entry : hashMapPhotoTransitions.entrySet()) {
            StorageImage storageImage = StorageImage.generateStorageImage(entry.getValue(), authentication);
            Transition transition = azureStorageContainer.uploadImage(storageImage);
            getTransitionRepository().save(transition);
            transitions.set(entry.getKey(), transition);
        }
    }

    /**
     * Sends the pending transitions one group at a time, reporting progress such as "1 of 3", and
     * uploads each group's photos before posting that group.
     */
    private void sendTransitionEnvelopAction(Context context, Authentication authentication, ProcessListener listener) throws Exception {
        if (synchronizationCanceled) {
            synchronizationCanceled = false;
            return;
        }
        HashMap<Integer, List<Transition>> hashMapTransitions = getTransitionsToSend();
        // Relies on the map keys running from 0 to size minus 1, since each group is fetched by
        // its loop index.
        for (int idx = 0; idx < hashMapTransitions.size(); ++idx) {
            updateStatusProgress(listener, context.getString(R.string.trying_send_transition)
                    + " " + (idx + 1) + " " + context.getString(R.string.of) + " " + hashMapTransitions.size(), 0);
            List<Transition> transitionsToSend = hashMapTransitions.get(idx);
            transitionsToSend = sendPhotosToStorage(authentication, transitionsToSend);
            sendTransitionEnvelopToServer(authentication, transitionsToSend, SEND_URL);
        }
    }

    /**
     * Sends the pending cell ids and coordinates unless a pending cancel is consumed first; the
     * listener is not used here.
     */
    private void sendLocationEnvelopAction(Authentication authentication,
            ProcessListener listener) throws Exception {
        if (synchronizationCanceled) {
            synchronizationCanceled = false;
            return;
        }
        sendLocationEnvelopToServer(authentication);
    }

    /**
     * An empty list sends nothing. Otherwise the envelope is posted, and a reply the request marks
     * as unsuccessful becomes a PrimeAndroidAppException with the fail_to_process_web message,
     * which stops the remaining groups.
     */
    private void sendTransitionEnvelopToServer(Authentication authentication,
            List<Transition> transitionsToSend, String url) throws Exception {
        SendEnvelopeRequest envelopRequest = new SendEnvelopeRequest(getAuthenticationRepository(),
                getTransitionRepository(), getLbsRepository(), getCoordinateRepository());
        envelopRequest.setTransitions(transitionsToSend);
        if (!transitionsToSend.isEmpty()) {
            sendData(getBaseUrl(authentication) + url, envelopRequest);
            if (!envelopRequest.isSucessReturnFromWeb()) {
                throw new PrimeAndroidAppException(R.string.fail_to_process_web);
            }
        }
    }

    /**
     * Repeats until the stored coordinate count reaches zero, so it depends on each successful
     * post reducing that count. Each round re-reads all cell ids and coordinates into the same
     * request object.
     */
    private void sendLocationEnvelopToServer(Authentication authentication) throws Exception {
        SendEnvelopeRequest envelopRequest = new SendEnvelopeRequest(getAuthenticationRepository(),
                getTransitionRepository(), getLbsRepository(), getCoordinateRepository());
        int countAllLocations = getCoordinateRepository().count();
        while (countAllLocations != 0) {
            List<Lbs> cellIdsToSend = getLbsToSend();
            envelopRequest.setCellIds(cellIdsToSend);
            List<Coordinate> locationsToSend = getCoordenateToSend();
            envelopRequest.setLocations(locationsToSend);
            // When both lists are empty no post is made, and the loop goes straight to re-reading
            // the count.
            if (cellIdsToSend.isEmpty() && locationsToSend.isEmpty()) {
                // nothing to do
            } else {
                sendData(getBaseUrl(authentication) + SEND_URL, envelopRequest);
                if (!envelopRequest.isSucessReturnFromWeb()) {
                    throw new PrimeAndroidAppException(R.string.fail_to_process_web);
                }
            }//end else
            countAllLocations = getCoordinateRepository().count();
        }//end while
    }

    /**
     * Sends every stored offline instance in one request and sends nothing when there are none. It
     * does not check the cancel flag.
     */
    private void taskOfflineAction(Authentication authentication) throws Exception {
        MobileTaskRepository mobileTaskRepository = getMobileTaskRepository();
        List<MobileTask> mobileTaskList = mobileTaskRepository.retrieveAll();
        if (!mobileTaskList.isEmpty()) {
            MobileInstanceRequest mobileInstanceRequest = new MobileInstanceRequest(mobileTaskList,
                    getAuthenticationRepository(), mobileTaskRepository);
            sendData(getBaseUrl(authentication) + TASK_OFFLINE, mobileInstanceRequest);
        }
    }

    /**
     * Background run: if another run is active it returns quietly, and when it finishes it
     * broadcasts the end of synchronization.
     */
    public void synchronizeInvisible(Context context) throws PrimeAndroidAppException {
        boolean syncVisible = false;
        synchronize(context, syncVisible, null);
    }

    /**
     * Run started by the user: if another run is active it throws
     * SynchronizingProcessAlreadyStarted instead of returning quietly.
     */
    public void synchronizeVisible(Context context, ProcessListener processListener)
            throws PrimeAndroidAppException {
        boolean syncVisible = true;
        synchronize(context, syncVisible, processListener);
    }

    /**
     * Posts all stored device log messages as one JSON array. It returns at once when there are
     * none.
     */
    private void deviceLogAction(Authentication authentication) throws HttpConnectionException {
        List<DeviceLogMessage> allMessages = DeviceLogMessageDAO.getInstance(ApplicationContext.getAppContext()).getAllElements();
        if (allMessages.isEmpty()) return;

        // Switches the serializer to a timestamp format with a numeric zone offset for this post
        // only; the finally block sets it back.
        DataSerializer.getInstance().setDateFormat(new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ"));
        try {
            String jsonMessages = DataSerializer.getInstance().toJson(allMessages);
            String result = sendDataPOST(getBaseUrl(authentication) + DEVICE_LOG, jsonMessages);
            // The stored logs are deleted only when the server answers "True", in any letter case.
            // Any other answer keeps them for the next run.
            if (result.equalsIgnoreCase("True")) {
                DeviceLogMessageDAO.getInstance(ApplicationContext.getAppContext()).deleteAll();
            }
        } finally {
            // Runs even when the post throws, so later serialization never keeps the log timestamp
            // format.
            DataSerializer.getInstance().setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm a z"));
        }
    }

    /**
     * The algorithm of this method determines:
     * - send the logs, offline instances, phone status, locations and transitions to the server.
     * - call the taskInfoAction which brings the parameter, models and instances.
     * - synchronize the resources and metadata schemas.
     * The processing of the taskInfoAction result removes the tasks and models indicated by the
     * server, downloads new tasks and models, and locks and cancels tasks.
     */
    private void synchronize(Context context, boolean visible, ProcessListener processListener)
            throws PrimeAndroidAppException {
        // Checked before taking the lock, so a second caller does not wait on the monitor but
        // returns or throws at once depending on visibility.
        if (synchronizationActive)    {
            if (!visible) return;
            throw new SynchronizingProcessAlreadyStarted();
        }
        //if is going to perform synchronize method, then will send the log data first
        synchronized (this) {
            // Set inside the lock and cleared in the finally block, so the flag covers every step,
            // including failing ones.
            synchronizationActive = true;
            try {
                Authentication authentication = getAuthenticationRepository().retrieveAuthentication();
                // Runs before any upload so that, after a version change, the stored
                // authentication is saved and login is repeated before the other calls.
                checkVersion(authentication);
                // Progress values used by this run are 10, 20, 30, 50, 60, 70, 90 and 100,
                // reported to the listener when one is given.
                int i = 10;
                updateStatusProgress(processListener, context.getString(R.string.sending_logs), i);
                // Each step first records its error message id, so a generic failure in
                // deviceLogAction is reported as error_synchronization_send_log.
                putErrorDescriptionOnSynchronization(R.string.error_synchronization_send_log);
                deviceLogAction(authentication);
                updateStatusProgress(processListener, context.getString(R.string.adjusting_offline_instances), i = 20);
                putErrorDescriptionOnSynchronization(R.string.error_synchronization_adjusting_offline_instances);
                taskOfflineAction(authentication);
                // Shares the offline-instance step's error message, since no new description is
                // recorded before it.
                phoneStatusAction(authentication);
                updateStatusProgress(processListener, context.getString(R.string.sending_locations), i = 30);
                putErrorDescriptionOnSynchronization(R.string.error_synchronization_sending_locations);
                sendLocationEnvelopAction(authentication, processListener);
                updateStatusProgress(processListener, context.getString(R.string.sending_transitions), i = 50);
                putErrorDescriptionOnSynchronization(R.string.error_synchronization_sending_transitions);
                sendTransitionEnvelopAction(context, authentication, processListener);
                updateStatusProgress(processListener, context.getString(R.string.receiving_instances), i = 60);
                putErrorDescriptionOnSynchronization(R.string.error_synchronization_receiving_instances);
                /*
                 * taskInfoRequest is performed before resourceInfoRequest.
                 */
                RestWebserviceGetInfo.InfoResult result = taskInfoRequest(context, processListener, authentication);
                updateStatusProgress(processListener, context.getString(R.string.synchronizing_resources), i = 70);
                putErrorDescriptionOnSynchronization(R.string.error_synchronization_synchronizing_resources);
                resourceInfoRequest(authentication);
                putErrorDescriptionOnSynchronization(R.string.error_synchronization_receiving_messages);
                // Uses the metadata list from the task info result, so this call has to come after
                // taskInfoRequest.
                RestWebserviceSchemaMetadata.getMetadataSchemas(processListener, result.getMetadata());
                updateStatusProgress(processListener, context.getString(R.string.receiving_messages), i = 90);
                putErrorDescriptionOnSynchronization(R.string.error_synchronization_receiving_messages);
                // Deletes all stored transition photos once the transitions holding them have been
                // sent.
                cleanCacheData();
                // Posts changed metadata to the static baseURL, which getBaseUrl has already
                // updated earlier in this run.
                sendDataChanged();
                sendDataExcluded();
                updateStatusProgress(processListener, context.getString(R.string.finishing_process), i = 100);
                putErrorDescriptionOnSynchronization(R.string.error_synchronization_finishing_process);
                // Refreshes the home screen widget after all data has been applied.
                WidgetProvider.updateMyself(ApplicationContext.getAppContext());
                endProcessListener(processListener);
            }//end try
            catch (PrimeAndroidAppException exception) {
                throw exception;
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new PrimeAndroidAppException(getErrorDescriptionOnSynchronization());
            } finally {
                // Cleared before notifying so that a run started in response to the broadcast is
                // not refused.
                synchronizationActive = false;
                notifyMainMenuIfNecessary(context, visible);
            }
        }
    }

    /**
     * When the authentication reports a version change, it is saved first and login is repeated;
     * otherwise nothing is sent.
     */
    private void checkVersion(Authentication authentication) throws Exception {
        if (authentication.isVersionChanged()){
            getAuthenticationRepository().save(authentication);
            loginAction(authentication);
        }

    }

    /**
     * Clears every stored transition photo, not only those belonging to the transitions sent.
     */
    private void cleanCacheData() {
        RepositoryFactory.getInstance().createTransitionPhotoRepository().deleteAll();
    }

    /**
     * Sends locally changed metadata to the metadata save path on the current base URL.
     */
    private void sendDataChanged() {
        RestWebServiceSendMetadataChanged.sendChangedData(baseURL + METADATA_SAVE_URL);
    }

    private void sendDataExcluded() {
        RestWebServiceSendMetadataExcluded.sendExcludedData();
    }

    private void endProcessListener(ProcessListener processListener) {
        if (processListener != null) {
            processListener.endProcess();
        }
    }

    /**
     * Only background runs broadcast the end of synchronization; visible runs end through the
     * listener's endProcess.
     */
    private void notifyMainMenuIfNecessary(Context context, boolean syncVisible) {
        if (syncVisible) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.alteren.primeBuilder.intent.SYNCEND");
        context.sendBroadcast(intent);
    }

    /**
     * Public, so code outside the run can also set the error message id reported on failure.
     */
    public void putErrorDescriptionOnSynchronization(int errorSynchronization) {
        this.errorSynchronization = errorSynchronization;
    }

    public int getErrorDescriptionOnSynchronization() {
        return errorSynchronization;
    }

    /**
     * A null listener is allowed and makes progress reports no-ops, which is how background runs
     * use it.
     */
    private void updateStatusProgress(ProcessListener processListener, String string, int i) {
        if (processListener != null) {
            processListener.updateStatusProgress(string, i);
        }
    }

    /**
     * Reports with no text and a progress of -1.
     */
    private void updateStatusProgress(ProcessListener processListener) {
        updateStatusProgress(processListener, null, -1);
    }

    /**
     * The authentication status in the reply is handled before any data is applied, so the changes
     * are processed only if treatAuthentication returns normally.
     */
    private RestWebserviceGetInfo.InfoResult taskInfoRequest(Context context, ProcessListener listener,
            Authentication authentication) throws Exception {
        RestWebserviceGetInfo.InfoResult requentInfo = taskInfoAction(authentication);
        Authentication.treatAuthentication(requentInfo.getAuthenticationStatus());
        processInstanceInfoRequest(context, listener, authentication, requentInfo);
        return requentInfo;
    }

    /**
     * Process the response from the server brought by taskInfoRequest method.
     * This updates the parameter, saves, updates and removes models, removes, downloads, locks
     * and cancels tasks, and downloads and removes shared tasks.
     */
    private void processInstanceInfoRequest(Context context, ProcessListener listener,
            Authentication authentication, RestWebserviceGetInfo.InfoResult requentInfo) throws Exception {
        // Parameters are handled first, then workflows, so that tasks downloaded later in this
        // method find their workflows already stored.
        updateStatusProgress(listener, context.getString(R.string.loading_parameters), -1);
        verifyUpdateParameter(context, authentication, requentInfo);
        verifyNavegationModels(context, authentication, listener, requentInfo);
        verifyModels(context, authentication, listener, requentInfo);
        verifyModelsToUpdate(context, authentication, listener, requentInfo);
        // Models are checked for removal before tasks are removed, so a workflow still referenced
        // by a task deleted in this run survives until a later synchronization.
        verifyModelsToRemove(requentInfo);
        verifyTasksToRemove(requentInfo);
        verifyNewTasks(requentInfo, context, listener, authentication);
        verifyTasksToBlock(requentInfo);
        verifyTasksToCancel(requentInfo);
        verifyNewSharedTasks(requentInfo, context, listener, authentication);
        verifySharedTasksToRemove(requentInfo);
        // Runs last so that completed tasks are cleared only after locks, cancellations and
        // removals have been applied.
        clearInstanceCompleted();
    }

    /**
     * Clears the workflow runtime cache when the server reports any resource change, so later
     * lookups read the refreshed resources.
     */
    private void resourceInfoRequest(Authentication authentication) throws Exception {
        RestWebserviceResourceGetInfo.InfoResult requentInfo = resourceInfoAction(authentication);
        if (requentInfo.hasAchangeOnResources()) {
            WorkflowRuntimeCache.getInstance().clear();
        }//end if
        // Updates run first, then additions, then deletions; updates and additions may contact the
        // server, while deletions only touch local storage.
        verifyUpdateResources(authentication, requentInfo);
        verifyNewResources(authentication, requentInfo);
        verifyRemoveResources(requentInfo);
    }

    /**
     * If there are pending transitions or locations, the fullfilled phone status is sent to the
     * server.
     */
    private void phoneStatusAction(Authentication authentication) throws Exception {
        // Phone status is sent only when locations or transitions are waiting to be sent. For
        // example, 0 locations and 3 transitions still send it, while 0 and 0 send nothing.
        if (synchronizationCanceled) {
            synchronizationCanceled = false;
            return;
        }
        DataToBeSentController controller = DataToBeSentController.getInstance();
        int locationNumber = controller.getNumLocation();
        int transitionNumber = controller.getNumTransition();
        boolean anythingToSend = (locationNumber > 0) || (transitionNumber > 0);
        if (anythingToSend) {
            PhoneStatus phoneStatus = PhoneStatus.createFullfillPhoneStatus();
            PhoneStatusRequest phoneStatusRequest = new PhoneStatusRequest(authentication, phoneStatus);
            sendData(getBaseUrl(authentication) + USER_DEVICE_STATUS, phoneStatusRequest);
        }//end if
    }

    /**
     * Process the response from the server brought by resourceInfoRequest method.
     * This requests updates resources, if necessary.
     */
    private void verifyUpdateResources(Authentication authentication,
            RestWebserviceResourceGetInfo.InfoResult requentInfo) throws Exception {
        // Plain resources and JSON resources come in separate code lists; each list is requested
        // only when it is not empty.
        String[] updateResourceCodes = requentInfo.getUpdateResourceCodes();
        if (updateResourceCodes.length > 0) {
            resourceAction(authentication, updateResourceCodes);
        }//end if
        updateResourceCodes = requentInfo.getUpdateResourceJsonCodes();
        if (updateResourceCodes.length > 0) {
            resourceJsonAction(authentication, updateResourceCodes);
        }//end if
    }

    /**
     * Same two-list handling as the updates, for codes the device does not hold yet.
     */
    private void verifyNewResources(Authentication authentication,
            RestWebserviceResourceGetInfo.InfoResult requentInfo) throws Exception {
        String[] newResources = requentInfo.getNewResourceCodes();
        if (newResources.length > 0) {
            resourceAction(authentication, newResources);
        }//end if
        newResources = requentInfo.getNewResourceJsonCodes();
        if (newResources.length > 0) {
            resourceJsonAction(authentication, newResources);
        }//end if
    }

    /**
     * Deletes the listed plain and JSON resources locally by their server codes, without
     * contacting the server.
     */
    private void verifyRemoveResources(RestWebserviceResourceGetInfo.InfoResult requentInfo) {
        String[] removedResources = requentInfo.getRemoveResourceCodes();
        if (removedResources.length > 0) {
            ResourceRepository resourceRepository = getResourceRepository();
            resourceRepository.deleteResourceByServerCodes(removedResources);
        }
        removedResources = requentInfo.getRemoveResourceJsonCodes();
        if (removedResources.length > 0) {
            ResourceRepository resourceRepository = getResourceRepository();
            resourceRepository.deleteResourceJsonByServerCodes(removedResources);
        }
    }

    /**
     * Asks the task manager to clear completed tasks and logs when it is done.
     */
    private void clearInstanceCompleted() {
        TaskManager taskManager = TaskManager.getInstance();
        taskManager.clearTaskCompleted();
        LogHandler.logSynchronizing(" clearTaskCompleted finish");
    }

    /**
     * The cancel sound plays once per batch, not once per task, and only when at least one task is
     * cancelled. Each task is marked cancelled and, if it is the open one, its auto check service
     * is stopped.
     */
    private void verifyTasksToCancel(RestWebserviceGetInfo.InfoResult requentInfo) {
        TaskSongsUtil songsUtils;
        int[] canceledTasks = requentInfo.getCanceledInstanceNumbers();
        if (canceledTasks.length > 0) {
            songsUtils = TaskSongsUtil.getInstance();
            songsUtils.makeSoundCanceledTask();
            TaskManager taskManager = TaskManager.getInstance();
            for (int canceledTask : canceledTasks) {
                taskManager.setTaskCanceled(canceledTask);
                stopAutoCheckIfNecessary(canceledTask);
            }
        }
        LogHandler.logSynchronizing(" verifyTasksToCancel finish");
    }

    /**
     * Stops the auto check service only when the given task number matches the task currently open
     * in the application model.
     */
    private void stopAutoCheckIfNecessary(int canceledTask) {
        if(taskIsRunning(canceledTask)){
            ServiceManager serviceManager = getServiceManager();
            serviceManager.stopAutoCheckService();
        }
    }

    /**
     * Returns false when no task is open.
     */
    private boolean taskIsRunning(int canceledTask){
        Task task = ApplicationModel.getOsApplicationInstance().getTask();
        if(task!=null){
            int taskNumber = task.getTaskNumber();
            return taskNumber==canceledTask;
        } else return false;
    }

    /**
     * Marks each task the server reports as locked; an empty array only writes the log line.
     */
    private void verifyTasksToBlock(RestWebserviceGetInfo.InfoResult requentInfo) {
        int[] blockedTasks = requentInfo.getLockedInstanceNumbers();
        TaskManager taskManager = TaskManager.getInstance();
        for (int lockedTask : blockedTasks) {
            taskManager.setTaskLocked(lockedTask);
        }
        LogHandler.logSynchronizing(" verifyOSsToBlocker finish");
    }

    /**
     * The auto check service is stopped before the task is deleted, so a removed open task does
     * not keep that service running.
     */
    private void verifyTasksToRemove(RestWebserviceGetInfo.InfoResult requentInfo) {
        int[] removedTasks = requentInfo.getRemovedInstanceNumbers();
        Task task;
        for (int removedTask : removedTasks) {
            task = getTaskRepository().findTaskByTaskNumber(removedTask);
            stopAutoCheckIfNecessary(removedTask);
            getTaskRepository().delete(task);
        }
    }

    /**
     * Blocked local copies of the new task numbers are deleted first, so the downloaded versions
     * replace them rather than sitting beside them.
     */
    private void verifyNewTasks(RestWebserviceGetInfo.InfoResult requestInfo, Context context,
            ProcessListener processListener, Authentication authentication) throws Exception {
        int[] tasksToDownload = requestInfo.getNewInstanceNumbers();
        int tasksToReleaseOrDownloadSize = tasksToDownload.length;
        if (tasksToReleaseOrDownloadSize > 0) {
            RepositoryFactory.getInstance().createTaskRepository().deleteBlockedTaskByTaskNumber(tasksToDownload);
            String label = ParameterNameFacade.getParameterName(context);
            updateStatusProgress(processListener, context.getString(R.string.downloading) + " " + label, 0);
            notifyTaskReleasedIfNecessary(tasksToDownload, tasksToReleaseOrDownloadSize, context);
            notifyNewTasksIfNecessary(tasksToDownload, authentication, context);
        }
        LogHandler.logSynchronizing(" verifyNewTasks finish");
    }

    private void notifyTaskReleasedIfNecessary(int[] tasksToDownload,
            int tasksToReleaseOrDownloadSize, Context context) {
        if (tasksToDownload.length != tasksToReleaseOrDownloadSize) {
            showNotificationIfUserAuthenticated(context);
        }
    }

    private void showNotificationIfUserAuthenticated(Context context) {
        AuthenticationRepository auRepository = getAuthenticationRepository();
        Authentication authentication = auRepository.retrieveAuthentication();
        if (authentication.shouldShowNotification()){
            NotificationUtil.showNotificationTaskIsReleased(context);
        }
    }

    /**
     * Downloads the new tasks and plays the new-task sound; a notification is shown only while the
     * application is in the background.
     */
    private void notifyNewTasksIfNecessary(int[] justNewOs, Authentication authentication,
            Context context) throws Exception {
        if (justNewOs.length > 0) {
            taskAction(authentication, justNewOs, false);
            TaskSongsUtil songsUtils = TaskSongsUtil.getInstance();
            songsUtils.makeSoundNewTask();
            boolean app = ApplicationContext.isBackground();
            if (app) {
                NotificationUtil.showNotificationNewOs(context);
            }
        }
    }

    /**
     * A workflow is deleted only when no stored task uses it. For example, if model 7 still has 2
     * tasks it is kept and comes up again in a later run.
     */
    private void verifyModelsToRemove(RestWebserviceGetInfo.InfoResult requestInfo) {
        int[] modelsToRemove = requestInfo.getRemoveModelNumbers();
        TaskRepository taskRepository = RepositoryFactory.getInstance().createTaskRepository();
        for (int modelToRemove : modelsToRemove) {
            int numberOfTasks = taskRepository.retrieveNumberOfTasksByWorkflow(modelToRemove);
            if (numberOfTasks == 0) {
                Workflow workflow = getModelRepository().findWorkflowByWorkflowNumber(modelToRemove);
                getModelRepository().delete(workflow);
            }
        }
        LogHandler.logSynchronizing(" verifyModelsToRemove finish");
    }

    /**
     * Downloads updated workflows, keeping the ids of the stored copies, with updating_models as
     * the progress text.
     */
    private void verifyModelsToUpdate(Context context, Authentication authentication,
            ProcessListener processListener, RestWebserviceGetInfo.InfoResult requentInfo) throws Exception {
        verifyUpdateModels(context, authentication, R.string.updating_models, processListener,
                requentInfo.getUpdateModelNumbers());
        LogHandler.logSynchronizing(" verifyModelsToUpdate finish");
    }

    /**
     * Downloads the new workflows listed by the server, with downloading_models as the progress
     * text.
     */
    private void verifyModels(Context context, Authentication authentication,
            ProcessListener processListener, RestWebserviceGetInfo.InfoResult requentInfo) throws Exception {
        verifySaveModels(context, authentication, R.string.downloading_models, processListener,
                requentInfo.getNewModelNumbers());
        LogHandler.logSynchronizing(" verifyModels finish");
    }

    /**
     * Downloads the navigation workflows the same way, with downloading_models_menu as the
     * progress text, and runs before the other model steps.
     */
    private void verifyNavegationModels(Context context, Authentication authentication,
            ProcessListener processListener, RestWebserviceGetInfo.InfoResult requentInfo) throws Exception {
        verifySaveModels(context, authentication, R.string.downloading_models_menu, processListener,
                requentInfo.getNavigationModelNumbers());
        LogHandler.logSynchronizing(" verifyNavigationModels finish");
    }

    /**
     * Downloads and saves each workflow in turn, reporting progress such as "2 of 5" with a
     * 1-based index.
     */
    private void verifySaveModels(Context context, Authentication authentication, int resourceId,
            ProcessListener processListener, int[] models) throws Exception {
        int index = 1;
        for (int modelNumber : models) {
            updateStatusProgress(processListener, context.getString(resourceId) + " " + index +
                    " " + context.getString(R.string.of) + " " + models.length, 0);
            Workflow workflow = modelAction(authentication, modelNumber);
            getModelRepository().save(workflow);
            ++index;
        }
    }

    /**
     * The id of the stored workflow with the same number is copied onto the downloaded one, so the
     * saved copy keeps that id. A workflow with no stored copy is saved without an id.
     */
    private void verifyUpdateModels(Context context, Authentication authentication, int resourceId,
            ProcessListener processListener, int[] models) throws Exception {
        int index = 1;
        for (int modelNumber : models) {
            updateStatusProgress(processListener, context.getString(resourceId)
                    + " " + index + " " + context.getString(R.string.of) + " " + models.length, 0);
            Workflow workflow = modelAction(authentication, modelNumber);
            Workflow storedWorkflow = getModelRepository().findWorkflowByWorkflowNumber(modelNumber);
            if (storedWorkflow != null) {
                workflow.setId(storedWorkflow.getId());
            }
            getModelRepository().save(workflow);
            ++index;
        }
    }

    /**
     * The server may send no list at all, so null is handled the same as an empty list; shared
     * tasks are downloaded with the shared flag set.
     */
    private void verifyNewSharedTasks(RestWebserviceGetInfo.InfoResult requestInfo, Context context,
            ProcessListener processListener, Authentication authentication) throws Exception {
        int[] tasksToDownload = requestInfo.getNewSharedTasks();
        if ((tasksToDownload != null) && (tasksToDownload.length > 0)) {
            String label = ParameterNameFacade.getParameterName(context);
            updateStatusProgress(processListener, context.getString(R.string.downloading) + " " + label, 0);
            taskAction(authentication, tasksToDownload, true);
        }
        LogHandler.logSynchronizing(" verifyNewSharedTasks finish");
    }

    /**
     * Deletes each shared task the server lists, and does nothing for a null list.
     */
    private void verifySharedTasksToRemove(RestWebserviceGetInfo.InfoResult requentInfo) {
        int[] removedTasks = requentInfo.getRemovedSharedTasks();
        if (removedTasks != null) {
            Task task;
            for (int removedTask : removedTasks) {
                task = getTaskRepository().findTaskByTaskNumber(removedTask);
                getTaskRepository().delete(task);
            }
        }
    }

    /**
     * Raises the visible flag for the duration of the call. Any failure, whether in the post or
     * while reading the reply, becomes fail_to_connect_server, and the flag is cleared in every
     * case.
     */
    public UnlockObject unlockAction(int osNumber) throws PrimeAndroidAppException {
        UnlockObject unlockObject = new UnlockObject();

        Authentication authentication = getAuthenticationRepository().retrieveAuthentication();
        visibleSynchronizationActive = true;
        UnlockRequest unlockRequest = new UnlockRequest(osNumber, authentication);
        try {
            sendData(getBaseUrl(authentication) + UNLOCK_URL, unlockRequest);
            unlockObject.setUnlockStatus(unlockRequest.getUnlockStatus());
            unlockObject.setActualActivityId(unlockRequest.getActualActivityId());
            unlockObject.setOsNumber(unlockRequest.getTaskNumber());
            unlockObject.setVarMap(unlockRequest.getVariableMap());
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new PrimeAndroidAppException(R.string.fail_to_connect_server);
        } finally {
            visibleSynchronizationActive = false;
        }//end finally
        return unlockObject;
    }

    /**
     * Transitions created by mobile scripts are deleted before anything is read, so they are never
     * sent. The parameter decides whether groups hold only completed tasks' transitions or are
     * built by maximum size.
     */
    private HashMap<Integer, List<Transition>> getTransitionsToSend() {
        TransitionRepository transRepository = getTransitionRepository();
        transRepository.deleteTransitionsDerivedByMobileScript();
        Parameter parameter = getParameterRepository().retrieveParameter();
        HashMap<Integer, List<Transition>> auxMapTransitions;
        if (parameter.isSendCompletedTaskTransitions()) {
            auxMapTransitions = transRepository.retrieveAllTransitionsTaskCompleted();
        } else {
            auxMapTransitions = transRepository.retrieveAllTransitionsToSendMaxSize();

        }
        return auxMapTransitions;
    }

    /**
     * Reads every stored cell id, so each location envelope carries all of them.
     */
    private List<Lbs> getLbsToSend() {
        LbsRepository lbsRepository = RepositoryFactory.getInstance().createLbsRepository();
        return lbsRepository.retrieveAll();
    }

    /**
     * Reads every stored coordinate.
     */
    private List<Coordinate> getCoordenateToSend() {
        CoordinateRepository coordinateRepository = RepositoryFactory.getInstance().createCoordinateRepository();
        return coordinateRepository.retrieveAll();
    }

    /**
     * Runs the service call on a separate process and returns at once. The listener's progress and
     * end callbacks do nothing, failures are recorded through Crashlytics, and the visible flag is
     * cleared when the call ends.
     */
    public void serviceAction(final int taskNumber, final String service,
            final String typedValue, final HashMap<String, String> varMap,
            final ServiceCallBackInterface callBack) {
        visibleSynchronizationActive = true;
        com.alteren.osmobile.controller.impl.Process.createNewInstance().execute(new ProcessListener() {

            @Override
            public void updateStatusProgress(String description, int progress) {
                // nothing to do here
            }//end updateStatusProgess

            @Override
            public void updateStatusProgress(String description) {
                //nothing to do here
            }//end updateStatusProgess

            @Override
            public void endProcess() {
            }//end endProcess

            @Override
            public void run() {
                ServiceRequest serviceRequest = new ServiceRequest(taskNumber, service, typedValue,
                        varMap, getAuthenticationRepository());
                try {
                    String url = getBaseUrl(getAuthenticationRepository().retrieveAuthentication());
                    url = url + SERVICE_URL;
                    sendData(url, serviceRequest);
                } catch (Exception e) {
                    FirebaseCrashlyticsUtils.saveException(e);
                } finally {
                    visibleSynchronizationActive = false;
                }
            }//end method run
        });//end anonymous class
    }

    /**
     * Synchronous version of serviceAction: it runs on the caller's thread, lets exceptions
     * propagate, and returns the request holding the server reply.
     */
    public ServiceRequest serviceActionJustProcess(final int taskNumber, final String service,
            final String typedValue, final HashMap<String, String> varMap) throws Exception {
        ServiceRequest serviceRequest = new ServiceRequest(taskNumber, service, typedValue,
                varMap, getAuthenticationRepository());
        String url = getBaseUrl(getAuthenticationRepository().retrieveAuthentication());
        url = url + SERVICE_URL;
        sendData(url, serviceRequest);
        return serviceRequest;
    }

    /**
     * True only for a background run, meaning a run is active while no unlock or service call is
     * marked in progress.
     */
    public boolean isAutomaticSynchronizationActive() {
        return synchronizationActive && (!visibleSynchronizationActive);
    }

    private ServiceManager getServiceManager() {
        return ServiceManager.getInstance();
    }

    /**
     * Delegates the connectivity check to ConnectionUtil.
     */
    public boolean isConnectivityAvailable(Context context) {
        return ConnectionUtil.isDeviceConnected(context);
    }

    /**
     * Each repository getter asks the factory again on every call rather than keeping a field.
     */
    private WorkflowRepository getModelRepository() {
        return RepositoryFactory.getInstance().createWorkflowRepository();
    }//end getModelRepository

    private LbsRepository getLbsRepository() {
        return RepositoryFactory.getInstance().createLbsRepository();
    }//end getLbsRepository

    private CoordinateRepository getCoordinateRepository() {
        return RepositoryFactory.getInstance().createCoordinateRepository();
    }//end getCoordinateRepository

    private TransitionRepository getTransitionRepository() {
        return RepositoryFactory.getInstance().createTransitionRepository();
    }//end getTransitionRepository

    private TaskRepository getTaskRepository() {
        return RepositoryFactory.getInstance().createTaskRepository();
    }//end getTaskRepository

    private ParameterRepository getParameterRepository() {
        return RepositoryFactory.getInstance().createParameterRepository();
    }//end getParameterRepository

    private AuthenticationRepository getAuthenticationRepository() {
        return RepositoryFactory.getInstance().createAuthenticationRepository();
    }

    private MobileTaskRepository getMobileTaskRepository() {
        return RepositoryFactory.getInstance().createMobileInstanceRepository();
    }

    private ResourceRepository getResourceRepository() {
        return RepositoryFactory.getInstance().createResourceRepository();
    }
    private ResourceMetadataSchemaRepository getResourceMetadataRepository() {
        return RepositoryFactory.getInstance().createResourceMetadataRepository();
    }

    /**
     * Every request is sent and answered as JSON.
     */
    @Override
    public BasicHeader[] getHeaders() {
        BasicHeader[] headers = new BasicHeader[2];
        headers[0] = new BasicHeader("Content-type", "application/json");
        headers[1] = new BasicHeader("Accept", "application/json");
        return headers;
    }

    /**
     * Single point through which the request objects in this class are posted.
     */
    private void sendData(String url, HttpListener httpListener) throws Exception {
        HttpRequest.sendData(url, httpListener);
    }

    /**
     * Returns early unless the server flags a parameter update. Otherwise it stores the Firebase
     * settings for the company, downloads and saves the parameter, and restarts the services.
     */
    private void verifyUpdateParameter(Context context, Authentication authentication,
        RestWebserviceGetInfo.InfoResult requentInfo) throws Exception {
        LogHandler.logSynchronizing("verifyUpdateParameter finish");
        if (!requentInfo.isHasParameterUpdate()){
            return;
        }

        // Blocking Retrofit call on the synchronizing thread; body() is null for an unsuccessful
        // response, and nothing is stored in that case.
        FirebaseSettingsResponse response = RetrofitInitializer.INSTANCE
                .getPBService().getFirebaseConfiguration(String.valueOf(authentication.getCompany()))
                .execute().body();

        if(response != null) {
            FirebaseSettingsResponseDao firebaseSettingsResponseDao = AppDatabase.Companion
                    .getDatabase(context)
                    .firebaseSettingsDao();
            FirebaseSettingsRepository firebaseSettingsResponseRepository =
                    new FirebaseSettingsRepository(firebaseSettingsResponseDao);
            firebaseSettingsResponseRepository.insert(response);
        }

        // The parameter is saved before the services restart so that they start with the new
        // values.
        Parameter parameter = getParameter(authentication);
        getParameterRepository().save(parameter);
        ServiceManager serviceManager = getServiceManager();
        serviceManager.restartServices();
    }

    /**
     * Downloads the current parameter through a ParameterRequest built from the parameter
     * repository and the authentication.
     */
    private Parameter getParameter (Authentication authentication) throws Exception {
        ParameterRequest parameterRequest = new ParameterRequest(getParameterRepository(),
                authentication);
        RestWebServiceParameter restWebserviceServiceParameter = new RestWebServiceParameter();
        return restWebserviceServiceParameter.retrieveParameter(parameterRequest);
    }

}
