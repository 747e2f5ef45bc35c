/*
 * Asks the user whether to leave the app. On yes, it logs out without forced server
 * authentication, stops all services, opens the Android home screen and finishes the calling
 * activity. The dialog is built in the constructor, so creating an instance is all a caller does.
 * On no, the dialog is only dismissed.
 */
package com.alteren.osmobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.LogoutController;

public class ExitAppDialog {
	
	private Activity activity;

	public ExitAppDialog(Activity activity) {
		this.activity = activity;
		
		DialogBuilder.createDialogDecision(activity, R.string.exit_app_title, R.string.exit_app_message, new DialogBuilder.ButtonCallback() {

			@Override
			protected void onPositive(DialogInterface dialog) {
				dialog.dismiss();
				onClickYes();
			}

			@Override
			protected void onNegative(DialogInterface dialog) {
				dialog.dismiss();
				onClickNo(dialog);
			}
		});
	}

	private void onClickYes() {
		LogoutController logoutController = new LogoutController();
		// false passes no forced server authentication to the logout, unlike the ExitApp force
		// paths.
		logoutController.logout(activity, false);
		
		stopServicesAndGoToAndroidHomeScreen();
	}

	public void onClickNo(DialogInterface dialog) {
		dialog.dismiss();
	}
	
	/**
	 * Services are stopped before the home screen opens and the calling activity is finished.
	 */
	private void stopServicesAndGoToAndroidHomeScreen() {
		ServiceManager.getInstance().stopAllServices(false);
		goToHomeScreen();
		activity.finish();
	}
	
	private void goToHomeScreen() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMain.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(startMain);
		activity.finish();
	}
}
