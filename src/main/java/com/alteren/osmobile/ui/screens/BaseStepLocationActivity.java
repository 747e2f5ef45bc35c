/*
 * Base for step screens that react to location changes. onCreate registers a non-exported receiver
 * for the app's processed-message broadcast; the receiver either finishes the screen or passes the
 * changed location to the subclass's onLocationChanged. Location capture runs in
 * AutocheckStepService, which is started and stopped with foreground actions and is stopped before
 * going back or to the main menu. Pausing unregisters the receiver and finishes the screen, so
 * each instance lives only while it is in the foreground.
 */
package com.alteren.osmobile.ui.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.alteren.osmobile.kernel.BasicStep;
import com.alteren.osmobile.kernel.steps.AutoCheckStep;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class BaseStepLocationActivity<T extends BasicStep> extends BaseStepActivity<T> {

	private BroadcastReceiver locationBroadcastReceiver;
	private LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isGPSEnable relies on this, so it can only be called after onCreate.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		setUpLocationBroadcastReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (locationBroadcastReceiver != null) {
			unregisterReceiver(locationBroadcastReceiver);
		}
		// The screen finishes on every pause, which pairs this single unregistration with the
		// single registration in onCreate.
		finish();
	}

	protected void setUpLocationBroadcastReceiver() {
		locationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A finishActivity extra closes the screen; any other broadcast is expected to
				// carry the changed location under locationParam.
				if (intent.getBooleanExtra("finishActivity", false)) {
					finish();
				} else {
					final AutoCheckStep.ChangedLocation changedLocation =
							intent.getParcelableExtra("locationParam");
					BaseStepLocationActivity.this.onLocationChanged(changedLocation);
				}
			}
		};
		final IntentFilter filter = new IntentFilter("com.alteren.osmobile.intent.action.MESSAGE_PROCESSED");
		filter.addCategory("android.intent.category.DEFAULT");
		// Not exported, so only broadcasts from this app reach the receiver.
		registerReceiver(locationBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	protected abstract void onLocationChanged(AutoCheckStep.ChangedLocation changedLocation);

	@Override
	public void showMainMenu() {
		stopLocationUpdates();
		super.showMainMenu();
	}

	protected void startLocationUpdates() {

		final Intent intent = new Intent(BaseStepLocationActivity.this, AutocheckStepService.class);
		intent.setAction("com.alteren.osmobile.foregroundservice.action.startforeground");
		startService(intent);
	}

	protected void stopLocationUpdates() {

		// The stop action is sent only while the service reports itself active.
		if (AutocheckStepService.isAutoCheckServiceActive(this)) {
			final Intent intent = new Intent(BaseStepLocationActivity.this, AutocheckStepService.class);
			intent.setAction("com.alteren.osmobile.foregroundservice.action.stopforeground");
			startService(intent);
		}

	}

	public void startCaptureLocationIfGpsEnable() {

		// When GPS is off nothing starts, and the caller gets no signal of it.
		if (isGPSEnable()) {
			startLocationUpdates();
		}

	}

	public static double round(double value, int places) {
		// Rounds half up on the exact binary value of the double. For example, round(1.25, 1)
		// gives 1.3, and a negative number of places throws.
		if (places < 0) throw new IllegalArgumentException();

		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

	public boolean isGPSEnable() {
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	protected void verifyPermissions() {

	}

	@Override
	public void executeBackTask() {
		stopLocationUpdates();
		super.executeBackTask();
	}

	@Override
	protected void askToBackToMainMenu() {
		// Goes straight to back-press handling, without the confirmation dialog that the base
		// class shows.
		onBackPressed();
	}

}
