/*
 * Shows the current list step's options as checkable rows and lets the user pick any number of
 * them before confirming. onCreate wires two confirm buttons, loads the step's items into options,
 * and builds a RouteListAdapter that shares the selectedItens list. Each row tap toggles
 * membership in that list, and a full rebind redraws the check boxes. Confirming joins the
 * selection into one semicolon-terminated string, applies the required rule, stores the value in
 * the application model, removes the chosen options from a depletable resource in a resource step,
 * and then hands the value to the step. Scrolling the app bar swaps which of the two confirm
 * buttons is shown.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.alteren.osmobile.R;
import com.alteren.osmobile.TaskListMapAdapter.OnDataSelected;
import com.alteren.osmobile.kernel.ApplicationModel;
import com.alteren.osmobile.kernel.steps.ListStep;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.ResourceRepository;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class ListMultipleSelectionActivity extends BaseStepActivity<ListStep> implements OnDataSelected, AppBarLayout.OnOffsetChangedListener {

    /**
     * Scroll percentage of the app bar's total range at or above which the top button is shrunk
     * away and the bottom one shown; see onOffsetChanged.
     */
    private static final int PERCENTAGE_TO_SHOW_IMAGE = 20;

    public static final int MENU_ADD_RESOURCE_ACTION = -3;

    protected RecyclerView recyclerView;

    protected ListStep listStep;

    protected Task task;

    protected ApplicationModel applicationModel;

    protected View imageButtonAddResourceList;

    protected ArrayList<String> options = new ArrayList<>();
    /**
     * Labels currently checked, in the order they were first checked. The adapter holds this same
     * list, and prepareStepValue joins it in this order.
     */
    protected List<String> selectedItens = new ArrayList<>();
    protected RouteListAdapter routeListAdapter = null;

    /**
     * Total app bar scroll range, read on the first offset callback that finds it non-zero; zero
     * means it is not yet known.
     */
    private int mMaxScrollSize;
    /**
     * True while the top button is shrunk and the bottom one shown, so each pair of animations
     * starts only when the state changes.
     */
    private boolean mIsImageHidden;

    private View fab;
    private View fabBottom;

    /**
     * Position 0 is the header, titled from the constructor, so item rows are shifted by one:
     * adapter position p shows items.get(p - 1), and getItemCount adds one. Each bind reads the
     * shared selectedItens list to set the row's check box.
     */
    static class RouteListAdapter extends HeaderAdapter<String> {

        private List<String> selectedItens;
        private String title = "";

        public RouteListAdapter(Context context, OnDataSelected onDataSelected, List<String> items, List<String> selectedItens, String title) {
            super(context, onDataSelected, items);
            this.selectedItens = selectedItens;
            this.title = title;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolderItem(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.multiple_item_list, parent, false);
            return new ViewHolderItem(v);
        }

        @Override
        public void onBindViewHolderItem(RecyclerView.ViewHolder holder, final int position) {
            ViewHolderItem item = (ViewHolderItem) holder;
            String itemName = items.get(position - 1);
            boolean thisItemIsContainedInListSelected = selectedItens.contains(itemName);
            item.checkBox.setChecked(thisItemIsContainedInListSelected);
            item.textView.setText(itemName);
            // The listener captures the bind-time position and passes it up. After a toggle the
            // activity calls notifyDataSetChanged, so every row is rebound with a fresh position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    treatOnDataSelectedIfNecessary(v, position);
                }
            });
        }

        @Override
        public String getHeaderTitle() {
            return title;
        }

        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        @Override
        public String getItem(int position) {
            // Uses the same shift as binding, so position 1 returns the first option.
            return items.get(position - 1);
        }

        private void treatOnDataSelectedIfNecessary(View v, int position) {
            if (onDataSelected != null) {
                onDataSelected.onDataSelected(v, position);
            }
        }

        class ViewHolderItem extends RecyclerView.ViewHolder {
            public CheckBox checkBox;
            public TextView textView;

            public ViewHolderItem(View view) {
                super(view);

                checkBox = (CheckBox) view.findViewById(R.id.check_box_selected);
                textView = (TextView) view.findViewById(R.id.text_view_item_name);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while building the screen is reported to Crashlytics, and the user is sent
        // back to the main menu instead of staying on a half-built screen.
        try {
            setContentView(R.layout.list_multiple_selection);
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            imageButtonAddResourceList = findViewById(R.id.add_image_button);
            fab = findViewById(R.id.fab);
            fabBottom = findViewById(R.id.fab_bottom);
            // The top and bottom buttons confirm in the same way; onOffsetChanged decides which
            // one is visible.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeTaskWithSelectedItem();
                }
            });
            fabBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeTaskWithSelectedItem();
                }
            });


            // The step and model must be fetched first, because loadListItems reads listStep's
            // items and builds the adapter, and the collapsing title below reads listStep's
            // workflow name.
            createInstancesOfInfraClasses();
            loadListItems();
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            appBarLayout.addOnOffsetChangedListener(this);
            configureActionBar();
            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbarLayout.setTitle(listStep.getWorkflowRuntime().getWorkflowName());
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }
    }

    private void setAdapterRoutList() {
        // The adapter gets the activity's own options and selectedItens lists, not copies made
        // here, so later changes to either list show after a notify.
        routeListAdapter = new RouteListAdapter(this, this, options, selectedItens, getStepTitle());
        recyclerView.setAdapter(routeListAdapter);
    }

    private void createInstancesOfInfraClasses() {
        applicationModel = ApplicationModel.getOsApplicationInstance();
        listStep = getBasicStep();
        task = applicationModel.getTask();
    }

    @Override
    public void onDataSelected(View view, int position) {
        // Negative positions, such as RecyclerView's no-position value, are logged with the user's
        // details and otherwise ignored.
        if (position < 0) {
            FirebaseCrashlyticsUtils.saveException(new Exception(createFabricMessageInvalidIndex(position)));
            return;
        }
        // Example: tapping adapter position 2 looks up options[1]. If that label was already
        // checked it is removed, otherwise it is appended, and then every row is rebound.
        RouteListAdapter adapter = (RouteListAdapter) recyclerView.getAdapter();
        String selectedItemOfTheCurrentList = adapter.getItem(position);
        putOurRemoveItemInSelectedItens(selectedItemOfTheCurrentList);
        adapter.notifyDataSetChanged();
    }

    private String createFabricMessageInvalidIndex(int position) {

        // The crash report text combines the position with the stored login and company.
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository()
                .retrieveAuthentication();

        String completeMessage = "Tentando selecionar item inválido na lista multipla POSITION -> " + position +
                " User: " + authentication.getUserLogin() + " Company: " + authentication.getCompany();

        return completeMessage;
    }

    private void putOurRemoveItemInSelectedItens(String selectedItemOfTheCurrentList) {

        // A label is added only when it is absent, so each label appears at most once and remove
        // drops the only copy.
        if (selectedItens.contains(selectedItemOfTheCurrentList)) {
            selectedItens.remove(selectedItemOfTheCurrentList);
        } else {
            selectedItens.add(selectedItemOfTheCurrentList);
        }

    }

    public void throwExceptionIfObrigatoryFieldsWasNotFilled(final String selectedValue) throws ObligatoryFieldNotFilledException {
        // Only a required step rejects a blank value. With nothing checked, prepareStepValue
        // yields an empty string, which fails here, while an optional step goes on with it.
        if (listStep.isRequired() && (selectedValue == null || selectedValue.trim().length() == 0)) {
            throw new ObligatoryFieldNotFilledException();
        }
    }

    public final String getTypedValue() {
        return applicationModel.getTypedValue();
    }

    /**
     * The value is built and checked before anything else happens, so a failed check stores
     * nothing. Only after that is the value stored in the model, the resource updated and the step
     * run.
     */
    protected void executeTaskWithSelectedItem() {
        try {
            String stepValue = prepareStepValue();
            throwExceptionIfObrigatoryFieldsWasNotFilled(stepValue);
            applicationModel.setTypedValue(stepValue);
            verifyResource(stepValue);
            listStep.executeCurrentStep(stepValue, this);

        } catch (ObligatoryFieldNotFilledException e) {
            showMessageError(R.string.online_check_list_required);
        }
    }

    private String prepareStepValue() {
        // Every item is followed by a semicolon, including the last. Checking A then B gives
        // "A;B;", and no selection gives "".
        StringBuilder result = new StringBuilder();

        for (String item : selectedItens) {
            result.append(item);
            result.append(';');
        }

        return result.toString();
    }

    private void verifyResource(String value) {

        if (listStep.isResourceActivity()) {

            Resource actualResource = applicationModel.getActualResource();
            if (actualResource.isDepletable()) {
                RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
                ResourceRepository resourceRepository = repositoryFactory.createResourceRepository();

                // The joined value, e.g. "A;B;", is handed on one option a line, as removeOption
                // takes it. This happens only for depletable resources in a resource step.
                actualResource.removeOption(value.replace(';', '\n'));
                // Persists the resource after its options were removed.
                resourceRepository.save(actualResource);
            }
        }
    }

    protected void loadListItems() {
        List<String> itens = listStep.getItens();
        addItems(itens);
    }

    protected void addItems(List<String> itens) {
        // Items are appended, so repeated calls grow the list rather than replace it.
        options.addAll(itens);

        onLoadList();

        // An empty list in a resource step still shows the empty screen, along with a short toast.
        if (itens.isEmpty() && listStep.isResourceActivity()) {
            Toast.makeText(this, R.string.no_resource_was_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void onLoadList() {
        // The adapter is built before "back" is removed, but it shares the options list, so the
        // removal shows after the notify that follows.
        setAdapterRoutList();
        removeBackRouteIfNecessary(options);
        routeListAdapter.notifyDataSetChanged();
    }

    @Override
    protected String getStepTitle() {
        // Example: an interpolated title "RESOURCE:Tools" yields "Tools"; titles without that
        // prefix are returned whole.
        String titleOfStep = TextUtil.putInterpolationString(listStep.getTitle());

        if (titleOfStep.startsWith("RESOURCE:")) {
            return titleOfStep.substring(9);  // strip the "RESOURCE:" prefix
        }

        return titleOfStep;
    }

    @Override
    protected void putTitleOnToolbar() {
        // override to do nothing
    }

    @Override
    protected void putStepTitle() {
        // override to do nothing
    }

    private void removeBackRouteIfNecessary(List<String> items) {
        // Removes only the first entry equal to "back", and does nothing if there is none.
        items.remove("back");
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (mMaxScrollSize == 0)
            mMaxScrollSize = appBarLayout.getTotalScrollRange();


        // Example: an offset of -60 with a range of 200 gives 60 * 100 / 200 = 30. That is at
        // least 20, so the top button shrinks and the bottom one grows. While the range is still
        // zero the percentage stays 0.
        int currentScrollPercentage = mMaxScrollSize == 0 ? 0 : (Math.abs(verticalOffset)) * 100
                / mMaxScrollSize;

        if (currentScrollPercentage >= PERCENTAGE_TO_SHOW_IMAGE) {
            if (!mIsImageHidden) {
                mIsImageHidden = true;
                ViewCompat.animate(fab).scaleY(0).scaleX(0).start();
                ViewCompat.animate(fabBottom).scaleY(1).scaleX(1).start();
            }
        }

        if (currentScrollPercentage < PERCENTAGE_TO_SHOW_IMAGE) {
            if (mIsImageHidden) {
                mIsImageHidden = false;
                ViewCompat.animate(fab).scaleY(1).scaleX(1).start();
                ViewCompat.animate(fabBottom).scaleY(0).scaleX(0).start();
            }
        }

        // These two checks settle states where both buttons have the same scale, for example
        // before any animation has run. If both are full size the bottom one is shrunk, and if
        // both are zero it is grown.
        if (fab.getScaleY() == 1 && fabBottom.getScaleY() == 1) {
            ViewCompat.animate(fabBottom).scaleY(0).scaleX(0).start();
        }

        if (fab.getScaleY() == 0 && fabBottom.getScaleY() == 0) {
            ViewCompat.animate(fabBottom).scaleY(1).scaleX(1).start();
        }

    }
}
