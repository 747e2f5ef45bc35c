package com.alteren.osmobile.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.ChooseTaskActivity;
import com.alteren.osmobile.communication.DataTransferManager;
import com.alteren.osmobile.controller.impl.Process;
import com.alteren.osmobile.controller.impl.ProcessListener;
import com.alteren.osmobile.kernel.steps.AutoCheckStep;
import com.alteren.osmobile.location.LocationInfrastructure;
import com.alteren.osmobile.location.LocationResultReceiver;
import com.alteren.osmobile.location.ProcessLocation;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.AutocheckStepService;
import com.alteren.osmobile.util.DistanceUtils;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.NotificationUtil;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;

import java.util.ArrayList;

/**
 * Background work of the app: the automatic synchronization, its periodic run every
 * Parameter.syncInterval minutes when Parameter.automaticSync is on, and the periodic location
 * capture when Parameter.useGPS is on (every gpsCaptureInterval minutes, or syncInterval when
 * that is not set), which also offers the tasks near the fix when Parameter.gpsOpenTask is on.
 */
public class ServiceManager {

    private static final long ONE_MINUTE = 60 * 1000L;

    private static ServiceManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long synchronizationInterval;
    private long locationInterval;

    private final Runnable periodicSynchronization = new Runnable() {
        @Override
        public void run() {
            runAutomaticSynchronizationService();
            handler.postDelayed(this, synchronizationInterval);
        }
    };

    private final Runnable periodicLocationCapture = new Runnable() {
        @Override
        public void run() {
            captureLocation();
            handler.postDelayed(this, locationInterval);
        }
    };

    private ServiceManager() {
    }

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Stops the periodic runs and starts again those the stored parameter asks for. The first run
     * comes one interval later.
     */
    public void restartServices() {
        stopPeriodicServices();
        Parameter parameter = RepositoryFactory.getInstance().createParameterRepository().retrieveParameter();
        synchronizationInterval = parameter.getSyncInterval() * ONE_MINUTE;
        if (parameter.isAutomaticSync()) {
            handler.postDelayed(periodicSynchronization, synchronizationInterval);
        }
        if (parameter.isUseGPS()) {
            long minutes = parameter.getGpsCaptureInterval() > 0 ? parameter.getGpsCaptureInterval()
                    : parameter.getSyncInterval();
            locationInterval = minutes * ONE_MINUTE;
            handler.postDelayed(periodicLocationCapture, locationInterval);
        }
    }

    /**
     * Runs DataTransferManager.synchronizeInvisible on its own thread. At its end
     * DataTransferManager broadcasts Constants.ACTION_BACKGROUND_SYNC_RECEIVE. Without a
     * connection nothing is started.
     */
    public void runAutomaticSynchronizationService() {
        final Context context = ApplicationContext.getAppContext();
        if (!DataTransferManager.getInstance().isConnectivityAvailable(context)) {
            return;
        }
        Process.createNewInstance().execute(new ProcessListener() {
            @Override
            public void updateStatusProgress(String description, int progress) {
                // background run: nothing shows the progress
            }

            @Override
            public void updateStatusProgress(String description) {
                // background run: nothing shows the progress
            }

            @Override
            public void endProcess() {
            }

            @Override
            public void run() {
                try {
                    DataTransferManager.getInstance().synchronizeInvisible(context);
                } catch (PrimeAndroidAppException e) {
                    FirebaseCrashlyticsUtils.saveException(e);
                }
            }
        });
    }

    /**
     * Asks the auto-check service, if running, to stop and close its step screen.
     */
    public void stopAutoCheckService() {
        Context context = ApplicationContext.getAppContext();
        if (AutocheckStepService.isAutoCheckServiceActive(context)) {
            Intent intent = new Intent(context, AutocheckStepService.class);
            intent.setAction(AutoCheckStep.STOPFOREGROUND_ACTION);
            context.startService(intent);
        }
    }

    /**
     * Stops the periodic runs and the auto-check service; with restart the periodic runs start
     * again from the stored parameter.
     */
    public void stopAllServices(boolean restart) {
        stopPeriodicServices();
        stopAutoCheckService();
        if (restart) {
            restartServices();
        }
    }

    private void stopPeriodicServices() {
        handler.removeCallbacks(periodicSynchronization);
        handler.removeCallbacks(periodicLocationCapture);
    }

    /**
     * With Parameter.gpsOpenTask on and no auto-check running, the unfinished tasks still eligible
     * for it within gpsOpenTaskRange of the fix are offered: by notification while the app is in
     * the background, else on the choose-task screen.
     */
    private void offerTasksNearYou(Location location) {
        Context context = ApplicationContext.getAppContext();
        Parameter parameter = RepositoryFactory.getInstance().createParameterRepository().retrieveParameter();
        if (!parameter.isGpsOpenTask() || AutocheckStepService.isAutoCheckServiceActive(context)) {
            return;
        }
        ArrayList<Integer> tasksIds = new ArrayList<>();
        for (Task task : RepositoryFactory.getInstance().createTaskRepository().retrieveAllNotFinishedWithLocations(true)) {
            if (DistanceUtils.getDistanceInMeters(location, Double.parseDouble(task.getLatitude()),
                    Double.parseDouble(task.getLongitude())) <= parameter.getGpsOpenTaskRange()) {
                tasksIds.add(task.getTaskNumber());
            }
        }
        if (tasksIds.isEmpty()) {
            return;
        }
        if (ApplicationContext.isBackground()) {
            NotificationUtil.showNotificationTasksNearYou(context, tasksIds);
        } else {
            ChooseTaskActivity.showMyself(context, tasksIds);
        }
    }

    /**
     * One fix, stored as a Coordinate by ProcessLocation (a missing fix is stored as TIME_OUT).
     */
    private void captureLocation() {
        try {
            LocationResultReceiver receiver = new LocationResultReceiver(handler);
            receiver.setReceiver(new LocationResultReceiver.Receiver() {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    Location location = resultData.getParcelable(LocationInfrastructure.LOCATION_KEY);
                    ProcessLocation.createProcessLocation().processLocation(location);
                    if (location != null) {
                        offerTasksNearYou(location);
                    }
                }
            });
            LocationInfrastructure.createLocationInfrastructure(receiver);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
    }
}
