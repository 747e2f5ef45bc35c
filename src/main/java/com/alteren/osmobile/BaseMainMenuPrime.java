/*
 * Base activity for the main screen. It shows one fragment at a time in the content frame, under a
 * bottom navigation bar and a toolbar whose actions either go to the map fragment or switch
 * screens. Every screen switch goes through changeFragment, which replaces the fragment, refreshes
 * the task view model and the workflow tab title, then sets the toolbar's back arrow from the
 * current mode. The mode field is shared state: the task-list toggle flips it between the expanded
 * list and the all-tasks grid and saves that choice, and the chat, home and chat-failure paths
 * also rewrite it.
 */
package com.alteren.osmobile;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.alteren.chat.model.FirebaseSettingsResponse;
import com.alteren.chat.persistence.AppDatabase;
import com.alteren.chat.persistence.FirebaseSettingsResponseDao;
import com.alteren.chat.repository.FirebaseSettingsRepository;
import com.alteren.chat.ui.FragmentContacts;
import com.alteren.osmobile.communication.DataTransferManager;
import com.alteren.osmobile.communication.basics.ConnectionUtil;
import com.alteren.osmobile.maps.MapFragment;
import com.alteren.osmobile.ui.screens.FragmentAllTask;
import com.alteren.osmobile.ui.screens.FragmentWorflowsExpandable;
import com.alteren.osmobile.util.ConfigPreferences;
import com.alteren.osmobile.util.MapUtils;
import com.alteren.osmobile.util.ParameterNameFacade;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskResult;
import com.alteren.osmobile.viewModel.TaskViewModel;

import java.util.Objects;

