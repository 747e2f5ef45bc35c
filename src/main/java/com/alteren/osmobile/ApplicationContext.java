package com.alteren.osmobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.alteren.osmobile.util.NotificationUtil;

/**
 * Application class. Keeps the application context for code that has no Context of its own and
 * counts started activities to tell whether the app is in the background.
 */
public class ApplicationContext extends Application {

    private static Context context;
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        startedActivities = 0;
        registerActivityLifecycleCallbacks(new VisibilityCallbacks());
        // The main menu clears the new-task notification with an implicit broadcast, which only a
        // receiver registered at run time gets.
        IntentFilter filter = new IntentFilter(NotificationUtil.NOTIFICATION_CANCELED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new BroadcastReceiverClearNotification(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new BroadcastReceiverClearNotification(), filter);
        }
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * True when no activity of the app is started.
     */
    public static boolean isBackground() {
        return startedActivities == 0;
    }

    private static class VisibilityCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
