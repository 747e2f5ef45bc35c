/*
 * Base class for list screens that loads a list of elements, binds it to a ListView through a
 * subclass-made adapter, and adds a sliding search bar that filters that adapter, speech-to-text
 * input, and an authentication check. Creation runs onCreate, then myOnCreate, then loadOnCreate,
 * which finds the list, calls buildList, wires the search bar and sets the empty view. buildList
 * loads either on the calling thread or through a PrimeTaskManager task, and both paths end in
 * configureListViewProcessAfterTask. The shared fields elements and adapter are rebuilt on each
 * load, and searching, item clicks and the close animation all read the current adapter.
 */
package com.alteren.osmobile;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alteren.osmobile.communication.basics.ConnectionUtil;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.ColorUtil;
import com.alteren.osmobile.util.ConfigPreferences;
import com.alteren.osmobile.util.LogoutController;
import com.alteren.osmobile.util.MapUtils;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskManager;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskResult;

import java.util.List;

/**
 * T is the element type shown in the list, and Z is the ArrayAdapter subclass that newAdapter
 * creates to display T items.
 */
public abstract class BaseListActivityPrimeSystem<T, Z extends ArrayAdapter<T>> extends AppCompatActivity {

    /**
     * Written into the search field when the bar opens, which clears any earlier query.
     */
    public static final String EMPTY = "";
    /**
     * Holds the result of the last successful getListElements call. It is null until the first
     * load succeeds, and a failed reload leaves the previous list in place.
     */
    public List<T> elements = null;
    protected Z adapter;
    protected Toolbar toolbar;
    protected ListView listView;
    protected EditText editTextSearch;
    protected LinearLayout linearLayoutSearch;
    protected RelativeLayout relativeLayoutHeader;
    protected ImageButton searchCloseButton;
    /**
     * Set to true only when the open animation ends and to false only when the close animation
     * ends, so it stays unchanged while a slide is running.
     */
    protected boolean searchBarIsShowing;

