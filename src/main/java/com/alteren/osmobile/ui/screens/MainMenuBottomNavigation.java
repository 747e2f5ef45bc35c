/*
 * Hosts the main screen's bottom navigation, where each tab sets the shared `mode` field that
 * onResume and the back-key handler read later. On a fresh start onCreate shows the task fragment
 * and refreshes all tasks through TaskViewModel. Unless the launching intent asks to exit, it then
 * synchronizes when the login flag is set or no parameters are stored, and it starts automatic
 * synchronization when the OS_FINISHED flag is set. A receiver registered in onResume and removed
 * in onPause refreshes the screen when a background sync broadcast arrives. Closing with back
 * takes two presses within two seconds.
 */
package com.alteren.osmobile.ui.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.alteren.osmobile.BaseMainMenuPrime;
import com.alteren.osmobile.ExitApp;
import com.alteren.osmobile.OfflineModelList;
import com.alteren.osmobile.R;
import com.alteren.osmobile.kernel.Constants;
import com.alteren.osmobile.maps.MapFragment;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.viewModel.TaskViewModel;

import java.util.Objects;

public class MainMenuBottomNavigation extends BaseMainMenuPrime {

    public static final String EXTRAS_LOGIN = "LOGIN";
    public static final String OS_FINISHED_PARAM = "OS_FINISHED";
    public static final int REQUEST_CODE_UPDATE = 10;

    /**
     * Set by the first back press and cleared by a delayed handler two seconds later; closeApp
     * passes the key to the base class only while it is true.
     */
    private boolean backWasPressedTwice;

    /**
     * A background synchronization's end refreshes the lists, as onResume does.
     */
    private final BroadcastReceiver backgroundSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, so the task fragment is not set
        // again here.
        if (savedInstanceState == null)
            updateFragment(getFragmentTaskMode());

        TaskViewModel taskViewModel = new ViewModelProvider(this).get(TaskViewModel.class);
        taskViewModel.updateAll();

