/*
 * Task is a persisted record of one workflow instance: its numbers, step position, flags and a
 * string-keyed variable map. Most derived values are read from that map, including title, address,
 * coordinates, priority, sort key and due-date semaphore. Menu navigation state lives in
 * currentRoute and usedRoutes. setKeyCurrentRoute descends into a key and reloads that key's
 * recorded routes, addRouteCurrentRoute records a route and writes it back, and isUsed queries
 * either one. The workflowRuntime is attached after loading and is not stored. getGlobalScript and
 * createDescription read it, and equality uses taskNumber while ordering uses a separate sort
 * string.
 */
package com.alteren.osmobile.model;

import com.alteren.osmobile.kernel.Constants;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.IgnoreColumn;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;
import com.alteren.osmobile.kernel.WorkflowLoader;
import com.alteren.osmobile.kernel.WorkflowRuntime;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Task implements Comparable<Task>, EntitiePersistable {

    public final static int INSTANCE_MENU_ID = 1;
    /**
     * Sentinel returned by retrievePriority when os_route_order_var is absent or empty;
     * hasPriority compares against it, so a stored order of exactly 9999999 also reads as no
     * priority.
     */
    public final static int NO_PRIORITY = 9999999;
    /**
     * Joins segments of the current route key and ends each entry of the routes string; e.g. key
     * "a|1" extended with "b|2" becomes "a|1þb|2", and routes read "v|xþw|yþ".
     */
    public final static String ROUTES_SEPARATOR = "þ";
    /**
     * Step value that marks a finished instance; since isActive requires a step above -1, a
     * finished task is also inactive.
     */
    public final static int END_OF_INSTANCE = -1;
    /**
     * Values for status; isAtWaitingStatus and isAtSharedStatus compare against them.
     */
    public final static int STATUS_OK = 0;
    public final static int STATUS_WAITING = 1;
    public final static int STATUS_SHARED = 2;
    public static final String WAITING_A_RESPONSE = "Waiting";


    private static final long serialVersionUID = -1544068536924521882L;

    /**
     * Key whose value names another variable key; isWaitingResponse checks whether that named key
     * exists.
     */
    private final static String OFFLINE_TASK_NUMBER = "os_mobile_id_var";
    private final static String DEADLINE = "deadline";
    private final static String DUE_DATE = "due_date";
    /**
     * Format used by getSemaphore to parse due_date; getScheduledDate repeats the same literal.
     */
    private static final String PATTERN = "dd/MM/yyyy HH:mm";
    private final static String REQUIRED_TASK = "required_task";
    private final static String CRITICAL_TASK = "critical_task";
    private static final String COMMA = " , ";
    private static final String TRUE = "true";
    /**
     * Auto-incremented primary key; starts at 0 until the persistence layer assigns one.
     */
    @PrimaryKey(autoIncrement = true)
    private Long id = 0L;
    private String latitude;
    private String longitude;
    private int taskNumber = 0;
    private int actualStepNumber = 0;
    private boolean locked = false;
    private boolean canceled = false;
    private boolean uniqueTask = false;
    /**
     * isRead is true only for values above 0; createOfflineTask stores -1, so offline tasks start
     * unread.
     */
    private long readDate = 0;
    /**
     * Set to the current time in milliseconds by both argument constructors; the no-argument
     * constructor leaves it at 0.
     */
    private long enabledDate = 0;
    private boolean mobileId = false;
    private boolean marked = false;
    private boolean shared = false;
    private int status = STATUS_OK;
    private boolean ableToQueryByLocation = true;
    @SaveAsBytes
    private HashMap<String, String> variableMap = new HashMap<>();
    @SaveAsBytes
    private HashMap<String, String> usedRoutes = new HashMap<>();
    @SaveAsBytes
    private MenuRoute currentRoute = new MenuRoute("", "");
    /**
     * Not stored as a column, so after loading it is null until setWorkflowRuntime is called;
     * getGlobalScript and createDescription depend on it.
     */
    @IgnoreColumn
    private WorkflowRuntime workflowRuntime = null;
    private int workflowNumber;
    private String workflowName;

    public Task() {
    }

    /**
     * recordNumber is stored as workflowNumber, and enabledDate is stamped with the current time.
     * The passed map is kept by reference, and workflowName stays null.
     */
    public Task(int taskNumber, int actualStepNumber, boolean locked, boolean canceled, boolean uniqueTask, long readDate, HashMap<String, String> variableMap, int recordNumber, int status) {
        super();
        this.taskNumber = taskNumber;
        this.actualStepNumber = actualStepNumber;
        this.locked = locked;
        this.canceled = canceled;
        this.uniqueTask = uniqueTask;
        this.readDate = readDate;
        this.enabledDate = System.currentTimeMillis();
        this.variableMap = variableMap;
        this.workflowNumber = recordNumber;
        this.status = status;
    }

    /**
     * Same as the shorter constructor, plus mobileId and workflowName.
     */
    public Task(int taskNumber, int actualStepNumber, boolean locked, boolean canceled, boolean uniqueTask, long readDate, HashMap<String, String> variableMap, int recordNumber, int status, boolean mobileId, String workflowName) {
        super();
        this.taskNumber = taskNumber;
        this.actualStepNumber = actualStepNumber;
        this.locked = locked;
        this.canceled = canceled;
        this.uniqueTask = uniqueTask;
        this.readDate = readDate;
        this.enabledDate = System.currentTimeMillis();
        this.variableMap = variableMap;
        this.workflowNumber = recordNumber;
        this.status = status;
        this.mobileId = mobileId;
        this.workflowName = workflowName;
    }

    /**
     * Builds a locally created task at step Constants.NEW_OS, with the mobileId flag set and an
     * unread marker of -1. The variable map is prefilled from the MobileTask.
     */
    public static Task createOfflineTask(MobileTask mobileTask) {

        // Seconds-based number, so two offline tasks created within the same second get the same
        // taskNumber and are equal under equals.
        int taskNumber = Task.generateUniqueNumber();
        boolean locked = false;
        boolean canceled = false;
        boolean uniqueTask = false;
        long readDate = -1;
        String workflowName = mobileTask.getWorkflowName();
        HashMap<String, String> variableMap = configureVariableMap(mobileTask);
        int workflowNumber = mobileTask.getWorkflowNumber();
        int status = STATUS_OK;
        boolean isMobileId = true;

        return new Task(taskNumber, Constants.NEW_OS, locked, canceled, uniqueTask, readDate, variableMap, workflowNumber, status,
                isMobileId, workflowName);
    }

    public boolean isAbleToQueryByLocation() {
        return ableToQueryByLocation;
    }

    public void setAbleToQueryByLocation(boolean ableToQueryByLocation) {
        this.ableToQueryByLocation = ableToQueryByLocation;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(int taskNumber) {
        this.taskNumber = taskNumber;
    }

    public int getActualStepNumber() {
        return actualStepNumber;
    }

    public void setActualStepNumber(int actualStepNumber) {
        this.actualStepNumber = actualStepNumber;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * True only when status is STATUS_WAITING; STATUS_SHARED and STATUS_OK both return false here.
     */
    public boolean isAtWaitingStatus() {
        return status == STATUS_WAITING;
    }

    public boolean isAtSharedStatus() {
        return status == STATUS_SHARED;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isUniqueTask() {
        return uniqueTask;
    }

    public void setUniqueTask(boolean uniqueTask) {
        this.uniqueTask = uniqueTask;
    }

    public long getReadDate() {
        return readDate;
    }

    public void setReadDate(long readDate) {
        this.readDate = readDate;
    }

    public long getEnabledDate() {
        return enabledDate;
    }

    public void setEnabledDate(long enabledDate) {
        this.enabledDate = enabledDate;
    }

    public HashMap<String, String> getVariableMap() {
        return variableMap;
    }

    public void setVariableMap(HashMap<String, String> variableMap) {
        this.variableMap = variableMap;
    }

    /**
     * Active means any step from 0 upward; END_OF_INSTANCE (-1) and other negative steps are
     * inactive.
     */
    public boolean isActive() {
        return actualStepNumber > -1;
    }

    public WorkflowRuntime getWorkflowRuntime() {
        return workflowRuntime;
    }

    public void setWorkflowRuntime(WorkflowRuntime workflowRuntime) {
        this.workflowRuntime = workflowRuntime;
    }

    /**
     * Returns null when the variable is absent.
     */
    public String getVariableValue(String variable) {
        return variableMap.get(variable);
    }

    public void setVariable(String key, String value) {
        variableMap.put(key, value);
    }

    /**
     * True only when the observation variable holds at least one non-whitespace character; absent
     * or blank values give false.
     */
    @JsonIgnore
    public boolean isShowDetail() {

        String value = getVariableValue("os_observation_var");

        return value != null && value.trim().length() != 0;
    }

    public int getWorkflowNumber() {
        return workflowNumber;
    }

    public void setWorkflowNumber(int workflowNumber) {
        this.workflowNumber = workflowNumber;
    }

    public HashMap<String, String> getUsedRoutes() {
        return usedRoutes;
    }

    public void setUsedRoutes(HashMap<String, String> usedRotes) {
        this.usedRoutes = usedRotes;
    }

    /**
     * Current epoch milliseconds divided by 1000 and cast to int; e.g. 1,700,000,000,123 ms gives
     * 1,700,000,000.
     */
    public static int generateUniqueNumber() {

        Date date = new Date();
        return (int) (date.getTime() / 1000);
    }

    public MenuRoute getCurrentRoute() {
        return currentRoute;
    }

    /**
     * In menu mode, builds the full path and looks it up in usedRoutes: key "a|1" with route "b|2"
     * checks "a|1þb|2", while an empty key checks "b|2" alone. Otherwise, it searches the current
     * routes string for the route followed by the separator.
     */
    @JsonIgnore
    public boolean isUsed(String currentRoute, boolean isItUsedInTheMenu) {
        boolean isUsed;

        if (isItUsedInTheMenu) {
            isUsed = usedRoutes.containsKey(
                    getCurrentRoute().getKey().isEmpty() ? currentRoute :
                            getCurrentRoute().getKey() + ROUTES_SEPARATOR + currentRoute);
        } else {
            // The trailing separator keeps "b|2" from matching an entry "b|20þ".
            isUsed = getCurrentRoute().getRoutes().contains(currentRoute + ROUTES_SEPARATOR);
        }
        return isUsed;
    }

    public void setCurrentRoute(MenuRoute currentRoute) {
        this.currentRoute = currentRoute;
    }

    @JsonIgnore
    public void clearCurrentRoute() {
        setCurrentRoute(new MenuRoute("", ""));
    }

    /**
     * Appends "variable|route" to the current key, then replaces the routes string with the one
     * recorded for the new key, or "" if none. The key must be extended before the lookup.
     */
    @JsonIgnore
    public void setKeyCurrentRoute(String variable, String route) {
        String currentRoute = getCurrentRoute().getKey();
        if (currentRoute.length() > 0) {
            currentRoute += ROUTES_SEPARATOR;
        }
        currentRoute += variable + "|" + route;
        getCurrentRoute().setKey(currentRoute);

        String usedRoutes = "";
        if (this.usedRoutes.containsKey(getCurrentRoute().getKey())) {
            usedRoutes = this.usedRoutes.get(getCurrentRoute().getKey());
        }
        getCurrentRoute().setRoutes(usedRoutes);
    }

    /**
     * Adds "nameVar|route" plus the separator to the current routes once, ignoring duplicates. It
     * always stores the result in usedRoutes under the current key, so a later setKeyCurrentRoute
     * on that key restores it.
     */
    @JsonIgnore
    public void addRouteCurrentRoute(String nameVar, String route) {
        String currentRoute = nameVar + "|" + route + ROUTES_SEPARATOR;
        String routes = getCurrentRoute().getRoutes();
        if (!routes.contains(currentRoute)) {
            getCurrentRoute().setRoutes(routes + currentRoute);
        }
        // E.g. key "a|1" and a call ("v", "x") on empty routes leave routes "v|xþ" and
        // usedRoutes["a|1"] = "v|xþ".
        usedRoutes.put(getCurrentRoute().getKey(), getCurrentRoute().getRoutes());
    }

    /**
     * True when the task is neither unique nor locked.
     */
    public boolean isNotVirtualAndLocked() {
        return !uniqueTask && !locked;
    }

    public boolean isRead() {
        return (getReadDate() > 0);
    }

    @JsonIgnore
    public String getTitle() {
        return getVariableValue("os_title_var");
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public boolean isMobileId() {
        return mobileId;
    }

    public void setMobileId(boolean mobileId) {
        this.mobileId = mobileId;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /**
     * Sets key and routes directly without reading or writing usedRoutes.
     */
    public void setCurrentRoutes(String key, String routes) {
        getCurrentRoute().setKey(key);
        getCurrentRoute().setRoutes(routes);
    }

    @JsonIgnore
    private String getStringInMapComma(String variable) {
        return getStringInMap(variable, true);
    }

    @JsonIgnore
    private String getStringInMap(String variable) {
        return getStringInMap(variable, false);
    }

    /**
     * Returns "" for a missing key. It prefixes " , " only to non-empty values, so empty address
     * parts add no separator.
     */
    @JsonIgnore
    private String getStringInMap(String variable, boolean appendComma) {
        String result = "";

        HashMap<String, String> variableMap = getVariableMap();
        if (variableMap.containsKey(variable)) {
            result = variableMap.get(variable);
            if (result.length() > 0 && appendComma) {
                result = COMMA + result;
            }
        }
        return result;
    }

    /**
     * Returns "" when os_address_var is absent. Otherwise it joins street, number, optional
     * complement, district, city and state with " , ". E.g. "Rua A", "10", empty district, city
     * "X" gives "Rua A , 10 , X".
     */
    @JsonIgnore
    public String getAddress(boolean isGeoReference) {

        HashMap<String, String> variableMap = getVariableMap();

        if (!variableMap.containsKey("os_address_var")) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(getStringInMap("os_address_var"));
        sb.append(getStringInMapComma("os_address_number_var"));
        // The complement is included only for the geo-reference form.
        if (isGeoReference) {
            sb.append(getStringInMapComma("os_address_compl_var"));
        }
        sb.append(getStringInMapComma("os_address_district_var"));
        sb.append(getStringInMapComma("os_address_city_var"));
        sb.append(getStringInMapComma("os_address_uf_var"));
        return sb.toString();
    }

    /**
     * Double.parseDouble throws NullPointerException when the key is missing and
     * NumberFormatException for non-numeric text.
     */
    @JsonIgnore
    public double getLatitudeFromHashmap() {
        String stringToConvert = getVariableMap().get("os_location_var_latitude");
        return Double.parseDouble(stringToConvert);
    }

    @JsonIgnore
    public boolean isInstanceFinished() {
        return actualStepNumber == END_OF_INSTANCE;
    }

    @JsonIgnore
    public boolean isTaskFinishedOrWaitingStatus() {
        return isInstanceFinished() || status == STATUS_WAITING;
    }

    /**
     * Parses os_scheduled_date_var as "dd/MM/yyyy HH:mm" in the default time zone and returns
     * epoch milliseconds. Text that does not fit throws ParseException.
     */
    @JsonIgnore
    public long getScheduledDate() throws ParseException {
        String scheduledDate = getVariableValue("os_scheduled_date_var");
        String pattern = "dd/MM/yyyy HH:mm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        Date date = simpleDateFormat.parse(scheduledDate);
        return date.getTime();
    }

    /**
     * True when the map has a key equal to taskNumber as text, or when os_mobile_id_var is
     * non-empty and its value is itself a key. && binds tighter than ||, so the second pair is
     * evaluated together.
     */
    public boolean isWaitingResponse() {
        String offlineTaskNumber = variableMap.get(OFFLINE_TASK_NUMBER);
        return variableMap.containsKey(String.valueOf(taskNumber)) ||
                (offlineTaskNumber != null && !offlineTaskNumber.isEmpty()) && variableMap.containsKey(offlineTaskNumber);
    }

    /**
     * Case-insensitive comparison of retrieveSortField, so tasks awaiting a response ("00_") sort
     * before all others ("99_").
     */
    @Override
    public int compareTo(Task task) {
        return retrieveSortField().compareToIgnoreCase(task.retrieveSortField());
    }

    @JsonIgnore
    private static String getStringOrEmptyValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * Null optional strings become "". Coordinates are stored with String.valueOf, and the
     * client's additional fields are added last, so a field with a standard key name overwrites
     * that entry.
     */
    private static HashMap<String, String> configureVariableMap(MobileTask mobileTask) {
        HashMap<String, String> variableMap = new HashMap<>();

        variableMap.put("os_title_var", mobileTask.toString());
        variableMap.put("os_number_var", "");
        variableMap.put("os_type_name_var", "");
        variableMap.put("os_customer_code_var", mobileTask.getClient().getCode());
        variableMap.put("os_customer_contact_email_var", getStringOrEmptyValue(mobileTask.getEmailClient()));
        variableMap.put("os_customer_group_var", getStringOrEmptyValue(mobileTask.getGroupClient()));
        variableMap.put("os_customer_category_var", getStringOrEmptyValue(mobileTask.getCategoryClient()));
        variableMap.put("os_customer_lat_long_var", getStringOrEmptyValue(mobileTask.getLatLongClient()));
        variableMap.put("os_observation_var", getStringOrEmptyValue(mobileTask.getObservation()));
        variableMap.put("os_sort_field_var", "");
        variableMap.put("os_finish_date", "");
        variableMap.put("os_address_var", getStringOrEmptyValue(mobileTask.getAddress()));
        variableMap.put("os_address_number_var", "");
        variableMap.put("os_address_compl_var", "");
        variableMap.put("os_address_city_var", getStringOrEmptyValue(mobileTask.getCity()));
        variableMap.put("os_address_district_var", getStringOrEmptyValue(mobileTask.getNeighborhood()));
        variableMap.put("os_address_uf_var", "");
        variableMap.put("os_user_name_var", getStringOrEmptyValue(mobileTask.getUserLogin()));
        variableMap.put("os_location_var_latitude", String.valueOf(mobileTask.getLatitude()));
        variableMap.put("os_location_var_longitude", String.valueOf(mobileTask.getLongitude()));

        for (AdditionalField additionalField : mobileTask.getClient().getAdditionalFields()) {
            variableMap.put(additionalField.getName(), additionalField.getValue());
        }

        return variableMap;
    }

    public String createDescriptionCompleteFormat() {
        return getVariableValue("os_title_var");
    }

    /**
     * Splits the title on " - " and drops the separator. The first piece is regular text and later
     * pieces are small text when HTML is requested, and the workflow name is prefixed.
     */
    public String createDescription(Boolean formatRequeried) {

        // Throws NullPointerException when the title variable is absent; toString and
        // toStringPlainText catch this and fall back to the raw title.
        String[] descriptionSpiltString = getVariableValue("os_title_var").split(" - ");
        StringBuilder stringBuilder = new StringBuilder();
        if (formatRequeried) {
            stringBuilder.append(TextUtil.createRegularHtmlTextWithSpace(descriptionSpiltString[0]));
        } else {
            stringBuilder.append(descriptionSpiltString[0]);
        }

        if (descriptionSpiltString.length > 1) {
            // E.g. plain mode with title "A - B - C" appends "A", then "B" and "C", giving "ABC".
            for (int i = 1; i <= descriptionSpiltString.length - 1; i++) {
                if (formatRequeried) {
                    stringBuilder.append(TextUtil.createSmallHtmlTextWithSpace(descriptionSpiltString[i]));
                } else {
                    stringBuilder.append(descriptionSpiltString[i]);
                }
            }
        }

        String description = stringBuilder.toString();

        if (formatRequeried) {
            // In HTML mode the joined markup is converted through TextUtil.getHtmlData before the
            // name is added.
            description = TextUtil.getHtmlData(stringBuilder.toString()).toString();
        }

        // With a runtime attached, the workflow name is also appended; e.g. "ABC" under workflow
        // "WF" becomes "WF - ABC WF".
        if (workflowRuntime != null) {
            description +=  " " + retrieveWorkflowName();
        }

        description = workflowName + " - " + description;

        return description;
    }

    @JsonIgnore
    public double getLongitudeFromHashmap() {
        String stringToConvert = getVariableMap().get("os_location_var_longitude");
        return Double.parseDouble(stringToConvert);
    }

    /**
     * Returns the HTML description, or the raw title if building it throws; the exception is
     * reported to Crashlytics.
     */
    @Override
    public String toString() {
        String taskDescription = getVariableValue("os_title_var");
        try {
            taskDescription = createDescription(true);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
        return taskDescription;
    }

    /**
     * Same fallback as toString, but builds the description without HTML.
     */
    public String toStringPlainText() {
        String taskDescription = getVariableValue("os_title_var");
        try {
            taskDescription = createDescription(false);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
        return taskDescription;
    }

    public String retrieveWorkflowName() {
        return workflowName;
    }

    @JsonIgnore
    public WorkflowLoader.GlobalScript getGlobalScript() {
        // Requires setWorkflowRuntime to have been called; with a null runtime this throws
        // NullPointerException.
        return getWorkflowRuntime().getWorkflow().getGlobalScript();
    }

    /**
     * Non-numeric text in os_route_order_var makes Integer.parseInt throw NumberFormatException.
     */
    public int retrievePriority() {
        String priority = variableMap.get("os_route_order_var");
        return (priority != null && priority.length() > 0)
                ? Integer.parseInt(priority)
                : NO_PRIORITY;
    }

    /**
     * Due-date urgency computed by getSemaphore.
     */
    public enum Semaphore {
        RED, YELLOW, GREEN
    }

    /**
     * Removes spaces from os_sort_field_var and adds the waiting prefix; e.g. a waiting task with
     * "B 2" gives "00_B2", and a missing field gives just the prefix.
     */
    private String retrieveSortField() {
        String isWaitingPrefix = "00_";
        String isCompletePrefix = "99_";

        String prefix = isWaitingResponse() ? isWaitingPrefix : isCompletePrefix;
        String value = variableMap.get("os_sort_field_var");
        return value != null
                ? prefix + value.replaceAll(" ", "")
                : prefix;
    }

    public boolean hasPriority() {
        return retrievePriority() != NO_PRIORITY;
    }

    /**
     * Equality and hashCode use only taskNumber, so tasks with equal numbers collide in sets and
     * maps even when compareTo orders them apart.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Task task = (Task) obj;
        return taskNumber == task.taskNumber;
    }

    @Override
    public int hashCode() {
        return taskNumber;
    }

    public boolean isRequiredTask() {
        return isTask(REQUIRED_TASK);
    }

    public boolean isCriticalTask() {
        return isTask(CRITICAL_TASK);
    }

    /**
     * True only for the exact, case-sensitive value "true". A key mapped to null raises inside the
     * try and yields false.
     */
    private boolean isTask(String name) {
        boolean isFlagSet = false;
        try {
            if (variableMap.containsKey(name)) {
                isFlagSet = variableMap.get(name).equals(TRUE);
            }
        } catch (Exception ignored) {

        }
        return isFlagSet;
    }

    /**
     * Returns GREEN without a due_date, or when it fails to parse, and RED once now is past it. It
     * returns YELLOW when fewer whole hours remain than the deadline.
     */
    public Semaphore getSemaphore() {
        Semaphore semaphore = Semaphore.GREEN;

        if (existsDueDate()) {
            try {
                DateTimeFormatter formatter = DateTimeFormat.forPattern(PATTERN);
                DateTime now = new DateTime();
                DateTime dueDate = formatter.parseDateTime(getDueDate());

                Duration duration = new Duration(now, dueDate);

                if (now.isAfter(dueDate)) {
                    semaphore = Semaphore.RED;
                } else if (duration.getStandardHours() < getDeadline()) {
                    semaphore = Semaphore.YELLOW;
                }

            } catch (Exception exception) {
                semaphore = Semaphore.GREEN;
            }
        }
        return semaphore;
    }

    private boolean existsDueDate() {
        return variableMap.containsKey(DUE_DATE);
    }

    private String getDueDate() {
        return variableMap.get(DUE_DATE);
    }

    /**
     * Returns 0 when deadline is missing or not an integer, which turns off the YELLOW case in
     * getSemaphore.
     */
    private int getDeadline() {
        int deadline = 0;
        try {
            deadline = Integer.parseInt(variableMap.get(DEADLINE));
        } catch (Exception ignored) {

        }
        return deadline;
    }
}
