/*
 * A compound view that shows a date page and a time page in one ViewSwitcher and keeps the chosen
 * moment in a Calendar, updated from both pickers' change callbacks. The host must call
 * configureSwitchButtons with the view holding the switch buttons before initConfiguration or any
 * goTo call, because those use the buttons. initConfiguration reads the orientation into
 * isPortrait, which goToDatePicker and goToTimePicker then consult, and it always lands on the
 * date page. Moving to the time page sets canSave to true and returning to the date page sets it
 * to false, so a caller can allow saving only once the time page has been reached.
 */
package com.alteren.osmobile.ui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.alteren.osmobile.R;

import java.util.Calendar;

public class DateTimePickerPrime extends RelativeLayout implements
		View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	private LinearLayout datePickerView;
	private LinearLayout timePickerView;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Holds the selected date and time, which get and getDateTimeMillis read.
	 */
	private Calendar mCalendar;
	/**
	 * This cached orientation is refreshed only by initConfiguration, so goTo calls made before it
	 * assume portrait.
	 */
	private boolean isPortrait = true;
	private ViewSwitcher viewSwitcher;
	private ButtonFlat switchToDate;
	private ButtonFlat switchToTime;
	private LinearLayout viewControlsButtons;
	/**
	 * Set to true when moving to the time page and to false when going back to the date page;
	 * setCanSave can also change it.
	 */
	private boolean canSave;

	public DateTimePickerPrime(Context context) {
		this(context, null);
	}

	public DateTimePickerPrime(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DateTimePickerPrime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The container layout is inflated into this view and supplies the ViewSwitcher found
		// below.
		inflater.inflate(R.layout.datetimepickernew, this, true);

		// Set up the date picker layout for the running API level
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) { 
		  // Above API Lollipop a different date picker layout is used, and both must hold a
		  // DatePicker with id datePicker. It is inflated without a parent so it can be added to
		  // the switcher later.
		  datePickerView = (LinearLayout) inflater.inflate(R.layout.date_picker_marshmallow,null);	
		} else {
		  datePickerView = (LinearLayout) inflater.inflate(R.layout.datepicker,null);
                }

		timePickerView = (LinearLayout) inflater.inflate(R.layout.timepicker,
				null);

		mCalendar = Calendar.getInstance();

		viewSwitcher = (ViewSwitcher) findViewById(R.id.dateTimePickerVS);
		datePicker = (DatePicker) datePickerView
				.findViewById(R.id.datePicker);
		// The picker starts at the current date and registers this view for onDateChanged.
		datePicker.init(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), this);

		timePicker = (TimePicker) timePickerView
				.findViewById(R.id.timePicker);
		// The hour is read before switching to 24-hour mode and then written back, so the
		// displayed hour stays the current one.
		final int hour = timePicker.getCurrentHour();
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setOnTimeChangedListener(this);

		// Index 0 is the date page and index 1 is the time page; showNext and showPrevious rely on
		// this order.
		viewSwitcher.addView(datePickerView, 0);
		viewSwitcher.addView(timePickerView, 1);

	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Runs before the superclass handles the change. It refreshes isPortrait and the button
		// visibility, then resets to the date page.
		initConfiguration();
		super.onConfigurationChanged(newConfig);
	}

	public void initConfiguration() {
		if (checkIsPortraitDeviceOrientation()) {
			// Portrait shows the switch button row. Landscape hides it but keeps its space, since
			// it uses INVISIBLE rather than GONE.
			configureSwitchBasedInOrientationPortraitDevice();
		} else {
			configureSwitchBasedInOrientationLandScapeDevice();
		}

		goToDatePicker();
	}

	private void configureSwitchBasedInOrientationPortraitDevice() {
		viewControlsButtons.setVisibility(View.VISIBLE);
	}

	private void configureSwitchBasedInOrientationLandScapeDevice() {
		viewControlsButtons.setVisibility(View.INVISIBLE);
	}

	public ButtonFlat getSwitchToTime() {
		return switchToTime;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Keeps the hour and minute already in the calendar. This set overload does not touch
		// seconds and milliseconds, so they stay as they were when the Calendar was created.
		mCalendar.set(year, monthOfYear, dayOfMonth,
				mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE));
	}

	@Override
	public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
		// Keeps the date and replaces only the hour and minute.
		mCalendar.set(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);

	}

	/**
	 * Must run before initConfiguration or any goTo call. It starts with the date switch disabled
	 * and tinted, matching the date page that is shown first.
	 */
	public void configureSwitchButtons(View root) {
		viewControlsButtons = (LinearLayout) root.findViewById(R.id.viewControlsButtons);
		switchToTime = (ButtonFlat) root.findViewById(R.id.switchToTime);
		switchToTime.setOnClickListener(this);

		switchToDate = (ButtonFlat) root.findViewById(R.id.switchToDate);
		switchToDate.setOnClickListener(this);

		switchToDate.setEnabled(false);
		switchToDate.getTextView().setTextColor(ContextCompat.getColor(getContext(), R.color.black_transparent));
	}

	@Override
	public void onClick(View v) {
		// Only the two switch button ids act; any other id is ignored.
		switch (v.getId()) {
		case R.id.switchToTime:
			goToTimePicker();
			break;
		case R.id.switchToDate:
			goToDatePicker();
			break;
		default:
			break;
		}

	}

	private boolean checkIsPortraitDeviceOrientation() {
		// Stores the result in isPortrait as a side effect, which the goTo methods read later.
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		return isPortrait;
	}

	public void goToTimePicker() {
		if (isPortrait()) {
			configureSwitchTimePickerPortrait();
		} else {
			configureSwitchTimePickerLandScape();
		}

	}

	public void goToDatePicker() {
		if (isPortrait()) {
			configureSwitchDatePickerPortrait();
		} else {
			configureSwitchDatePickerLandScape();
		}

	}

	private void configureSwitchTimePickerLandScape() {
		this.setCanSave(true);
		switchToDate.setEnabled(true);
		// In landscape the time button stays enabled and its label turns to OK. Pressing it again
		// on the time page runs this path again without paging.
		switchToTime.getTextView().setText(R.string.ok);
		setTextColorSwitchTimePickerLandScape();
		// showNext goes from index 0 to 1, so it is only called from the date page.
		if (viewSwitcher.getDisplayedChild() == 0) {
			viewSwitcher.showNext();
		}
	}

	private void configureSwitchTimePickerPortrait() {
		// showNext below is unconditional, so a second move from the time page is blocked only by
		// disabling the time button here.
		disableSwitchTime();
		this.setCanSave(true);
		setTextColorSwitchTimePickerPortrait();
		viewSwitcher.showNext();
	}

	private void setTextColorSwitchTimePickerLandScape() {
		setTextColor(R.color.app_bar_color, switchToTime);
		setTextColor(R.color.stepTitleColor, switchToDate);
	}

	private void setTextColorSwitchTimePickerPortrait() {
		setTextColor(R.color.item_selected, switchToTime);
		setTextColor(R.color.stepTitleColor, switchToDate);
	}

	private void configureSwitchDatePickerLandScape() {
		this.setCanSave(false);
		disableSwitchDate();
		// Restores the time label that landscape replaced with OK.
		switchToTime.getTextView().setText(R.string.time);

		switchDateTextColor();
		comeBackDatePickerIfNecessary();
	}

	private void configureSwitchDatePickerPortrait() {
		disableSwitchDate();
		this.setCanSave(false);
		switchToTime.getTextView().setText(R.string.time);

		switchDateTextColor();
		comeBackDatePickerIfNecessary();
	}

	private void comeBackDatePickerIfNecessary() {
		// This compares against the date view itself rather than an index and steps back only when
		// the time page is showing.
		boolean showPrevious = !viewSwitcher.getCurrentView().equals(
				datePickerView);
		if (showPrevious) {
			backToDate();
		}
	}

	private void backToDate() {
		viewSwitcher.showPrevious();
	}

	private void disableSwitchTime() {
		switchToDate.setEnabled(true);
		switchToTime.setEnabled(false);
	}

	private void disableSwitchDate() {
		switchToDate.setEnabled(false);
		switchToTime.setEnabled(true);
	}

	private void switchDateTextColor() {
		setTextColor(R.color.stepTitleColor, switchToTime);
		setTextColor(R.color.item_selected, switchToDate);
	}

	private void setTextColor(int colorId, ButtonFlat viewToColor) {
		// Does nothing when the button is not set yet, such as before configureSwitchButtons.
		if (viewToColor != null)
			viewToColor.getTextView().setTextColor(ContextCompat.getColor(getContext(), colorId));
	}

	private boolean isPortrait() {
		return isPortrait;
	}

	public int get(final int field) {
		return mCalendar.get(field);
	}

	/**
	 * Moves both pickers to the current date and time. mCalendar is not set here; it changes only
	 * through onDateChanged and onTimeChanged.
	 */
	public void reset() {
		final Calendar calendar = Calendar.getInstance();
		updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		updateTime(calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
	}

	/**
	 * The fields were set in the default time zone of Calendar.getInstance; the result is epoch
	 * milliseconds.
	 */
	public long getDateTimeMillis() {
		return mCalendar.getTimeInMillis();
	}

	public void setIs24HourView(final boolean is24HourView) {
		timePicker.setIs24HourView(is24HourView);
	}

	public boolean is24HourView() {
		return timePicker.is24HourView();
	}

	private void updateDate(final int year, final int monthOfYear,
			final int dayOfMonth) {
		datePicker.updateDate(year, monthOfYear, dayOfMonth);
	}

	private void updateTime(final int currentHour, final int currentMinute) {
		// TimePicker.setCurrentHour and setCurrentMinute are available on every supported API level.
		timePicker.setCurrentHour(currentHour);
		timePicker.setCurrentMinute(currentMinute);
	}

	public TimePicker getTimePicker() {
		return timePicker;
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}

	/**
	 * Same effect as setIs24HourView.
	 */
	public void setIs24hrView(boolean is24hr) {
		timePicker.setIs24HourView(is24hr);
	}

	public void setCanSave(boolean canSave) {
		this.canSave = canSave;
	}

	public boolean isCanSave() {
		return canSave;
	}
}
