/*
 * Keeps the home-screen widgets in step with the counts held by DataToBeSentController. The system
 * calls onUpdate, and app code calls updateMyself after the counts change; both paths end in
 * update, which reads the three counts when it runs and pushes one view to every given widget.
 */
package com.alteren.osmobile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.alteren.osmobile.controller.DataToBeSentController;

/**
 * Home-screen widget with the counts of transitions, photos and locations still to be sent.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Refreshes every widget of the app after the counts changed.
     */
    public static void updateMyself(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // With no widget placed, the controller is not read and no view is built.
        if (appWidgetIds.length > 0) {
            update(context, appWidgetManager, appWidgetIds);
        }
    }

    private static void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DataToBeSentController controller = DataToBeSentController.getInstance();
        // One RemoteViews is filled and then applied to all widget ids, so every widget shows the
        // same three numbers, each written as decimal text.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setTextViewText(R.id.text_view_number_transitions, String.valueOf(controller.getNumTransition()));
        views.setTextViewText(R.id.text_view_number_photos, String.valueOf(controller.getNumPhoto()));
        views.setTextViewText(R.id.text_view_number_locations, String.valueOf(controller.getNumLocation()));

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
