/*
 * Wraps DateTimePickerPrime in an AlertDialog and turns its chosen Calendar fields into the
 * strings DateTimeListener expects. The constructor configures the picker and wires the two
 * buttons; onClickOk either advances to the time page or formats and delivers the result, then
 * closes the dialog.
 */
package com.alteren.osmobile.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.alteren.osmobile.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog around DateTimePickerPrime: the date page first, then the time page. OK on the date page
 * moves to the time page; on the time page it hands the chosen moment to the listener. Cancel,
 * Back or a touch outside calls onCancelDialog.
 */
public class DateTimePickerDialog {

    public interface DateTimeListener {

        /**
         * Month and day are two digits, month counted from 1. hour follows the dialog's 12/24-hour
         * view, and hourAndMinute reads "14:05" or "02:05 PM".
         */
        void onDateTimeSelected(String year, String month, String day, int hour, String minute,
                                int amPm, String hourAndMinute);

        void onCancelDialog();
    }

    private final AlertDialog dialog;
    private final DateTimePickerPrime picker;
    private final boolean is24HourView;
    private final DateTimeListener listener;

    public DateTimePickerDialog(Context context, boolean is24HourView, final DateTimeListener listener) {
        this.is24HourView = is24HourView;
        this.listener = listener;

        View root = LayoutInflater.from(context).inflate(R.layout.date_time_picker_dialog, null);
        picker = root.findViewById(R.id.date_time_picker);
        picker.setIs24HourView(is24HourView);
        picker.configureSwitchButtons(root);
        picker.initConfiguration();

        dialog = new AlertDialog.Builder(context)
                .setView(root)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onCancelDialog();
                    }
                })
                .create();

        root.findViewById(R.id.button_cancel_date_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel rather than dismiss, so the OnCancelListener fires and the listener gets
                // onCancelDialog just as with Back or an outside touch.
                dialog.cancel();
            }
        });
        root.findViewById(R.id.button_ok_date_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOk();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    private void onClickOk() {
        // Until the picker reports that it can save, OK only advances to the time page and the
        // listener is not called.
        if (!picker.isCanSave()) {
            picker.goToTimePicker();
            return;
        }
        String minute = twoDigits(picker.get(Calendar.MINUTE));
        int hour;
        String hourAndMinute;
        if (is24HourView) {
            hour = picker.get(Calendar.HOUR_OF_DAY);
            hourAndMinute = twoDigits(hour) + ":" + minute;
        } else {
            // Calendar.HOUR is 0 at noon and midnight, so 0 becomes 12: 00:30 gives hour 12 and
            // "12:30 AM".
            hour = picker.get(Calendar.HOUR) == 0 ? 12 : picker.get(Calendar.HOUR);
            hourAndMinute = twoDigits(hour) + ":" + minute
                    + (picker.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM");
        }
        // Calendar.MONTH counts from 0, hence the +1: March is 2 and becomes "03". amPm is the raw
        // Calendar.AM_PM value, 0 for AM and 1 for PM, passed in both 12-hour and 24-hour views.
        listener.onDateTimeSelected(String.valueOf(picker.get(Calendar.YEAR)),
                twoDigits(picker.get(Calendar.MONTH) + 1), twoDigits(picker.get(Calendar.DAY_OF_MONTH)),
                hour, minute, picker.get(Calendar.AM_PM), hourAndMinute);
        // dismiss rather than cancel, so onCancelDialog is not called after a selection.
        dialog.dismiss();
    }

    private static String twoDigits(int value) {
        // Locale.US keeps ASCII digits whatever the device locale: 5 becomes "05".
        return String.format(Locale.US, "%02d", value);
    }
}
