/*
 * Holds the application settings record that is read from JSON, with each field bound to a
 * differently named key through Jackson's @JsonProperty, and persisted as an entity whose
 * auto-increment id is the primary key. Most accessors pass values straight through, but a few
 * getters apply fallbacks: the photo encoding falls back to a default string when null, the sync
 * interval has a floor, and the open-task GPS range is reset to a default when out of bounds.
 * equals and hashCode compare the raw stored fields, so two records that read the same through the
 * getters can still differ.
 */
package com.alteren.osmobile.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;

public class Parameter implements EntitiePersistable {
    private static final int NOT_RUN = 0;
    /**
     * Floor for getSyncInterval and also the initial value of syncInterval.
     */
    private static final int MIN_TIME_SYNC = 5;
    /**
     * Used both as the initial photoEncoding and as the getter's fallback when the field has been
     * set to null.
     */
    private static final String DEFAULT_ENCODING = "800:600";
    /**
     * Inclusive bounds checked by getGpsOpenTaskRange; any stored range outside 50 to 1000 is
     * replaced by GPS_OPEN_TASK_DEFAULT.
     */
    private static final float GPS_OPEN_TASK_MINIMUM = 50F;
    private static final float GPS_OPEN_TASK_MAXIMUM = 1000F;
    /**
     * Value stored when the range is out of bounds, including the field's initial 0.
     */
    private static final float GPS_OPEN_TASK_DEFAULT = 300F;

    public static final int CONTINUOUS = 2;

    /**
     * Starts null; it is marked as an auto-increment primary key, so the persistence layer is
     * expected to assign it.
     */
    @PrimaryKey(autoIncrement = true)
    private Long id;

    @JsonProperty("ApplicationTitle")
    private String applicationTitle;
    /**
     * Bound to the JSON key ServiceRequestListText, so the Java name and the wire name differ.
     */
    @JsonProperty("ServiceRequestListText")
    private String taskListName;
    @JsonProperty("GpsCaptureInterval")
    private int gpsCaptureInterval;
    @JsonProperty("PhotoEncoding")
    private String photoEncoding = DEFAULT_ENCODING;
    @JsonProperty("AutoSync")
    private boolean automaticSync;
    @JsonProperty("ActivateSyncAfterServiceRequestIsCompleted")
    private boolean executeSyncAfterTask;
    /**
     * Initialized to the floor; the raw value is kept as received, and only getSyncInterval clamps
     * it.
     */
    @JsonProperty("SyncTime")
    private long syncInterval = MIN_TIME_SYNC;
    @JsonProperty("useGPS")
    private boolean useGPS;
    @JsonProperty("SynchronizeOnlyServiceRequestIsCompleted")
    private boolean sendCompletedTaskTransitions;
    @JsonProperty("SoundQuality")
    private int soundType;
    @JsonProperty("Version")
    private int version;
    @JsonProperty("MaxTransitionsToSend")
    private int maxTransitionsToSend;
    @JsonProperty("GpsOpenTask")
    private boolean gpsOpenTask;

    @JsonProperty("ShowOfflineTaskDetail")
    private boolean showOfflineTaskDetail;

    @JsonProperty("StorageConfiguration")
    private String storageConfiguration;

    @JsonProperty("StorageType")
    private int storageType;

    @JsonProperty("StorageSettingsId")
    private int storageSettingsId;

    /**
     * Defaults to true, unlike the other flags, so a payload that omits RequiredFinishAutoCheck
     * leaves it enabled.
     */
    @JsonProperty("RequiredFinishAutoCheck")
    private boolean requiredFinishAutoCheck = true;

    /**
     * Starts at 0, which is below the minimum, so the first getGpsOpenTaskRange call replaces it
     * with the default.
     */
    @JsonProperty("GpsOpenTaskRange")
    private float gpsOpenTaskRange;


    public int getStorageSettingsId() {
        return storageSettingsId;
    }

    public void setStorageSettingsId(int storageSettingsId) {
        this.storageSettingsId = storageSettingsId;
    }

    public String getStorageConfiguration() {
        return storageConfiguration;
    }

