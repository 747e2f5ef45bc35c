/*
 * Builds and posts the app's notifications on one channel. The new-OS and released-task messages
 * both go through prepareNotification, open LoginActivity and share ID_NOTIFICATION, so each
 * replaces the one before it. The nearby-tasks notification opens ChooseTaskActivity with the task
 * ids and has its own id, so it can be cancelled alone. showNotification builds every
 * notification, attaches a delete intent for BroadcastReceiverClearNotification and may play an
 * extra sound. createNotificationChannel must run before posting on Android 8 and later, because
 * the builder names CHANNEL_ID.
 */
package com.alteren.osmobile.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.BroadcastReceiverClearNotification;
import com.alteren.osmobile.ChooseTaskActivity;
import com.alteren.osmobile.LoginActivity;
import com.alteren.osmobile.R;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.util.ArrayList;

public class NotificationUtil {
    public static final int ID_NOTIFICATION = 1;
    public static final int ID_NOTIFICATION_MESSAGE_BOARD = 2;
    public static final int ID_NOTIFICATION_TASKS_NEAR_YOU = 3;
    /**
     * Static counter that lasts for the process lifetime; it is incremented only by new-OS
     * messages and set back to 0 by resetNotificationCounter.
     */
    public static int notificationCounter = 0;
    public static final String CHANNEL_ID = "AlteRen_PrimeBuilder";
    public static final String NOTIFICATION_CANCELED_ACTION = "notification_cancelled";

    public static void showNotificationNewOs(Context context) {
        prepareNotificationNewOs(context, R.string.notification_message_new_os);
    }

    public static void showNotificationTaskIsReleased(Context context) {
        prepareNotificationWhenTaskIsReleased(context, R.string.notification_message_task_released);
    }

    public static void prepareNotificationNewOs(Context context, int resMessage) {
        prepareNotification(context, getString(context, resMessage, true));
    }

    public static void prepareNotificationWhenTaskIsReleased(Context context, int resMessage) {
        prepareNotification(context, getString(context, resMessage, false));
    }

    private static String getString(Context context, int resMessage, boolean isNewOS) {
        String parameterOsListName = ParameterNameFacade.getParameterName(context);

        if (isNewOS) {
            // The pre-increment makes the first message after a reset format with 1 and the next
            // with 2; the list name fills the second placeholder.
            return context.getString(resMessage, ++notificationCounter, parameterOsListName);
        }

        // Released-task messages take only the list name and leave the counter unchanged.
        return context.getString(resMessage, parameterOsListName);
    }

    private static void prepareNotification(Context context, String message) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        showNotificationNew(context, context.getString(R.string.app_name),
                message, intent, ID_NOTIFICATION);
    }

    public static void cancelAllNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static void cancelNotificationTasksNearYou(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ID_NOTIFICATION_TASKS_NEAR_YOU);
    }

    private static void showNotificationNew(Context context, String title, String message,
                                            Intent intent, int idNotification) {
        showNotification(context, title, message, intent, idNotification, R.drawable.icon_pb);
    }

    public static void showNotificationTasksNearYou(Context context, ArrayList<Integer> tasksIds) {
        Intent intent = new Intent(context, ChooseTaskActivity.class);
        // The ArrayList goes in as a Serializable extra under the key tasks_ids.
        intent.putExtra("tasks_ids", tasksIds);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        showNotification(context, context.getString(R.string.app_name),
                context.getString(R.string.there_is_tasks_near_you), intent, ID_NOTIFICATION_TASKS_NEAR_YOU, R.drawable.icon_pb);
    }

    private static void showNotification(Context context, String title, String message,
                                         Intent intent, int idNotification, int icon) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
                .setColor(ContextCompat.getColor(context, R.color.app_bar_color))
                .setSmallIcon(icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setShowWhen(true)
                .setVibrate(new long[0])
                .setTicker(context.getString(R.string.app_name));

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(notificationSound);

        // Every content intent uses request code 0. Two notifications that open the same activity
        // therefore share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the
        // latest ones, such as the newest tasks_ids list.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Besides the builder's default sound, a sound type of 2 plays a further sound through
        // PlaySoundFacade, and only while the app is in the background.
        if (RepositoryFactory.getInstance().createParameterRepository().retrieveParameter().getSoundType() == 2) {
            if(ApplicationContext.isBackground()) {
                PlaySoundFacade.getInstance().playSoundOnNewOS(context);
            }
        }

        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(getDeleteIntent(context));
        // Auto-cancel removes the notification when it is tapped; the delete intent fires only
        // when the user dismisses it.
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling notify with an id that is already showing replaces that notification rather than
        // adding another.
        manager.notify(idNotification, notification);
    }

    public static void createNotificationChannel() {
        Context context = ApplicationContext.getAppContext();

        // Channels exist only from Android 8 (O); older versions use the builder's priority
        // instead. Creating a channel that already exists leaves its importance unchanged, so
        // repeated calls keep the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.app_name);
            String description = context.getString(R.string.welcome_to_prime_builder);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    protected static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, BroadcastReceiverClearNotification.class);
        intent.setAction(NOTIFICATION_CANCELED_ACTION);
        // FLAG_CANCEL_CURRENT discards an earlier delete PendingIntent with the same request code
        // and action before it creates the new one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void resetNotificationCounter() {
        notificationCounter = 0;
    }
}