        // When the intent carries PARAM_GOTO_EXIT, gotoExit has already started ExitApp and
        // finished this activity, so no synchronization is started.
        if (!shouldExitApplication()) {
            synchronizeIfHasNotSynchronizeYet();
            startSyncIfNecessary();
        }
    }

    /**
     * Returns true and forwards every extra to ExitApp only when PARAM_GOTO_EXIT is true; missing
     * extras or a missing flag give false.
     */
    private boolean shouldExitApplication() {
        boolean exit = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            exit = extras.getBoolean("PARAM_GOTO_EXIT", false);
            if (exit) {
                gotoExit(extras);
            }
        }
        return exit;
    }

    /**
     * Sent on every onResume as an implicit broadcast with no extras.
     */
    private void sendClearSignalToBroadcastReceiverClearNotification() {
        Intent clearIntent = new Intent("notification_cancelled");
        sendBroadcast(clearIntent);
    }

    /**
     * Only an OS_FINISHED extra set to true starts the automatic synchronization service; missing
     * extras do nothing.
     */
    private void startSyncIfNecessary() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean startSync = extras.getBoolean(OS_FINISHED_PARAM, false);
            if (startSync) {
                ServiceManager.getInstance().runAutomaticSynchronizationService();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the offline task list: go back to the workflow tab
        if (mode == MODE_OFFLINE_TASK) {
            // Leaving MODE_OFFLINE_TASK here makes this branch run once per return from the
            // offline list.
            mode = getTypeView();
            bottomNavigationView.setSelectedItemId((R.id.workflow));
        }
        updateScreen();

        sendClearSignalToBroadcastReceiverClearNotification();

        updateIconAllTask(toolbar.getMenu().findItem(R.id.action_all_tasks));
        // Registered as not exported, so only broadcasts from this app reach it; it must stay
        // paired with the unregister in onPause.
        registerReceiver(backgroundSyncReceiver, new IntentFilter(Constants.ACTION_BACKGROUND_SYNC_RECEIVE), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the onResume registration; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(backgroundSyncReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Reads the item through toolbar.getMenu() rather than through the menu argument.
        updateIconAllTask(toolbar.getMenu().findItem(R.id.action_all_tasks));
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning activity triggers a refresh, whatever its request or result code.
        updateScreen();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        hideAvatar();

        // The all-tasks action is hidden for every tab and shown again only for workflow; if
        // findItem finds nothing, the exception is recorded instead of crashing.
        try {
            toolbar.getMenu().findItem(R.id.action_all_tasks).setVisible(false);
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }

        int id = item.getItemId();
        if (id == R.id.workflow) {

            try {
                toolbar.getMenu().findItem(R.id.action_all_tasks).setVisible(true);
            } catch (Exception e) {
                FirebaseCrashlyticsUtils.saveException(e);
            }

            mode = MODE_EXPANDED_LIST;
            motionLayout.transitionToStart();
            changeFragment(getFragmentTaskMode());
        } else if (id == R.id.offline_task) {
            // MODE_OFFLINE_TASK marks that OfflineModelList was opened, so onResume reselects workflow on
            // return.
            mode = MODE_OFFLINE_TASK;
            motionLayout.transitionToStart();
            goToNextScreen(OfflineModelList.class);
        } else if (id == R.id.chat) {
            mode = MODE_DEFAULT;
            // Chat is the only tab that does not reset the motion layout to its start.
            onClickChat();
        } else if (id == R.id.map) {
            mode = MODE_MAP;
            motionLayout.transitionToStart();
            onClickMap();
        } else if (id == R.id.menu) {
            mode = MODE_DEFAULT;
            motionLayout.transitionToStart();
            changeFragment(new FragmentMenu());
        }
        // Returning true for every item, even an unmatched id, marks the tab as selected.
        return true;
    }

    @Override
    public void onNavigationItemReselected(MenuItem item) {
        // Reselecting a tab only logs it; the current fragment is kept.
        Log.d("MENU", item.toString());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts true, so a back press counts as handled even when the code below throws and the
        // exception is recorded.
        boolean wasCaught = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                switch (mode) {
                    // MODE_CHAT is a screen pushed over the menu. Back pops it and restores MODE_DEFAULT
                    // instead of starting the exit sequence.
                    case MODE_CHAT:
                        mode = MODE_DEFAULT;
                        updateToolbar();
                        getSupportFragmentManager().popBackStack();
                        break;
                    case MODE_MAP:
                        // Looked up by the tag "MapFragment"; if it is absent, requireNonNull
                        // throws, the catch records it, and the press is consumed.
                        MapFragment mapFragment = (MapFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("MapFragment"));
                        // A true result means map options were open and were dismissed, so the app
                        // stays; otherwise the exit sequence runs.
                        if (!mapFragment.dismissMapOptionsReturnIfHasChange()) {
                            wasCaught = closeApp(keyCode, event);
                        }
                        break;
                    default:
                        wasCaught = closeApp(keyCode, event);
                        break;
                }
            } catch (Exception e) {
                FirebaseCrashlyticsUtils.saveException(e);
            }
        } else {
            wasCaught = super.onKeyDown(keyCode, event);
        }
        return wasCaught;
    }

    private void synchronizeIfHasNotSynchronizeYet() {
        Bundle extras = getIntent().getExtras();
        boolean hasParameter = RepositoryFactory.getInstance().createParameterRepository().hasParameter();

        boolean isLogin = false;
        if (extras != null)
            isLogin = extras.getBoolean(MainMenuBottomNavigation.EXTRAS_LOGIN, false);

        // Synchronization runs on a login launch, or when no parameters are stored yet.
        if (isLogin || !hasParameter) {
            onClickSync();
        }
    }

    private void gotoExit(Bundle extras) {
        Intent intent = new Intent(this, ExitApp.class);
        intent.putExtras(extras);

        startActivity(intent);
        finish();
    }

    /**
     * The first press shows a toast and consumes the key; a second press inside the window lets
     * the base class handle back.
     */
    private boolean closeApp(int keyCode, KeyEvent event) {
        boolean wasCaught;
        if (backWasPressedTwice) {
            wasCaught = super.onKeyDown(keyCode, event);
        } else {
            postClickDelayed();
            wasCaught = true;
        }
        return wasCaught;
    }

    private void postClickDelayed() {
        backWasPressedTwice = true;
        Toast.makeText(this, getString(R.string.click_again_to_close), Toast.LENGTH_SHORT).show();

        // A Handler made with no looper uses the current thread's looper. Example: a press at 0 s
        // sets the flag, a press at 1.5 s closes, and a press at 2.5 s shows the toast again.
        Handler handler = new Handler();
        handler.postDelayed(() -> backWasPressedTwice = false, 2000);
    }

    @Override
    public int layoutId() {
        return R.layout.activity_main_menu;
    }
}
