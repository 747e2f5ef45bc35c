/*
 * Logs the user out, stops app services and sends the user to the Android home screen. Given a
 * non-empty PARAM_MESSAGE_LOGOUT extra, it shows that message and waits ten seconds. It then runs
 * the logout as a PrimeSimpleTask whose success path stops services and goes home. With no message
 * it does all of this at once inside onCreate. forceLogout starts this activity with a message and
 * forced server authentication, while forceLogoutWithoutScreenMessage instead opens
 * MainMenuBottomNavigation with PARAM_GOTO_EXIT set.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;
import com.alteren.osmobile.util.LogoutController;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskResult;

public class ExitApp extends BaseActivityAlteRen {

	public static final String PARAM_MESSAGE_LOGOUT = "PARAM_MESSAGE_LOGOUT";
	public static final String PARAM_FORCE_SERVER_AUTHENTICATION = "PARAM_FORCE_SERVER_AUTHENTICATION";
	public static final String PARAM_GOTO_EXIT = "PARAM_GOTO_EXIT";
	
	private static final int TEN_SECONDS = 10000;
	
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that builds the
	 * activity, and the delayed logout runs there.
	 */
	private Handler handler;
	/**
	 * onCreate reads the intent before any logout runs, so this is already set from
	 * PARAM_FORCE_SERVER_AUTHENTICATION. It is false when that extra is absent.
	 */
	private boolean reLogin = false;

	public ExitApp() {
		this.handler = new Handler();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String message = getIntentMessageOrReturnEmpty();
		
		if (message.length() > 0) {
			configureToExitWithScreenMessage(message);
		}
		else {
			configureToExitWithoutScreenMessage();
		}
	}

	
	/**
	 * Returns an empty string when there is no intent, no extras or no message extra, which
	 * selects the immediate exit path. As a side effect it sets reLogin.
	 */
	private String getIntentMessageOrReturnEmpty() {
		Intent intent  = getIntent();
		
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras(); 
			
			this.reLogin = extras.getBoolean(ExitApp.PARAM_FORCE_SERVER_AUTHENTICATION, false);
			return extras.getString(ExitApp.PARAM_MESSAGE_LOGOUT, "");
		}

		return "";
	}

	
	private void configureToExitWithScreenMessage(String messageToFinish) {
		this.setContentView(R.layout.exit_app_automatically);
		
		TextView textView = (TextView) this.findViewById(R.id.text);
		
		textView.setText(messageToFinish);
		
		// After ten seconds the logout runs through executeTask. The back button is ignored
		// meanwhile, so the user has to wait.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				executeTask(getLogoutTask());
			}
		}, TEN_SECONDS);		
	}

	
	/**
	 * Runs synchronously inside onCreate and never sets a layout, so no screen is shown on this
	 * path.
	 */
	private void configureToExitWithoutScreenMessage() {
		executeLogout();
		stopServices();
		goToAndroidHomeScreen();
		finish();
	}

	
	private PrimeSimpleTask getLogoutTask(){
		PrimeSimpleTask task = new PrimeSimpleTask() {
			@Override
			public PrimeTaskResult executeTask() throws PrimeAndroidAppException {
				
				// Services are stopped and the home screen opened only after this succeeds. On
				// failure only a short toast with the resource message appears, and the screen
				// stays.
				executeLogout();
				
				return new PrimeTaskResult();
			}

			@Override
			public void processAfterTask(PrimeTaskResult result) {
				stopServices();
				goToAndroidHomeScreen();
			}

			@Override
			public void processAfterFailTask(PrimeAndroidAppException e) {
				showMessageToastShort(e.getMessageFromResource());
			}
		};
		
		return task;
	}
	
	
	private void executeLogout() {
		LogoutController logoutController = new LogoutController();
		logoutController.logout(this, reLogin);
	}


	private void stopServices() {
		ServiceManager.getInstance().stopAllServices(false);
	}
	
	
	private void goToAndroidHomeScreen() {
		goToHomeScreen();
		finish();
	}	
	
	
	private void goToHomeScreen() {
		// ACTION_MAIN with CATEGORY_HOME opens the launcher. NEW_TASK and EXCLUDE_FROM_RECENTS
		// keep the launch out of this app's task and the recents list.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMain.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(startMain);
		finish();
	}

	
	/**
	 * message is a string resource id, resolved with the application context. NEW_TASK is needed
	 * because the activity is started from a non-activity context.
	 */
	public static void forceLogout(int message) {
		Context context = ApplicationContext.getAppContext();
		
		Bundle bundle = new Bundle();
		bundle.putString(ExitApp.PARAM_MESSAGE_LOGOUT, context.getString(message));
		bundle.putBoolean(ExitApp.PARAM_FORCE_SERVER_AUTHENTICATION, true);
		
		Intent intent = new Intent(context, ExitApp.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);

		context.startActivity(intent);
	}

	
	/**
	 * Starts MainMenuBottomNavigation rather than ExitApp, passing an empty message, forced server
	 * authentication and PARAM_GOTO_EXIT.
	 */
	public static void forceLogoutWithoutScreenMessage() {
		Context context = ApplicationContext.getAppContext();
		
		Bundle bundle = new Bundle();
		bundle.putString(ExitApp.PARAM_MESSAGE_LOGOUT, "");
		bundle.putBoolean(ExitApp.PARAM_FORCE_SERVER_AUTHENTICATION, true);
		bundle.putBoolean(ExitApp.PARAM_GOTO_EXIT, true);
		
		Intent intent = new Intent(context, MainMenuBottomNavigation.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);

		context.startActivity(intent);
	}
	
	
	@Override
	protected void goToLoginIfNoUserFound() {
		// Mantem vazio pois nao precisa redirecionar.
		// O controle eh realizado por este objeto.
	}
	
	
	@Override
	protected void backButtonEvent() {
		// Mantem vazio pois obriga o usuario a esperar terminar
		// de dar logout.
	}
}
