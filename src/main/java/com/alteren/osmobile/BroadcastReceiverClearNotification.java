package com.alteren.osmobile;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alteren.osmobile.util.NotificationUtil;

/**
 * Gets the new-task notification's delete intent and the main menu's "notification_cancelled"
 * signal: the counter starts again at 1 and the notification is removed.
 */
public class BroadcastReceiverClearNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtil.resetNotificationCounter();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NotificationUtil.ID_NOTIFICATION);
    }
}
