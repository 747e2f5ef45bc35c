/*
 * Shows a paged, searchable list of resource data cards for a workflow step, and lets the user
 * select cards, edit them and move quantities between two of their fields, then serialises the
 * chosen cards to JSON for the step. onCreate finds the schema by the step's resource name and
 * builds one search box per visible filter. It then counts the items and loads the first page;
 * scrolling loads further pages of LIMIT_DATA rows by raising offset. The adapter sends checkbox,
 * edit and decrement taps back to the activity through three callback interfaces, and these fill
 * the selected and updated maps. The edit screen returns its card through an activity result
 * launcher, and the fab turns both maps into the step value with generateValue.
 */
package com.alteren.osmobile.ui.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alteren.osmobile.OnClickDecrement;
import com.alteren.osmobile.OnEditClick;
import com.alteren.osmobile.OnSelectedChange;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.kernel.steps.DynamicResourceStep;
import com.alteren.osmobile.model.resourceDynamic.ResourceDataCard;
import com.alteren.osmobile.model.resourceDynamic.ResourceField;
import com.alteren.osmobile.model.resourceDynamic.ResourceFilter;
import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.EndlessRecyclerViewScrollListener;
import com.alteren.osmobile.util.HashMapUtils;
import com.alteren.osmobile.util.ResourceDataCardFacade;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;
import com.alteren.osmobile.util.taskcontrol.PrimeSimpleTask;
import com.alteren.osmobile.util.taskcontrol.PrimeTaskResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class DynamicResourceList extends BaseStepActivity<DynamicResourceStep> implements OnEditClick, OnSelectedChange, OnClickDecrement {

    /**
     * Page size passed to each getData call, and the amount added to offset for every
     * scroll-triggered page.
     */
    private static final int LIMIT_DATA = 20;
    /**
     * Backing list shared by reference with the adapter: loads append to it and edits replace
     * entries in place, so the adapter must be notified after each change.
     */
    private final List<ResourceDataCard> dynamicDataList = new ArrayList<>();
    /**
     * Maps each visible filter to its search box; hidden filters get no entry, so only visible
     * ones can narrow a load.
     */
    private final HashMap<ResourceFilter, EditText> searchFields = new HashMap<>();
    /**
     * Edited or decremented cards keyed by list position; a position changed twice keeps only the
     * latest card, and the map's size is the count shown by updateStatusView.
     */
    private final HashMap<Integer, ResourceDataCard> dynamicDataListUpdated = new HashMap<>();
    /**
     * Selected cards keyed by identifier, so checking the same card again does not add it twice.
     */
    private final HashMap<String, ResourceDataCard> dynamicDataListSelected = new HashMap<>();
    private TextView textViewNumberItemsUpdated;
    private View noResourceWasFoundLayout;
    private ResourceMetadataSchema resourceMetadataSchema;
    private ActivityResultLauncher<Intent> metadataResultLauncher;
    /**
     * Row offset of the next page; a new search resets it to 0.
     */
    private int offset = 0;
    /**
     * Count taken from ResourceDataCardFacade.count once at creation; a filtered search does not
     * recompute it.
     */
    private int totalItems = 0;
    private DynamicDataAdapter dynamicAdapter;
    private DynamicResourceStep dynamicResourceStep;
    /**
     * Position of the card sent to the edit screen, read back when the result arrives; only one
     * edit is tracked at a time.
     */
    private int editedPosition = 0;
    private ViewGroup dynamicallySearchView;
    private ViewGroup dynamicallySearchViewElements;
    /**
     * Card last checked; in simple-selection mode it is unchecked when another card is chosen.
     */
    private ResourceDataCard lastSelectedResourceCard;
    private int lastSelectedResourceCardPosition;

    /**
     * Wires the views, the endless-scroll pager, the adapter and the buttons, then loads the
     * schema. The search boxes are built before the first load, so filter default values already
     * narrow the first page. The count and the first page are fetched only when a schema exists.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_resource_list);

        final Toolbar toolbarView = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbarView);

        textViewNumberItemsUpdated = this.findViewById(R.id.text_view_itens_updated);

        final RecyclerView recyclerViewList = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerViewList.setLayoutManager(mLayoutManager);
        recyclerViewList.setItemAnimator(new DefaultItemAnimator());
        recyclerViewList.addOnScrollListener(
                new EndlessRecyclerViewScrollListener(mLayoutManager) {
                    @Override
                    public void onLoadMore(int page, int itemsAtList, RecyclerView view) {
                        // A new page is requested only while the stored total is at least the
                        // listener's item count; e.g. totalItems 45 and 40 items moves offset from
                        // 20 to 40 and appends the next page.
                        if (totalItems >= itemsAtList) {
                            offset += LIMIT_DATA;
                            loadMetadataList();
                        }
                    }
                }
        );

        // The activity serves as the edit, selection and decrement callback, and the adapter reads
        // dynamicDataList directly.
        dynamicAdapter = new DynamicDataAdapter(dynamicDataList, this, this, this);
        recyclerViewList.setAdapter(dynamicAdapter);

        View noMetadataLayout = findViewById(R.id.no_metadata_layout);
        noResourceWasFoundLayout = findViewById(R.id.no_resource_was_found_layout);
        View body = findViewById(R.id.body);

        dynamicallySearchView = findViewById(R.id.layout_search_dynamic);
        dynamicallySearchViewElements = findViewById(R.id.layout_search_dynamic_elements);

        dynamicResourceStep = getBasicStep();

        // The proceed button runs the step with an empty value, without looking at any selection.
        findViewById(R.id.proceed_button).setOnClickListener(v -> dynamicResourceStep.executeCurrentStep("", DynamicResourceList.this));
        // A search restarts paging: offset returns to 0 and the list is emptied before the load,
        // so rows from the previous query are not mixed in. The panel is hidden and the keyboard
        // closed at once.
        findViewById(R.id.button_search).setOnClickListener(v -> {
            offset = 0;
            dynamicDataList.clear();
            loadMetadataList();
            dynamicallySearchView.setVisibility(View.GONE);
            dismissKeyboard();
        });

        String resourceName = dynamicResourceStep.getSettings().getResourceName();
        resourceMetadataSchema = RepositoryFactory.getInstance().createResourceMetadataRepository()
                .findResourceByName(resourceName);
        createSearchViewDynamically();


        // Without a schema the body is hidden and nothing is loaded; searchFields also stays
        // empty, because createSearchViewDynamically returns early.
        if (resourceMetadataSchema == null) {
            body.setVisibility(View.GONE);
            noMetadataLayout.setVisibility(View.VISIBLE);
        } else {
            totalItems = ResourceDataCardFacade.count(resourceMetadataSchema);
            loadMetadataList();
        }

        // Needs at least one card marked to proceed. For an exhaustible schema the selected cards
        // are first deleted and recorded as excluded, then the value is built and the step is
        // executed.
        findViewById(R.id.fab).setOnClickListener(v -> {
            if (isThereAtLeastOneItemSelected()) {
                if (checksIsExhaustible()) {
                    ResourceDataCardFacade.deleteByIdAndAddExcludedRepository(dynamicDataListSelected.values(), resourceMetadataSchema);
                }

                String value = generateValue();
                dynamicResourceStep.executeCurrentStep(value, DynamicResourceList.this);
            } else {
                showMessageToastLong(R.string.select_at_leat_one_register);
            }
        });


        // Registered during onCreate, as activity result launchers must be registered before the
        // activity starts; edit results go to editMetadataResult.
        metadataResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::editMetadataResult);

        // Shows the initial updated count, zero at this point.
        updateStatusView();
    }

    /**
     * Applies a card returned by the edit screen: marks it updated, replaces the entry at
     * editedPosition, refreshes that row, records it as updated and saves it. A non-OK result,
     * such as a back press, changes nothing. A missing extra or card throws through
     * requireNonNull.
     */
    private void editMetadataResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {

            Bundle extras = Objects.requireNonNull(result.getData()).getExtras();
            ResourceDataCard metadata = (ResourceDataCard) Objects.requireNonNull(extras).getSerializable("ResourceDataCard");
            Objects.requireNonNull(metadata).setUpdated(true);

            dynamicDataList.set(editedPosition, metadata);
            dynamicAdapter.notifyItemChanged(editedPosition);

            dynamicDataListUpdated.put(editedPosition, metadata);
            ResourceDataCardFacade.saveData(metadata);

            updateStatusView();
        }
    }

    /**
     * True when any loaded card reports isThisDatashouldProceedToSDRStep; only cards already paged
     * in are checked.
     */
    private boolean isThereAtLeastOneItemSelected() {
        for (ResourceDataCard resourceDataCard : this.dynamicDataList) {
            if (resourceDataCard.isThisDatashouldProceedToSDRStep()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hides the soft keyboard from the window of each search field; with no filters nothing
     * happens.
     */
    private void dismissKeyboard() {
        for (EditText field : this.searchFields.values()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
    }

    /**
     * True when at least one search box has text; if every box is empty, the load is unfiltered.
     */
    private boolean isASolidSearchField() {
        for (ResourceFilter resourceFilter : this.searchFields.keySet()) {
            String param = Objects.requireNonNull(this.searchFields.get(resourceFilter)).getText().toString();
            if (param.length() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fetches one page and appends it inside executeTask, then in processAfterTask toggles the
     * empty view and refreshes the adapter.
     */
    private void loadMetadataList() {
        PrimeSimpleTask taskRunnable = new PrimeSimpleTask() {
            @Override
            public PrimeTaskResult executeTask() {
                if (isASolidSearchField()) {
                    // Passes the whole searchFields map and the current offset, so a page fetched
                    // while scrolling uses whatever text is in the boxes at that moment.
                    dynamicDataList.addAll(ResourceDataCardFacade.getData(searchFields, resourceMetadataSchema, LIMIT_DATA, offset));
                } else {
                    // Null filters request an unfiltered page.
                    dynamicDataList.addAll(ResourceDataCardFacade.getData(null, resourceMetadataSchema, LIMIT_DATA, offset));
                }

                return new PrimeTaskResult();
            }

            @Override
            public void processAfterTask(PrimeTaskResult taskResult) {
                // The empty view shows only when the whole list is empty, not when just this page
                // added nothing.
                noResourceWasFoundLayout.setVisibility(View.GONE);

                if (dynamicDataList.isEmpty()) {
                    noResourceWasFoundLayout.setVisibility(View.VISIBLE);
                }

                // Full refresh, since any number of rows may have been appended.
                dynamicAdapter.notifyDataSetChanged();
            }

            @Override
            public void processAfterFailTask(PrimeAndroidAppException taskFailException) {

            }
        };

        executeTask(taskRunnable);
    }

    /**
     * Opens the quantity sheet for the tapped card. The sheet changes the card in place. On
     * dismissal the row is refreshed and the card is recorded as updated at that position, even
     * when no quantity changed.
     */
    @Override
    public void onClickDecrement(final int position, ResourceDataCard resourceDataCard) {

        BottomSheetDialogFragment bottomSheetDialogFragment = new DecrementBottomSheetDialogFragment(resourceDataCard,
                new OnCompletion() {
                    @Override
                    public void done(ResourceDataCard resourceDataCardParam) {
                        dynamicAdapter.notifyItemChanged(position);
                        dynamicDataListUpdated.put(position, resourceDataCardParam);
                    }
                });
        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
    }

    /**
     * Adds one EditText per visible filter, with the filter's label as hint and its default value
     * as text when it has one.
     */
    private void createSearchViewDynamically() {
        ResourceMetadataSchema resourceMetadataParam = resourceMetadataSchema;
        if (resourceMetadataParam == null) {
            return;
        }

        for (ResourceFilter resourceFilter : resourceMetadataParam.getFilters()) {

            if (!resourceFilter.getConfiguration().isVisible()) {
                continue;
            }

            // Inflated with a null parent, so the layout's own root params are ignored and addView
            // applies the container's default params.
            EditText editText = (EditText) getLayoutInflater().inflate(R.layout.edit_text_pure, null);
            editText.setHint(resourceFilter.getConfiguration().getLabel());
            if (resourceFilter.getConfiguration().hasDefaultValue()) {
                editText.setText(resourceFilter.getConfiguration().getDefaultValue());
            }

            dynamicallySearchViewElements.addView(editText);
            searchFields.put(resourceFilter, editText);
        }
    }

    /**
     * Titles the action bar with the workflow name; requireNonNull throws if no support action bar
     * is set.
     */
    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        Objects.requireNonNull(this.getSupportActionBar()).setTitle(dynamicResourceStep.getWorkflowRuntime().getWorkflowName());
    }

    /**
     * Builds the step value from the updated cards first, then adds the selected cards not among
     * them, matched by identifier. E.g. updated {A} and selected {A, B} gives [A, B]. With nothing
     * updated, only the selected cards are sent.
     */
    private String generateValue() {
        // Copy the values view: a HashMap values view does not support addAll
        Collection<ResourceDataCard> results = new ArrayList<>(this.dynamicDataListUpdated.values());
        if (results.isEmpty()) {
            results = this.dynamicDataListSelected.values();
        } else {
            // A selected card that was also edited is sent once, as edited.
            HashMap<String, ResourceDataCard> selectedNotUpdated = new HashMap<>(this.dynamicDataListSelected);
            for (ResourceDataCard updated : this.dynamicDataListUpdated.values()) {
                selectedNotUpdated.remove(updated.getIdentifier());
            }
            results.addAll(selectedNotUpdated.values());
        }

        List<HashMap<String, String>> resultsDataToJson = new ArrayList<>();
        for (ResourceDataCard result : results) {
            HashMap<String, String> fieldsMap = result.getResourceDatas();

            // The selected-quantity entry is the sheet's working amount; it is left out, while the
            // balance field the sheet lowered is kept.
            fieldsMap.remove(result.getDecrementerSelectedFieldName());

            resultsDataToJson.add(fieldsMap);
        }

        // Serialises a list of field maps, one per card, in the order built above.
        return DataSerializer.getInstance().toJson(resultsDataToJson);
    }

    /**
     * Stores the position so editMetadataResult knows which entry to replace. It then opens
     * DynamicResourceEdit with the card in the extras, under the key the result handler reads
     * back.
     */
    @Override
    public void onClickEdit(final int position, ResourceDataCard resourceDataCard) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("ResourceDataCard", resourceDataCard);
        editedPosition = position;

        Intent intent = new Intent(this, DynamicResourceEdit.class);
        intent.putExtras(bundle);

        metadataResultLauncher.launch(intent);
    }

    /**
     * False when no schema was found, so the fab never deletes in that case.
     */
    public boolean checksIsExhaustible() {
        return resourceMetadataSchema != null && resourceMetadataSchema.isExhaustible();
    }

    /**
     * The card sets the mode: multiple selection keeps every checked card, simple selection keeps
     * only the latest one.
     */
    @Override
    public void onSelectedChange(int position, ResourceDataCard resourceDataCard, boolean isSelected) {
        if (resourceDataCard.isMultipleSelection()) {
            treatMultipleSelection(position, resourceDataCard, isSelected);
        } else {
            treatSimpleSelection(position, resourceDataCard, isSelected);
        }
    }

    /**
     * Checking adds the card and makes it the last selected. Unchecking removes it and clears the
     * last card only once the selection becomes empty.
     */
    private void treatMultipleSelection(int position, ResourceDataCard resourceDataCard, boolean isSelected) {
        if (isSelected) {
            selectAResourceDataCard(resourceDataCard, true);

            lastSelectedResourceCard = resourceDataCard;
            lastSelectedResourceCardPosition = position;

            dynamicDataListSelected.put(resourceDataCard.getIdentifier(), resourceDataCard);
        } else {
            dynamicDataListSelected.remove(resourceDataCard.getIdentifier());

            selectAResourceDataCard(resourceDataCard, false);

            if (dynamicDataListSelected.isEmpty()) {
                lastSelectedResourceCard = null;
            }
        }
    }

    /**
     * Checking a card unchecks the previous one, refreshes its row, and makes this card the only
     * entry in dynamicDataListSelected.
     */
    private void treatSimpleSelection(int position, ResourceDataCard resourceDataCard, boolean isSelected) {
        if (isSelected) {
            if (lastSelectedResourceCard != null) {
                lastSelectedResourceCard.changeSelectionValue(false);
                dynamicAdapter.notifyItemChanged(lastSelectedResourceCardPosition);
            }

            lastSelectedResourceCard = resourceDataCard;
            lastSelectedResourceCardPosition = position;

            dynamicDataListSelected.clear();
            dynamicDataListSelected.put(resourceDataCard.getIdentifier(), resourceDataCard);
        }

        selectAResourceDataCard(resourceDataCard, isSelected);
    }

    private void selectAResourceDataCard(ResourceDataCard resourceDataCard, boolean isSelected) {
        resourceDataCard.changeSelectionValue(isSelected);
    }

    /**
     * Shows how many positions are in the updated map.
     */
    private void updateStatusView() {
        textViewNumberItemsUpdated.setText(getString(R.string.itens_updated, String.valueOf(dynamicDataListUpdated.size())));
    }

    /**
     * Adds a back item with id 3 when the step allows a route back. The search menu is added only
     * when the schema has a non-empty filter list; a schema with no filters gets no search action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getBasicStep().isRouteBackThere()) {
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_back).setIcon(R.drawable.ic_link_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (resourceMetadataSchema != null) {
            List<ResourceFilter> resourceFilters = resourceMetadataSchema.getFilters();
            if (resourceFilters != null && !resourceFilters.isEmpty()) {
                getMenuInflater().inflate(R.menu.menu_search, menu);
            }
        }

        return true;
    }

    /**
     * The search action toggles the dynamic search panel; every item is also passed on to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_search) {
            enableOrDisableSearchView();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void enableOrDisableSearchView() {
        if (dynamicallySearchView.getVisibility() == View.VISIBLE) {
            dynamicallySearchView.setVisibility(View.GONE);
        } else {
            dynamicallySearchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the decrement sheet on dismissal, with the card it changed.
     */
    public interface OnCompletion {
        void done(ResourceDataCard resourceDataCard);
    }

    /**
     * Bottom sheet that moves units between a card's balance field and its selected-quantity
     * field. Each minus returns one unit to the balance and each plus takes one, so the two values
     * keep the same sum. The card is changed in place and reported through OnCompletion when the
     * sheet closes.
     */
    public static class DecrementBottomSheetDialogFragment extends BottomSheetDialogFragment {

        private final ResourceDataCard resourceDataCard;
        private final OnCompletion onCompletion;

        /**
         * Used when the framework recreates the sheet with its activity. The card and the callback
         * went with the old activity, so the sheet closes at once.
         */
        public DecrementBottomSheetDialogFragment() {
            this(null, null);
        }

        public DecrementBottomSheetDialogFragment(ResourceDataCard resourceDataCard, OnCompletion onCompletion) {
            this.resourceDataCard = resourceDataCard;
            this.onCompletion = onCompletion;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A sheet without a card turns off its dialog before dismissing, so no dialog is set
            // up that would read the null card.
            if (resourceDataCard == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        /**
         * Reports the card on every dismissal, whether from the done button, a swipe down or a
         * touch outside; a sheet built without a callback reports nothing.
         */
        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);

            if (onCompletion != null) {
                onCompletion.done(resourceDataCard);
            }
        }

        @Override
        public void setupDialog(final Dialog dialog, int style) {

            super.setupDialog(dialog, style);
            View contentView = View.inflate(getContext(), R.layout.decrementer_dialog, null);
            dialog.setContentView(contentView);

            ((TextView) contentView.findViewById(R.id.text_view_label)).setText(resourceDataCard.getDecrementerFieldLabelSelectedComplete());

            final TextView textViewQuantity = contentView.findViewById(R.id.text_view_quantity);
            // The "0" default keeps the later parseInt calls from failing when no quantity has
            // been stored yet.
            textViewQuantity.setText(HashMapUtils.getOrDefault(resourceDataCard.getResourceDatas(), resourceDataCard.getDecrementerSelectedFieldName(), "0"));

            contentView.findViewById(R.id.button_minus).setOnClickListener(v -> {
                // The quantity is read from the displayed text, not from the card's map.
                int quantity = Integer.parseInt(textViewQuantity.getText().toString());
                // Stops at zero; e.g. selected 1 with balance 4 becomes 0 and 5, and a further tap
                // does nothing.
                if (quantity > 0) {
                    quantity--;
                    String quantityNew = String.valueOf(quantity);
                    textViewQuantity.setText(quantityNew);

                    String decrementFieldName = 
                            resourceDataCard.getDecrementerField().getName();

                    resourceDataCard.getResourceDatas().put(resourceDataCard.getDecrementerSelectedFieldName(), quantityNew);

                    String balance = resourceDataCard.getResourceDatas().get(decrementFieldName);
                    // Throws if the card has no balance value under the decrementer field's name.
                    int balanceInteger = Integer.parseInt(Objects.requireNonNull(balance));
                    balanceInteger++;

                    resourceDataCard.getResourceDatas().put(decrementFieldName, String.valueOf(balanceInteger));
                }
            });

            contentView.findViewById(R.id.button_plus).setOnClickListener(v -> {
                ResourceField resourceField = resourceDataCard.getDecrementerField();
                // The balance is read from the card on each tap; e.g. balance 1 with selected 2
                // becomes 0 and 3, and the next tap shows the limit toast instead.
                int balanceNumber = Integer.parseInt(Objects.requireNonNull(resourceDataCard.getResourceDatas().get(resourceField.getName())));
                int quantitySelected = Integer.parseInt(textViewQuantity.getText().toString());

                if (balanceNumber > 0) {
                    quantitySelected++;
                    textViewQuantity.setText(String.valueOf(quantitySelected));
                    balanceNumber--;

                    resourceDataCard.getResourceDatas().put(resourceField.getName(), String.valueOf(balanceNumber));
                    resourceDataCard.getResourceDatas().put(resourceDataCard.getDecrementerSelectedFieldName(), String.valueOf(quantitySelected));
                } else {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.limit, Toast.LENGTH_SHORT).show();
                }
            });

            contentView.findViewById(R.id.button_done).setOnClickListener(v -> dismiss());

            // The content's parent is the sheet container inside a CoordinatorLayout; the callback
            // is added to its behavior so that dragging the sheet hidden also dismisses the
            // fragment.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();

            CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

            if (behavior instanceof BottomSheetBehavior) {
                ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
            }

        }

        /**
         * Dismisses on the hidden state, which in turn fires onDismiss and the completion
         * callback.
         */
        private final BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        };
    }


    /**
     * Shows each card with an optional checkbox, decrementer panel and edit area. Taps are passed
     * to the three callbacks with the holder's position at click time.
     */
    public static class DynamicDataAdapter extends RecyclerView.Adapter<DynamicDataAdapter.MyViewHolder> {

        private final List<ResourceDataCard> dataList;
        private final OnSelectedChange onSelectedChange;
        private final OnEditClick onEditClick;
        private final OnClickDecrement onClickDecrement;

        public DynamicDataAdapter(List<ResourceDataCard> dataList, OnEditClick onEditClick, OnSelectedChange onSelectedChange, OnClickDecrement onClickDecrement) {
            this.dataList = dataList;
            this.onSelectedChange = onSelectedChange;
            this.onEditClick = onEditClick;
            this.onClickDecrement = onClickDecrement;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_row_resource, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {

            // Binding also writes to the card: the selected-quantity key gets the config default
            // when it is absent.
            final ResourceDataCard metadata = dataList.get(position);

            if (metadata.isUpdated()) {
                holder.viewUpdatedData.setVisibility(View.VISIBLE);
            } else {
                holder.viewUpdatedData.setVisibility(View.GONE);
            }

            holder.textViewValue.setText(metadata.toPreparedString());

            ResourceField selectionField = metadata.getSelectionField();
            if (selectionField == null) {
                holder.checkBoxSelect.setVisibility(View.GONE);
            } else {
                String label = (String) selectionField.getConfiguration().get("label");

                holder.checkBoxSelect.setVisibility(View.VISIBLE);
                holder.checkBoxSelect.setText(label);
                // Each bind sets the checkbox from the card's own selection text, so a recycled
                // row never keeps another card's state.
                Boolean isSelected = toBool(metadata.getSelection());
                holder.checkBoxSelect.setChecked(isSelected);
                holder.checkBoxSelect.setOnClickListener(view -> {
                    CompoundButton checkBox = (CompoundButton) view;
                    // Uses the position at click time, not the bound one, so a row that moved
                    // after binding reports where it is now.
                    onSelectedChange.onSelectedChange(holder.getBindingAdapterPosition(), metadata, checkBox.isChecked());
                });
            }

            ResourceField decrementerfield = metadata.getDecrementerField();
            if (decrementerfield == null) {
                holder.viewDecrement.setVisibility(View.GONE);
            } else {
                HashMap decrementerConfig = decrementerfield.getConfiguration();

                // E.g. label "Stock" and labelSelected "taken" give "Stock taken"; a missing key
                // appears as "null" in the text.
                String labelDecrementerSelected = (String) decrementerConfig.get("label") + " " + (String) decrementerConfig.get("labelSelected");
                String labelDecrementerAvailable = (String) decrementerConfig.get("label") + " " + (String) decrementerConfig.get("labelAvailable");

                holder.textViewDecrementValueAvailable.setText(metadata.getDecrementerValue());
                holder.textViewDecrementLabelAvailable.setText(labelDecrementerAvailable);

                String decrementerFieldValueToBeSelected = HashMapUtils.getOrDefault(
                        metadata.getResourceDatas(),
                        metadata.getDecrementerSelectedFieldName(),
                        (String) decrementerConfig.get("default")
                );


                // Writes the chosen value back, so after the first bind the key exists and later
                // binds show the sheet's value instead of the default.
                metadata.getResourceDatas().put(metadata.getDecrementerSelectedFieldName(), decrementerFieldValueToBeSelected);
                holder.textViewDecrementValueSelected.setText(decrementerFieldValueToBeSelected);
                holder.textViewDecrementLabelSelected.setText(labelDecrementerSelected);

                holder.viewDecrement.setOnClickListener(view -> onClickDecrement.onClickDecrement(holder.getBindingAdapterPosition(), metadata));
            }

            if (metadata.isPossibleToEdit()) {
                holder.viewEdit.setVisibility(View.VISIBLE);
            } else {
                holder.viewEdit.setVisibility(View.GONE);
            }

            // The edit listener is attached even when the edit area is hidden.
            holder.buttonEdit.setOnClickListener(view -> onEditClick.onClickEdit(holder.getBindingAdapterPosition(), metadata));
        }

        /**
         * Boolean.valueOf gives true only for "true" in any letter case, and false for null or any
         * other text.
         */
        private Boolean toBool(String value) {
            try {
                return Boolean.valueOf(value);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Finds each row view once when the holder is created, so binding only sets values and
         * listeners.
         */
        public static class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView textViewDecrementValueAvailable;
            public TextView textViewDecrementLabelAvailable;
            public TextView textViewDecrementValueSelected;
            public TextView textViewDecrementLabelSelected;
            public View viewDecrement;
            public View viewAndVersion;
            public View viewUpdatedData;
            public TextView textViewId;
            public TextView textViewVersion;
            public TextView textViewValue;
            public Button buttonEdit;
            public CheckBox checkBoxSelect;
            public View viewEdit;

            public MyViewHolder(View view) {
                super(view);

                textViewDecrementValueAvailable = view.findViewById(R.id.text_view_decrementer_value_available);
                textViewDecrementLabelAvailable = view.findViewById(R.id.text_view_decrementer_label_available);

                textViewDecrementValueSelected = view.findViewById(R.id.text_view_decrementer_value_selected);
                textViewDecrementLabelSelected = view.findViewById(R.id.text_view_decrementer_label_selected);

                viewDecrement = view.findViewById(R.id.view_decrementer);
                viewAndVersion = view.findViewById(R.id.view_id_and_version);
                viewUpdatedData = view.findViewById(R.id.view_updated_status);
                textViewId = view.findViewById(R.id.text_view_id);
                textViewVersion = view.findViewById(R.id.text_view_version);
                textViewValue = view.findViewById(R.id.text_view_value);
                buttonEdit = view.findViewById(R.id.button_edit);
                checkBoxSelect = view.findViewById(R.id.checkbox_select);
                viewEdit = view.findViewById(R.id.view_edit);
            }
        }
    }
}
