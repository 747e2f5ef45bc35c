/*
 * Shows a list step's options as tappable rows with a search filter, and runs the step with the
 * first row the user taps. onCreate loads the step's items into options, copies them into
 * listItems and shows an adapter over that copy. Each search query builds a fresh adapter over the
 * matching subset. A row shows a done icon when the task reports its variable|option pair as used
 * and the step does not clear old values. For menu steps, treatMenuList saves or trims the task's
 * current route key, and the app bar offset swaps between two logos.
 */
package com.alteren.osmobile.ui.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.alteren.osmobile.R;
import com.alteren.osmobile.TaskListMapAdapter.OnDataSelected;
import com.alteren.osmobile.kernel.steps.ListStep;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListUniqueSelectionActivity<T extends ListStep> extends BaseStepActivity<T> implements OnDataSelected {

    protected RecyclerView recyclerView;
    /**
     * The adapter currently shown. Each search replaces it and then notifies it.
     */
    protected RecyclerView.Adapter recyclerViewAdapter;
    protected LinearLayoutManager linearLayoutManager;

    protected T listStep;
    protected Task task;

    protected View imageButtonAddResourceList;

    protected ArrayList<String> options = new ArrayList<>();
    protected RouteListAdapter routeListAdapter = null;

    /**
     * Set by the first row tap and checked on every later one, so only the first tap goes on to
     * run the step.
     */
    private boolean isProcessing;
    private AppBarLayout appBarLayout;
    /**
     * The full, unfiltered options without "back". Search always filters from this list, never
     * from the last filtered view.
     */
    private List<String> listItems = new ArrayList<>();

    /**
     * Row 0 is the header, titled by getStepTitle, so adapter position p shows items.get(p - 1)
     * and the count is one larger than the item list.
     */
    protected class RouteListAdapter extends HeaderAdapter<String> {

        public RouteListAdapter(Context context, OnDataSelected onDataSelected, List<String> items) {
            super(context, onDataSelected, items);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolderItem(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.main_menu_view, parent, false);
            return new ViewHolderItem(v);
        }

        @Override
        public void onBindViewHolderItem(RecyclerView.ViewHolder holder, final int position) {
            ViewHolderItem item = (ViewHolderItem) holder;
            String itemName = items.get(position - 1);
            // Example: variable "color" and option "Red" ask the task about "color|Red". The done
            // icon shows only when that key is used and the step keeps old values.
            String variableWithSeparation = listStep.getVariable() + "|";
            String variableWithOptionsItem = variableWithSeparation + itemName;

            if (task.isUsed(variableWithOptionsItem, listStep.isMenuList()) && !listStep.isClearOldValue()) {
                item.imageView.setImageResource(R.drawable.go_ok);
            } else {
                item.imageView.setImageResource(R.drawable.ic_label_black_24dp);
            }

            item.textView.setText(itemName);
        }

        @Override
        public String getHeaderTitle() {
            return getStepTitle();
        }

        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        @Override
        public String getItem(int position) {
            return items.get(position - 1);
        }

        private void treatOnDataSelectedIfNecessary(View v, int position) {
            // Taps that report NO_POSITION, for example while the row is being removed or rebound,
            // are dropped.
            if (position != RecyclerView.NO_POSITION && onDataSelected != null) {
                onDataSelected.onDataSelected(v, position);
            }
        }

        public class ViewHolderItem extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView textView;

            public ViewHolderItem(View view) {
                super(view);
                // The position is read at click time, so it matches the row even after the list
                // changes.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        treatOnDataSelectedIfNecessary(v, getAdapterPosition());

                    }
                });
                imageView = (ImageView) view.findViewById(R.id.ImageView01);
                textView = (TextView) view.findViewById(R.id.menu_name);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.list_view_unique_selection);
            isProcessing = false;
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            imageButtonAddResourceList = findViewById(R.id.add_image_button);
            appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            // The logo listener is attached first. The step and task must then be loaded before
            // loadListItems and treatMenuList read them.
            appBarLayoutChanged();
            createInstancesOfInfraClasses();
            loadListItems();
            configureActionBar();

            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbarLayout.setTitle(listStep.getWorkflowRuntime().getWorkflowName());
            // Copies options after onLoadList has already removed "back".
            listItems.addAll(options);
            // Replaces the adapter set by loadListItems. This one, over listItems (the options
            // without "back"), is what the user sees and what search rebuilds.
            setRecyclerViewLayout(listItems);

            // Runs after the list is shown, so the route changes here do not alter which options
            // were loaded.
            treatMenuList();
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
            goToMainMenu();
        }

    }

    private void appBarLayoutChanged() {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Offsets below -187 or above 0 show logo1 and hide logo2; every other offset
                // shows logo2 and hides logo1.
                if (verticalOffset < -187 || verticalOffset > 0) {
                    chaneLogoVisibility(R.id.logo2, R.id.logo1);
                } else {
                    chaneLogoVisibility(R.id.logo1, R.id.logo2);
                }
            }
        });
    }

    protected void treatMenuList() {
        // usedRoutes is changed in place and also set back on the task.
        HashMap<String, String> usedRoutes = task.getUsedRoutes();
        String currentRoutes = task.getCurrentRoute().getRoutes();
        String key = task.getCurrentRoute().getKey();

        // For a menu step whose key already contains "variable|", the key is cut just before it,
        // also dropping the character before it when there is one; otherwise the current routes
        // are saved under the key. Example: key "a|x;menu|y" with variable "menu" finds index 4,
        // cuts at 3 and gives "a|x".
        if (listStep.isMenuList()) {
            int idRepeatedMenuPosition = key.indexOf(listStep.getVariable() + "|");
            if (idRepeatedMenuPosition >= 0) {
                int cutPosition;
                if (idRepeatedMenuPosition > 0) {
                    cutPosition = idRepeatedMenuPosition - 1;
                } else {
                    // At index 0 the cut is also 0, which leaves an empty key.
                    cutPosition = idRepeatedMenuPosition;
                }
                key = key.substring(0, cutPosition);
            } else {
                usedRoutes.put(key, currentRoutes);
                task.setUsedRoutes(usedRoutes);
            }

            // Only menu steps clear the current route before it is set again below.
            task.clearCurrentRoute();
        }

        // Restores the routes saved under the key, which may have been shortened above, or an
        // empty string when none were saved.
        String menuList = usedRoutes.containsKey(key) ? usedRoutes.get(key) : "";

        task.setCurrentRoutes(key, menuList);
    }

    /**
     * Cria menu de ação ao menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_list, menu);

        // When there is a back route, a back item with id 3 is added. This class handles only the
        // search item in onOptionsItemSelected and passes everything else to super.
        if (isThereBackRoute()) {
            MenuItem menuItem = menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_back);
            menuItem.setIcon(R.drawable.ic_link_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        final MenuItem menuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setQueryHint(getString(R.string.type_here_to_filter));

        // Both a submit and each keystroke refilter the list. Returning false lets the SearchView
        // carry on with its default handling.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return searchForAnItemInTheRecyclerView(s);
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return searchForAnItemInTheRecyclerView(s);
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);

        return true;
    }


    private void chaneLogoVisibility(int visibilityGone, int visibityVisible) {
        findViewById(visibilityGone).setVisibility(View.GONE);
        findViewById(visibityVisible).setVisibility(View.VISIBLE);
    }

    private boolean searchForAnItemInTheRecyclerView(String s) {
        List<String> newListItems = new ArrayList<>();

        for (String listItem : listItems) {
            // Matching is a case-insensitive substring test, so an empty query keeps every item.
            if (listItem.toUpperCase().contains(s.toUpperCase())) {
                newListItems.add(listItem);
            }
        }

        // Each query builds a new layout manager and adapter, so the scroll position resets.
        setRecyclerViewLayout(newListItems);
        recyclerViewAdapter.notifyDataSetChanged();

        return false;
    }

    private void setRecyclerViewLayout(List<String> stringsToSetRecyclerViewLayout) {
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerViewAdapter = new RouteListAdapter(getApplicationContext(), this, stringsToSetRecyclerViewLayout);
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_search) {
            // Collapses the app bar when the search action is chosen.
            appBarLayout.setExpanded(false);
        }

        return super.onOptionsItemSelected(item);
    }

    private void createInstancesOfInfraClasses() {
        listStep = getBasicStep();
        task = getTask();
    }

    @Override
    public void onDataSelected(View view, int position) {
        if (isProcessing) {
            return;
        }

        isProcessing = true;

        RouteListAdapter adapter = (RouteListAdapter) recyclerView.getAdapter();
        // The adapter currently set, which may be a filtered one, maps the tapped position back to
        // its label.
        String selectedItemFromTheList = adapter.getItem(position);

        executeTaskWithSelectedItem(selectedItemFromTheList);
    }

    private void throwExceptionIfObligatoryFieldsWereNotFilled(String selectedItemFromTheList) throws ObligatoryFieldNotFilledException {
        if (listStep.isRequired() && (selectedItemFromTheList == null || selectedItemFromTheList.trim().length() == 0)) {
            throw new ObligatoryFieldNotFilledException();
        }
    }

    protected void executeTaskWithSelectedItem(String selectedItemFromTheList) {
        try {
            // A required step given a blank label shows an error instead of running.
            throwExceptionIfObligatoryFieldsWereNotFilled(selectedItemFromTheList);
            listStep.executeCurrentStep(selectedItemFromTheList, this);

        } catch (ObligatoryFieldNotFilledException e) {
            showMessageError(R.string.online_check_list_required);
        }
    }

    @Override
    protected String getStepTitle() {
        return TextUtil.putInterpolationString(listStep.getTitle());
    }

    protected void loadListItems() {
        List<String> itens = listStep.getItens();
        addItems(itens);
    }

    protected void addItems(List<String> itens) {
        options.addAll(itens);

        onLoadList();
    }

    public void onLoadList() {
        // "back" is removed after the adapter is built, but the adapter shares the options list.
        setAdapterRoutList();
        removeBackRouteIfNecessary(options);
    }

    private void setAdapterRoutList() {
        routeListAdapter = new RouteListAdapter(this, this, options);
        recyclerView.setAdapter(routeListAdapter);
    }

    @Override
    protected void putTitleOnToolbar() {
        // override to do nothing
    }

    @Override
    protected void putStepTitle() {
        // override to do nothing
    }

    private void removeBackRouteIfNecessary(List<String> options) {
        options.remove("back");
    }
}