public abstract class BaseMainMenuPrime extends BaseActivityAlteRen
        implements NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {

    //modos de visualizacao
    protected static final int MODE_EXPANDED_LIST = 1;
    /**
     * Modes 1 and 2 are the two task-list views and the only values createTaskFragment saves under
     * TYPE_VIEW; the chat, default, map and offline modes live only in the mode field.
     */
    protected static final int MODE_ALL_TASKS = 2;
    public static final int MODE_CHAT = 3;
    protected static final int MODE_DEFAULT = 4;

    protected static final int MODE_MAP = 5;
    protected static final int MODE_OFFLINE_TASK = 6;
    public static final int REQUEST_CODE_UPDATE = 10;
    /**
     * Longest workflow tab title shown in full; a longer name is cut to this many characters plus
     * two dots.
     */
    public static final int MAX_SIZE_TITLE_MENU = 10;
    /**
     * Preference key under which the chosen task-list view is saved and read back, with
     * MODE_EXPANDED_LIST as the default when nothing is saved.
     */
    public static final String TYPE_VIEW = "TypeView";

    /**
     * Current view mode, one of the MODE_ constants; updateToolbar and updateIconAllTask read it,
     * and getTypeView overwrites it as a side effect.
     */
    protected int mode;
    public MotionLayout motionLayout;
    protected BottomNavigationView bottomNavigationView;
    protected Toolbar toolbar;
    private TextView initialName;
    private TextView textViewTitle;

    /**
     * Layout resource inflated in onCreate; it must hold the initial name, title, bottom
     * navigation, motion layout, toolbar and content frame views used here.
     */
    public abstract int layoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById below; a missing view comes back
        // null and fails on first use.
        setContentView(layoutId());
        initialName = findViewById(R.id.initial_name);
        textViewTitle = findViewById(R.id.title_toolbar);
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // The motion layout id comes from the flavor package's R class, not this package's.
        motionLayout = findViewById(com.alteren.osmobile.microcity.R.id.motion_layout);

        bottomNavigationView.setOnItemSelectedListener(this);
        bottomNavigationView.setOnItemReselectedListener(this);

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Home-as-up is enabled so android.R.id.home reaches onOptionsItemSelected, but the icon
        // is removed at once; updateToolbar later shows an arrow only in chat mode.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(null);
        // The action bar's own title is blanked so only the custom title TextView shows text,
        // starting with the application title.
        this.getSupportActionBar().setTitle("");
        setApplicationNameTitle();
    }

    /**
     * Sets the workflow tab's label to the configured entity name, shortened to fit: a
     * 14-character name keeps its first 10 characters and gains two dots, giving 12, while a name
     * of exactly 10 is left unchanged.
     */
    private void updateMenuTitle() {
        String parameterName = ParameterNameFacade.getParameterName(ApplicationContext.getAppContext());
        String shortParameterName = parameterName;
        if (parameterName.length() > MAX_SIZE_TITLE_MENU) {
            shortParameterName = shortParameterName.substring(0, MAX_SIZE_TITLE_MENU);
            shortParameterName = shortParameterName.concat("..");
        }
        bottomNavigationView.getMenu().findItem(R.id.workflow).setTitle(shortParameterName);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The map actions below find the map fragment by the tag updateFragment gives it, its
        // class's simple name, and throw if no such fragment is attached.
        int itemId = item.getItemId();
        // Home only acts while the chat tab is selected; after onClickHome leaves chat mode,
        // updateToolbar removes the back arrow.
        if (itemId == android.R.id.home) {
            onClickHome();
            updateToolbar();
        } else if (itemId == R.id.action_entry_client) {
            ((MapFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("MapFragment"))).createNewCustomer();
        } else if (itemId == R.id.action_create_os) {
            ((MapFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("MapFragment"))).createTaskOffline();
        } else if (itemId == R.id.action_cancel_marker) {
            ((MapFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("MapFragment"))).cancelMarker();
        } else if (itemId == R.id.action_execute_os) {
            ((MapFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("MapFragment"))).executeOS();
        } else if (itemId == R.id.action_route) {
            ((MapFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("MapFragment"))).executeRoute();
        } else if (itemId == R.id.action_all_tasks) {
            // createTaskFragment flips and saves the mode before returning, so updateIconAllTask
            // then shows the icon for the new view.
            changeFragment(createTaskFragment());
            updateIconAllTask(item);
        } else if (itemId == R.id.action_sync) {
            onClickSync();
        }
        // Every branch falls through to the superclass, whose result is returned even for items
        // handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overload taking the clicked View, the signature click handlers use; the view itself is
     * ignored.
     */
    public void onClickSync(View view) {
        onClickSync();
    }

    /**
     * Single path for switching screens. The fragment swap is only queued by the transaction, and
     * the toolbar is set from the mode at call time, so callers must set the mode first.
     */
    public void changeFragment(Fragment fragment) {
        updateFragment(fragment);
        updateScreen();
        updateToolbar();
    }

    public void updateScreen() {
        // ViewModelProvider scoped to this activity returns the same TaskViewModel on every call
        // while the activity lives.
        TaskViewModel taskViewModel = new ViewModelProvider(this).get(TaskViewModel.class);
        taskViewModel.updateAll();
        updateMenuTitle();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Shows the uppercased first character as an avatar and the full name as the title; name must
     * be non-empty, since charAt(0) throws on an empty string.
     */
    public void showAvatar(String name) {
        String initial = String.valueOf(name.charAt(0)).toUpperCase();
        initialName.setText(initial);
        initialName.setVisibility(View.VISIBLE);
        textViewTitle.setText(name);
    }

    /**
     * Restores the application title and removes the avatar from the layout.
     */
    public void hideAvatar() {
        setApplicationNameTitle();
        initialName.setVisibility(View.GONE);
    }

    private void setApplicationNameTitle() {
        String applicationName = ParameterNameFacade.getApplicationTitle(ApplicationContext.getAppContext());
        textViewTitle.setText(applicationName);
    }

    protected void updateFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is tagged with its class's simple name, which is how the map actions find
        // MapFragment. It is also added to the back stack so onClickHome's popBackStack can go
        // back from chat.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(null);
        // Committing with state loss allowed avoids an exception if this runs after the activity
        // saved its state, at the cost of the change not being kept in that saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    protected void updateToolbar() {
        // Only chat mode shows a back arrow; every other mode clears it.
        if (this.mode == MODE_CHAT) {
            toolbar.setNavigationIcon(R.drawable.arrow_left);
        } else {
            toolbar.setNavigationIcon(null);
        }
    }

    protected void updateIconAllTask(MenuItem item) {
        if (item != null) {
            // Expanded-list mode gets the list icon and all-tasks mode the module icon; any other
            // mode leaves the icon unchanged.
            switch (mode) {
                case MODE_EXPANDED_LIST:
                    item.setIcon(R.drawable.ic_view_list_white_24dp);
                    break;
                case MODE_ALL_TASKS:
                    item.setIcon(R.drawable.ic_view_module_white_24dp);
                    break;
            }
        }
    }


    /**
     * Toggles between the two task views. From expanded-list mode it returns the all-tasks
     * fragment and saves mode 2; from any other mode, chat and map included, it returns the
     * expandable workflow fragment and saves mode 1.
     */
    protected Fragment createTaskFragment() {
        int typeView;
        Fragment fragment;
        if (this.mode == MODE_EXPANDED_LIST) {
            typeView = MODE_ALL_TASKS;
            fragment = FragmentAllTask.newInstance();
        } else {
            typeView = MODE_EXPANDED_LIST;
            fragment = FragmentWorflowsExpandable.newInstance();
        }
        saveTypeView(typeView);
        return fragment;
    }

    /**
     * Builds the fragment for the saved view without changing it; reading the preference sets the
     * mode, and when nothing is saved the expandable workflow fragment is chosen.
     */
    protected Fragment getFragmentTaskMode() {
        Fragment fragment;
        if (getTypeView() == MODE_EXPANDED_LIST) {
            fragment = FragmentWorflowsExpandable.newInstance();
        } else {
            fragment = FragmentAllTask.newInstance();
        }
        return fragment;
    }

    //MENU
    protected void onClickSync() {
        // While automatic synchronization is active a manual sync is refused with a toast;
        // otherwise startSync checks the connection before opening the sync screen.
        boolean automaticSyncActive = DataTransferManager.getInstance().isAutomaticSynchronizationActive();
        if (automaticSyncActive) {
            Toast.makeText(this, R.string.main_al_no_sync_1, Toast.LENGTH_LONG).show();
        } else {
            startSync();
        }
    }

    protected void onClickMap() {
        // The map screen opens only when the map check passes; otherwise nothing changes.
        if (MapUtils.checkIfMapsIsOk(this)) {
            changeFragment(new MapFragment());
        }
    }

    protected void onClickChat() {
        // Loads the stored chat settings in the task body and opens contacts in the after-task
        // callback, passing the settings through the result bundle.
        executeTask(new PrimeSimpleTask() {
            @Override
            public PrimeTaskResult executeTask() throws PrimeAndroidAppException {
                try {
                    FirebaseSettingsResponseDao firebaseSettingsResponseDao = AppDatabase.Companion.getDatabase(ApplicationContext.getAppContext()).firebaseSettingsDao();
                    FirebaseSettingsRepository repository = new FirebaseSettingsRepository(firebaseSettingsResponseDao);
                    FirebaseSettingsResponse firebaseSettingsResponse = repository.getFirebaseSettings();
                    // Only an explicit false disables chat; a null flag lets chat open. Disabling
                    // is signalled by throwing, so it is reported the same way as any load error.
                    if (Boolean.FALSE.equals(firebaseSettingsResponse.getUseChat())) {
                        throw new PrimeAndroidAppException(new RuntimeException());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("FirebaseSettingsResponse", firebaseSettingsResponse);
                    return new PrimeTaskResult(null, bundle);
                } catch (Exception e) {
                    // Every exception, including the one thrown above, is wrapped in the task's
                    // declared exception type.
                    throw new PrimeAndroidAppException(e);
                }
            }

            @Override
            public void processAfterTask(PrimeTaskResult primeTaskResult) {
                // The motion layout is moved to its end state before the contacts fragment
                // replaces the current screen.
                motionLayout.transitionToEnd();
                Fragment fragmentContacts = new FragmentContacts();
                fragmentContacts.setArguments(primeTaskResult.getBundle());
                changeFragment(fragmentContacts);
            }

            @Override
            public void processAfterFailTask(PrimeAndroidAppException primeAndroidAppException) {
                showMessageToastLong(R.string.prime_chat_are_not_installed_at_your_device);
                // The mode falls back to the saved task view and the workflow tab is selected
                // again, moving off the chat tab.
                mode = getTypeView();
                bottomNavigationView.setSelectedItemId(R.id.workflow);
            }
        });
    }

    private void startSync() {
        // The sync screen opens only with a network connection; otherwise a toast says none was
        // found.
        if (ConnectionUtil.isDeviceConnected(this.getApplicationContext())) {
            goToNextScreen(SyncActivity2.class);
        } else {
            Toast.makeText(this, R.string.internet_connection_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private void onClickHome() {
        // Only the chat tab uses the home arrow: it resets the mode, pops the last back-stack
        // transaction and shows the all-tasks action again.
        if (bottomNavigationView.getSelectedItemId() == R.id.chat) {
            this.mode = MODE_DEFAULT;
            getSupportFragmentManager().popBackStack();
            toolbar.getMenu().findItem(R.id.action_all_tasks).setVisible(true);
        }
    }

    protected void saveTypeView(int typeView) {
        // The mode changes together with the saved value, so the in-memory view and the stored
        // view agree.
        this.mode = typeView;
        ConfigPreferences.saveConfig(ApplicationContext.getAppContext(), TYPE_VIEW, typeView);
    }

    protected int getTypeView() {
        // Reading also writes the mode field; with nothing saved it returns MODE_EXPANDED_LIST and
        // sets the mode to it.
        int typeView = ConfigPreferences.getConfig(ApplicationContext.getAppContext(), TYPE_VIEW,
                MODE_EXPANDED_LIST);
        this.mode = typeView;
        return typeView;
    }

}