    public void setStorageConfiguration(String storageConfiguration) {
        this.storageConfiguration = storageConfiguration;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    /**
     * Any non-zero storage type, negative ones included, counts as storage being in use; only 0
     * means none.
     */
    public boolean isUseStorage() {
        return storageType != 0;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTaskListName() {
        return taskListName;
    }

    public void setTaskListName(String taskListName) {
        this.taskListName = taskListName;
    }

    public String getApplicationTitle() {
        return applicationTitle;
    }

    public void setApplicationTitle(String applicationTitle) {
        this.applicationTitle = applicationTitle;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getPhotoEncoding() {
        // Null falls back to DEFAULT_ENCODING without writing it back, so toString and equals
        // still see null.
        return photoEncoding == null ? DEFAULT_ENCODING : photoEncoding;
    }

    public void setPhotoEncoding(String photoEncoding) {
        this.photoEncoding = photoEncoding;
    }

    public int getGpsCaptureInterval() {
        return gpsCaptureInterval;
    }

    public void setGpsCaptureInterval(int gpsCaptureInterval) {
        this.gpsCaptureInterval = gpsCaptureInterval;
    }


    public long getSyncInterval() {
        // Values at or below the floor read as the floor: 0 or 3 yields 5, 5 yields 5, 12 yields
        // 12. The field itself is left unchanged.
        if (syncInterval <= MIN_TIME_SYNC) {
            return MIN_TIME_SYNC;
        } else {
            return syncInterval;
        }
    }

    public void setSyncInterval(long syncInterval) {
        this.syncInterval = syncInterval;
    }

    public boolean isAutomaticSync() {
        return automaticSync;
    }

    public void setAutomaticSync(boolean automaticSync) {
        this.automaticSync = automaticSync;
    }

    public boolean isExecuteSyncAfterTask() {
        return executeSyncAfterTask;
    }

    public void setExecuteSyncAfterTask(boolean executeSyncAfterTask) {
        this.executeSyncAfterTask = executeSyncAfterTask;
    }

    public boolean isUseGPS() {
        return !(syncInterval == NOT_RUN) && useGPS;
    }

    public void setUseGPS(boolean useGPS) {
        this.useGPS = useGPS;
    }

    public boolean isSendCompletedTaskTransitions() {
        return sendCompletedTaskTransitions;
    }

    public void setSendCompletedTaskTransitions(boolean sendCompletedTaskTransitions) {
        this.sendCompletedTaskTransitions = sendCompletedTaskTransitions;
    }


    public int getSoundType() {
        return soundType;
    }

    public void setSoundType(int soundType) {
        this.soundType = soundType;
    }

    public int getMaxTransitionsToSend() {
        return maxTransitionsToSend;
    }

    public void setMaxTransitionsToSend(int maxTransitionsToSend) {
        this.maxTransitionsToSend = maxTransitionsToSend;
    }

    public boolean isGpsOpenTask() {
        return gpsOpenTask;
    }

    public void setGpsOpenTask(boolean gpsOpenTask) {
        this.gpsOpenTask = gpsOpenTask;
    }

    public boolean isShowOfflineTaskDetail() {
        return showOfflineTaskDetail;
    }

    public void setShowOfflineTaskDetail(boolean showOfflineTaskDetail) {
        this.showOfflineTaskDetail = showOfflineTaskDetail;
    }

    public boolean isRequiredFinishAutoCheck() {
        return requiredFinishAutoCheck;
    }

    public void setRequiredFinishAutoCheck(boolean requiredFinishAutoCheck) {
        this.requiredFinishAutoCheck = requiredFinishAutoCheck;
    }

    public float getGpsOpenTaskRange() {
        // Reading has a side effect: an out-of-range value is overwritten in the field. For
        // example 20 or 1500 becomes 300 and stays 300 afterwards, while 50 and 1000 pass
        // unchanged because the bounds are inclusive.
        if (gpsOpenTaskRange < GPS_OPEN_TASK_MINIMUM || gpsOpenTaskRange > GPS_OPEN_TASK_MAXIMUM) {
            this.gpsOpenTaskRange = GPS_OPEN_TASK_DEFAULT;
        }

        return this.gpsOpenTaskRange;
    }

    public void setGpsOpenTaskRange(float gpsOpenTaskRange) {
        this.gpsOpenTaskRange = gpsOpenTaskRange;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so a null photoEncoding or an out-of-range gpsOpenTaskRange
        // appears as stored rather than as the getters would return it.
        return "Parameter{" +
                "id=" + id +
                ", taskListName='" + taskListName + '\'' +
                ", applicationTitle='" + applicationTitle + '\'' +
                ", version='" + version + '\'' +
                ", photoEncoding='" + photoEncoding + '\'' +
                ", gpsCaptureInterval=" + gpsCaptureInterval +
                ", syncInterval=" + syncInterval +
                ", automaticSync=" + automaticSync +
                ", executeSyncAfterTask=" + executeSyncAfterTask +
                ", useGPS=" + useGPS +
                ", sendCompletedTaskTransitions=" + sendCompletedTaskTransitions +
                ", soundType=" + soundType +
                ", maxTransitionsToSend=" + maxTransitionsToSend +
                ", gpsOpenTask=" + gpsOpenTask +
                ", showOfflineTaskDetail=" + showOfflineTaskDetail +
                ", storageConfiguration='" + storageConfiguration + '\'' +
                ", storageType=" + storageType +
                ", storageSettingsId=" + storageSettingsId +
                ", requiredFinishAutoCheck=" + requiredFinishAutoCheck +
                ", gpsOpenTaskRange=" + gpsOpenTaskRange +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Parameter.
        if (o == null || getClass() != o.getClass()) return false;
        Parameter parameter = (Parameter) o;
        // Compares every setting field except id, applicationTitle and taskListName. Because raw
        // fields are used, syncInterval 0 and 3 are unequal even though both read as 5 through the
        // getter.
        return gpsCaptureInterval == parameter.gpsCaptureInterval &&
                syncInterval == parameter.syncInterval &&
                automaticSync == parameter.automaticSync &&
                executeSyncAfterTask == parameter.executeSyncAfterTask &&
                useGPS == parameter.useGPS &&
                sendCompletedTaskTransitions == parameter.sendCompletedTaskTransitions &&
                soundType == parameter.soundType &&
                maxTransitionsToSend == parameter.maxTransitionsToSend &&
                gpsOpenTask == parameter.gpsOpenTask &&
                showOfflineTaskDetail == parameter.showOfflineTaskDetail &&
                version == parameter.version &&
                (photoEncoding == null ? parameter.photoEncoding == null : photoEncoding.equals(parameter.photoEncoding)) &&
                storageSettingsId == parameter.storageSettingsId &&
                (storageConfiguration == null ? parameter.storageConfiguration == null : storageConfiguration.equals(parameter.storageConfiguration)) &&
                storageType == parameter.storageType &&
                requiredFinishAutoCheck == parameter.requiredFinishAutoCheck &&
                gpsOpenTaskRange == parameter.gpsOpenTaskRange;
    }

    @Override
    public int hashCode() {
        // Mixes a subset of the fields that equals compares, so equal records always hash alike;
        // the long is folded to 32 bits by XOR of its halves, and booleans use 1231 and 1237 as
        // Boolean.hashCode does.
        int result = 31 + (int) (syncInterval ^ (syncInterval >>> 32));
        result = 31 * result + storageType;
        result = 31 * result + version;
        result = 31 * result + (photoEncoding == null ? 0 : photoEncoding.hashCode());
        result = 31 * result + gpsCaptureInterval;
        result = 31 * result + soundType;
        result = 31 * result + (automaticSync ? 1231 : 1237);
        result = 31 * result + (executeSyncAfterTask ? 1231 : 1237);
        result = 31 * result + maxTransitionsToSend;
        result = 31 * result + (useGPS ? 1231 : 1237);
        result = 31 * result + (sendCompletedTaskTransitions ? 1231 : 1237);
        result = 31 * result + (gpsOpenTask ? 1231 : 1237);
        return result;
    }
}