    /**
     * Used by onActivityResult to tell speech results apart from other activity results.
     */
    public static final int SPEECH_REQUEST_CODE = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myOnCreate();
    }

    /**
     * setContentView must run before loadOnCreate, because every later findViewById lookup depends
     * on the layout from layoutID.
     */
    protected void myOnCreate() {
        setContentView(layoutID());
        loadOnCreate();
    }

    /**
     * The list is looked up before buildList, because the synchronous path binds the adapter at
     * once and configureListViewProcessAfterTask does nothing if listView is null.
     */
    protected void loadOnCreate() {
        listView = getListView();
        buildList();
        putBarSearch();
        setListViewEmpty();
    }

    /**
     * Uses the view with id android.R.id.empty from the layout, which the ListView shows while the
     * adapter has no items.
     */
    protected void setListViewEmpty() {
        listView.setEmptyView(findViewById(android.R.id.empty));
    }

    public void buildList() {
        if (willUseAsyncTask()) {
            executeTask(getSimpleTask());
        } else {
            loadListWithouAsyncTask();
        }
    }

    /**
     * If getListElements throws, elements keeps its earlier value, so a non-null list from a
     * previous load is rebound before the error is reported.
     */
    private void loadListWithouAsyncTask() {
        try {
            elements = getListElements();
            configureListViewProcessAfterTask();
        } catch (PrimeAndroidAppException e) {
            if (elements != null) configureListViewProcessAfterTask();
            treatFailGeneral(e);
        }
    }

    /**
     * Returns false by default, so buildList loads synchronously unless a subclass overrides this
     * to return true.
     */
    public boolean willUseAsyncTask() {
        return false;
    }

    /**
     * Builds the task that buildList hands to executeTask. executeTask only stores the loaded
     * elements in the outer field and returns an empty result, and the follow-up methods bind the
     * list or report the failure.
     */
    private PrimeSimpleTask getSimpleTask() {
        return new PrimeSimpleTask() {
            @Override
            public PrimeTaskResult executeTask() throws PrimeAndroidAppException {
                PrimeTaskResult primeTaskResult = new PrimeTaskResult();
                BaseListActivityPrimeSystem.this.elements = getListElements();
                return primeTaskResult;
            }

            @Override
            public void processAfterTask(PrimeTaskResult primeTaskResult) {
                configureListViewProcessAfterTask();
            }

            @Override
            public void processAfterFailTask(PrimeAndroidAppException primeException) {
                if (elements != null) configureListViewProcessAfterTask();
                treatFailGeneral(primeException);
            }
        };
    }

    public abstract List<T> getListElements() throws PrimeAndroidAppException;

    /**
     * Creates a new adapter from elements every time, replacing the old one. The click listeners
     * read the adapter field when a click happens, so they always use the adapter that is current
     * at that moment.
     */
    public void configureListViewProcessAfterTask() {
        if (listView != null) {
            adapter = newAdapter(elements);

            setAdapterOnListView();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                    // The position is resolved against the adapter, which may be filtered, so the
                    // item matches the row the user sees.
                    T t = adapter.getItem(position);
                    onClick(t);
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    T option = adapter.getItem(position);
                    onItemLongClickEvent(option);
                    // Returning true consumes the long press, so it is not handled any further.
                    return true;
                }
            });
        }
    }

    /**
     * Subclasses can override this hook to bind the adapter in a different way, for example with
     * header views.
     */
    protected void setAdapterOnListView() {
        listView.setAdapter(adapter);
    }

    public abstract Z newAdapter(List<T> elements);

    public abstract void onClick(T t);

    public void onItemLongClickEvent(T t) {
    }

    /**
     * Assumes the layout gives its list the id android.R.id.list. Subclasses whose layouts use a
     * different id override this method.
     */
    protected ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    /**
     * Asks for free-form recognition with a fixed language tag. If no activity can handle the
     * intent, a short toast is shown instead of a crash.
     */
    protected void callSpeachToText() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                "pt-br");

        try {
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(this, R.string.device_not_support_speech_to_text, Toast.LENGTH_SHORT).show();
        }
    }

    // This callback is invoked when the Speech Recognizer returns.
    // This is where you process the intent and extract the speech text from the intent.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first entry of the recognizer's results is used. Subclasses that override this
        // method must call super to keep speech input working.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            eventOnActivityResultCallSpeechToText(spokenText);
        }
    }

    /**
     * Puts the spoken text into the view returned by the hook below. That hook returns null by
     * default, so nothing happens unless a subclass supplies a view.
     */
    public void eventOnActivityResultCallSpeechToText(String spokenText) {
        TextView textView = getTextViewToSetValueOnSpeackRecognition();
        if (textView != null) {
            textView.setText(spokenText);
        }
    }

    public TextView getTextViewToSetValueOnSpeackRecognition() {
        return null;
    }

    /**
     * Runs the connectivity toast, the Google Play prompt and the login check on every resume, not
     * only on the first start.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showToastIfThereIsNoConnectivity();

        showDialogIfGooglePlayIsNotOkay();

        goToLoginIfNoUserFound();
    }

    /**
     * finish() removes this screen after starting login, so the back key cannot return to it
     * without a session.
     */
    protected void goToLoginIfNoUserFound() {
        if (!isAuthenticated()) {
            goToNextScreen(LoginActivity.class);
            finish();
        }
    }

    /**
     * A pending logout counts as not authenticated even when credentials are stored. Otherwise a
     * stored authentication is required, and its last login must not be -1.
     */
    private boolean isAuthenticated() {
        if (LogoutController.hasToGoToLogin(this)){
            return false;
        }
        final Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository()
                .retrieveAuthentication();
        return authentication != null && authentication.getLastLogin() != -1;
    }

    private void showToastIfThereIsNoConnectivity() {
        if (!ConnectionUtil.isDeviceConnected(getApplicationContext())) {
            showMessageToastLong(R.string.internet_connection_not_found);
        }
    }

    /**
     * The prompt appears on each resume while the "GOOGLE_PLAY_CONFIG" preference is true.
     * Choosing No saves false, which stops later prompts, while choosing Yes leaves the preference
     * unchanged.
     */
    private void showDialogIfGooglePlayIsNotOkay() {
        final boolean ok = MapUtils.isGooglePlayInstalled(this);
        final boolean dialogOn = ConfigPreferences.getConfig(this, "GOOGLE_PLAY_CONFIG", ConfigPreferences.GOOGLE_PLAY_DEFAULT_VALUE);
        if (!ok && dialogOn) {
            DialogBuilder.createDialogDecision(this,
                    R.string.google_play_asking_installation,
                    R.string.google_play_not_installed,
                    R.string.yes,
                    R.string.no,
                    new DialogBuilder.ButtonCallback() {
                        @Override
                        protected void onPositive(DialogInterface dialog) {
                            dialog.dismiss();
                            MapUtils.checkIfMapsIsOk(BaseListActivityPrimeSystem.this);
                        }

                        @Override
                        protected void onNegative(DialogInterface dialog) {
                            dialog.dismiss();
                            ConfigPreferences.saveConfig(BaseListActivityPrimeSystem.this, "GOOGLE_PLAY_CONFIG", false);
                        }
                    });
        }
    }

    protected abstract int layoutID();

    /**
     * Requires the layout to contain a view with id R.id.main_layout.
     */
    public void applyPersonalColorOnScreen() {
        putPersonalColorOnScreen(R.id.main_layout);
    }

    protected void putPersonalColorOnScreen(int idLayout) {
        findViewById(idLayout).setBackgroundColor(ColorUtil.getColorPresent(this));
    }

    /**
     * Skips the message once the activity is finishing, so no toast or dialog is raised for a
     * screen that is closing.
     */
    public void treatFailGeneral(PrimeAndroidAppException failResult) {
        if (!isFinishing()) showMessageErro(failResult);
    }

    public void showMessageErro(PrimeAndroidAppException exception) {
        // Mode 10 is shown as a toast, any other mode as a dialog
        if (exception.getMode() != 10) {
            showMessageInDialogMode(exception);
        } else {
            showMessageInToastMode(exception);
        }
    }

    private void showMessageInToastMode(PrimeAndroidAppException failResult) {
        showMessageToastLong(failResult.getMessageFromResource());
    }

    /**
     * Confirming the alert also finishes the activity, so an error shown in dialog mode always
     * closes this screen.
     */
    private void showMessageInDialogMode(PrimeAndroidAppException failResult) {
        DialogBuilder.createDialogAlert(this,
                failResult.getMessageFromResource(),
                R.string.app_name,
                new DialogBuilder.ButtonCallback() {
                    @Override
                    protected void onPositive(DialogInterface dialog) {
                        super.onPositive(dialog);
                        dialog.dismiss();
                        BaseListActivityPrimeSystem.this.finish();
                    }
                });
    }

    /**
     * Applies the current text to the adapter's filter on every change. Any exception, including
     * one raised while no adapter has been built yet, is caught and only printed.
     */
    protected TextWatcher getTextWatcher() {
        return new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    Log.i("***  FILTRANDOO", "TEXT: " + s);
                    adapter.getFilter().filter(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
    }

    //Helpers
    public void showMessageToastLong(int messageResID) {
        Toast.makeText(this, messageResID, Toast.LENGTH_LONG).show();
    }

    public void showMessageToastShort(int messageResID) {
        Toast.makeText(this, messageResID, Toast.LENGTH_SHORT).show();
    }

    protected void showMessageToastLong(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    protected void showMessageToastShort(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each call creates a new PrimeTaskManager, so tasks started by separate calls are independent
     * of each other.
     */
    public void executeTask(PrimeSimpleTask primeSimpleTask) {
        new PrimeTaskManager(this, primeSimpleTask).execute();
    }

    public void goToNextScreen(Class nextActivity) {
        startActivity(new Intent(this, nextActivity));
    }

    /**
     * Copies the bundle's entries into the intent as extras.
     */
    public void goToNextScreen(Class nextActivity, Bundle bundle) {
        Intent intent = new Intent(this, nextActivity);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The result of the started activity comes back through onActivityResult with idRequest as its
     * request code.
     */
    public void goToNextScreen(Class nextActivity, int idRequest) {
        startActivityForResult(new Intent(this, nextActivity), idRequest);
    }

    public void goToNextScreen(Class nextActivity, Bundle bundle, int idRequest) {
        Intent intent = new Intent(this, nextActivity);
        intent.putExtras(bundle);
        startActivityForResult(intent, idRequest);
    }

    //Functionalities
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and sent to backButtonEvent. Other keys return false without
        // calling super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backButtonEvent();
            return true;
        }
        return false;
    }

    public void backButtonEvent() {
        finish();
    }

    /**
     * The layout must contain all four search views, because the close button and the edit field
     * are used without null checks.
     */
    protected void putBarSearch() {
        linearLayoutSearch = (LinearLayout) findViewById(R.id.linear_layout_search);
        relativeLayoutHeader = (RelativeLayout) findViewById(R.id.relative_layout_header);
        searchCloseButton = (ImageButton) findViewById(R.id.search_close_image_button);
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeToolBarSearch();
            }
        });
        editTextSearch = (EditText) findViewById(R.id.edit_search);
        editTextSearch.addTextChangedListener(getTextWatcher());
    }

    private void slideUpView(View view, Animation.AnimationListener animationListener) {
        animateToolBar(view, R.anim.slide_up, animationListener);
    }

    private void slideDownView(View view, Animation.AnimationListener animationListener) {
        animateToolBar(view, R.anim.slide_down, animationListener);
    }

    /**
     * setFillAfter(true) keeps the view in its end position after the animation, instead of
     * snapping it back.
     */
    private void animateToolBar(final View view, int idAnimation, Animation.AnimationListener animationListener) {
        Animation animationSlide = AnimationUtils.loadAnimation(this, idAnimation);
        animationSlide.setFillAfter(true);
        animationSlide.setAnimationListener(animationListener);
        view.startAnimation(animationSlide);
    }

    protected void showKeyBoard(View view) {
        Utils.showKeyboard(view);
    }

    protected void closeKeyBoard(View view) {
        Utils.hideKeyboard(view);
    }

    /**
     * The bar is brought to the front as soon as the slide starts. Showing the keyboard and
     * clearing the text wait until the animation ends.
     */
    protected void showToolBarSearch() {
        slideDownView(linearLayoutSearch, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onAnimationEndToolBar();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bringToFrontView(linearLayoutSearch);
    }

    protected void closeToolBarSearch() {
        slideUpView(linearLayoutSearch, setAnimationListenerFinish());
    }

    private void bringToFrontView(View view) {
        view.bringToFront();
    }

    protected void onAnimationEndToolBar() {
        showKeyBoard(editTextSearch);
        editTextSearch.setFocusableInTouchMode(true);
        editTextSearch.setFocusable(true);
        // Clearing the text fires the TextWatcher with an empty query, which resets the filter.
        // For example, after an earlier search for "ab", the list shows all items again.
        editTextSearch.setText(EMPTY);
        searchBarIsShowing = true;
    }

    protected void onAnimationEndBarSearch() {
        bringToFrontView(relativeLayoutHeader);
        closeKeyBoard(editTextSearch);
        searchBarIsShowing = false;
    }

    /**
     * After the bar closes, the list is reloaded if the adapter exists but is empty. For example,
     * a query that matched nothing leaves zero items, and buildList restores a fresh list.
     */
    private Animation.AnimationListener setAnimationListenerFinish() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onAnimationEndBarSearch();
                if (adapterIsEmpty()) {
                    buildList();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * A null adapter counts as not empty, so closing the bar before the first bind does not start
     * a load.
     */
    private boolean adapterIsEmpty() {
        return adapter != null && adapter.isEmpty();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The subclass adds its menu items first, and then the default handling decides whether
        // the menu is shown.
        createMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void createMenu(Menu menu);

    /**
     * Empty hook that nothing in this class calls.
     */
    public void configureActionBar(ActionBar actionBar) {
    }

}
