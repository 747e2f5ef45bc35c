/*
 * Shows the customer list passed in the launch extras, loading it through an AsyncTask into a
 * filterable RecyclerView adapter. Tapping a row either returns that customer to the caller, when
 * the extras set set_result_activity to 1, or toggles the row open to show its action buttons. The
 * buttons send the customer as a Parcelable to offline model creation, to service order search, or
 * to the customer entry screen for viewing or editing. The search box filters the adapter on every
 * keystroke against each customer's toString text.
 */
package com.alteren.osmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.communication.RestWebServiceCustomer.ResponseCustomers;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ListCustomers extends AppCompatActivity implements CustomerClickListener {
    public static final String EDIT_CUSTOMER_PARAM = "edit_customer";
    protected CustomerAdapter customerAdapter;
    protected RecyclerView recyclerView;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_list_two);

        progressBar = findViewById(R.id.progress_bar);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        Utils.prepareActionBar(toolbar, this, getTitle().toString());

        recyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        // Starts with no customers; the AsyncTask fills the list through setItems.
        customerAdapter = new CustomerAdapter(getApplicationContext(), null, this);
        recyclerView.setAdapter(customerAdapter);
        loadCustomers();
    }

    protected void loadCustomers() {
        new AsyncTaskLoadCustomer(this).execute();
    }

    private void showEmptyViewIfNecessary(List<Customer> customerList) {
        View viewEmptyState = findViewById(R.id.view_empty);

        if(customerList.isEmpty()) {
            viewEmptyState.setVisibility(View.VISIBLE);
        } else {
            viewEmptyState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickCreateOS(Customer item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("Customer", item);
        // Unlike viewing or editing, these navigations finish this screen after starting the next
        // one.
        sendCostumerToNextScreenAndFinish(OfflineModelList.class, bundle);
    }

    @Override
    public void onClickEditCustomer(Customer item) {
        // The same CustomerEntry screen serves both cases; only the EDIT_CUSTOMER_PARAM flag
        // differs.
        showCustomer(item, true);
    }

    @Override
    public void onClickViewCustomer(Customer item) {
        showCustomer(item, false);
    }

    private void showCustomer(Customer item, boolean isCustomerEdit) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("Customer", item);
        bundle.putBoolean(EDIT_CUSTOMER_PARAM, isCustomerEdit);
        Intent intent = new Intent(this, CustomerEntry.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClickListOS(Customer item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("Customer", item);
        sendCostumerToNextScreenAndFinish(OSSearch.class, bundle);
    }

    private void sendCostumerToNextScreenAndFinish(Class<? extends Activity> clazz, Bundle bundle) {
        sendCustomerToNextScreen(clazz, bundle);
        finish();
    }

    private void sendCustomerToNextScreen(Class<? extends Activity> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClickItem(Customer item) {
        if(hasToReturnResult()) {
            finalizeActivityForResult(configureBundle(item));
        } else {
            // Expansion state lives on the Customer itself, and the full rebind makes setData show
            // or hide the action row.
            item.toggleExpand();
            customerAdapter.notifyDataSetChanged();
        }
    }

    private void finalizeActivityForResult(Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // Result code 1 is what the caller receives; the customer travels as a Serializable under
        // "Customer", unlike the Parcelable used for navigation.
        setResult(1, intent);
        finish();
    }

    private Bundle configureBundle(Customer clickedElement) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Customer", clickedElement);

        return bundle;
    }

    protected boolean hasToReturnResult() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is absent, so only an explicit 1 switches to result
            // mode.
            int isActivityForResult = extras.getInt("set_result_activity");
            if (isActivityForResult == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from the background task; missing extras or a wrong type throw there and are caught,
     * giving an empty list.
     */
    public List<Customer> getItems() {
        Bundle bundle = getIntent().getExtras();
        ResponseCustomers responseCustomers = (ResponseCustomers) bundle.getSerializable(ResponseCustomers.class.getSimpleName());
        return responseCustomers.getCustomers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_customer, menu);

        MenuItem menuSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuSearch.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                customerAdapter.filter(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                customerAdapter.filter(s);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Still hands the item to the superclass even after finishing.
        return super.onOptionsItemSelected(item);
    }

    private void loadProgressBar(boolean show) {
        if(show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the bar's space in the layout, whereas GONE would collapse it.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    static class CustomerViewHolder extends RecyclerView.ViewHolder  {
        View itemView;
        ImageButton buttonCreateOS;
        ImageButton buttonEditCustomer;
        ImageButton buttonListOs;
        ImageButton buttonViewCustomer;
        View viewAnimation;
        TextView textViewClientName;
        TextView textViewGroup;
        TextView textViewClientObservation;
        TextView textViewClientCode;
        TextView textViewCategory;
        TextView textViewCity;

        CustomerClickListener customerClickListener;

        private CustomerViewHolder(View itemView, CustomerClickListener customerClickListener) {
            super(itemView);
            this.itemView = itemView;
            this.customerClickListener = customerClickListener;

            buttonCreateOS = itemView.findViewById(R.id.button_create_os_offline);
            buttonListOs = itemView.findViewById(R.id.button_list_os);
            buttonEditCustomer = itemView.findViewById(R.id.edit_customer);
            buttonViewCustomer = itemView.findViewById(R.id.view_customer);
            viewAnimation = itemView.findViewById(R.id.lt_action_button);
            textViewClientName = itemView.findViewById(R.id.text_view_client);
            textViewGroup = itemView.findViewById(R.id.text_view_group);
            textViewClientObservation = itemView.findViewById(R.id.text_view_observation);
            textViewClientCode = itemView.findViewById(R.id.text_view_client_code);
            textViewCategory = itemView.findViewById(R.id.text_view_category);
            textViewCity = itemView.findViewById(R.id.text_view_city);
        }

        /**
         * Listeners are rebound on every bind and capture the current customer, so a recycled
         * holder never routes a click to an earlier row's customer.
         */
        private void setData(final Customer client) {
            textViewClientObservation.setText(client.getDocument());
            textViewClientName.setText(client.getName());
            textViewClientCode.setText(client.getCode());

            if(client.isExpanded()) {
                viewAnimation.setVisibility(View.VISIBLE);
            } else {
                viewAnimation.setVisibility(View.GONE);
            }

            hideTextViewIfEmpty(client.getCustomerGroup(), textViewGroup);
            hideTextViewIfEmpty(client.getCustomerCategory(), textViewCategory);
            // Requires a non-null address on every customer, since the city is read from it
            // directly.
            hideTextViewIfEmpty(client.getAddress().getCity(), textViewCity);

            buttonCreateOS.setOnClickListener(v -> { customerClickListener.onClickCreateOS(client); });
            buttonEditCustomer.setOnClickListener(v -> { customerClickListener.onClickEditCustomer(client); });
            buttonViewCustomer.setOnClickListener(v -> { customerClickListener.onClickViewCustomer(client); });
            buttonListOs.setOnClickListener(v -> { customerClickListener.onClickListOS(client); });
            itemView.setOnClickListener(v -> { customerClickListener.onClickItem(client); });
        }

        /**
         * Null, empty and whitespace-only values all hide the view; otherwise the text is set and
         * the view made visible again, which recycled rows need.
         */
        private void hideTextViewIfEmpty(String stringToCheckToFillUp, TextView textView) {
            if(stringToCheckToFillUp == null || stringToCheckToFillUp.trim().isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(stringToCheckToFillUp);
                textView.setVisibility(View.VISIBLE);
            }
        }

    }

    static class CustomerAdapter extends RecyclerView.Adapter<CustomerViewHolder> {

        private final LayoutInflater mLayoutInflater;
        /**
         * items is the list being shown and filtered; itemsCopy holds the full unfiltered set that
         * filter rebuilds from.
         */
        private List<Customer> items = new ArrayList<>();
        private List<Customer> itemsCopy = new ArrayList<>();
        private final CustomerClickListener customerClickListener;


        public CustomerAdapter(Context context, List<Customer> customers, CustomerClickListener customerClickListener) {
            mLayoutInflater = LayoutInflater.from(context);
            if(customers != null) {
                // Keeps the caller's list itself as items, so later filtering changes that list.
                this.items = customers;
                itemsCopy.addAll(items);
            }
            this.customerClickListener = customerClickListener;
        }

        public void setItems(List<Customer> items) {
            // items is the given list itself and is cleared and refilled by filter, while
            // itemsCopy is a separate snapshot, so clearing items never loses data.
            this.items = items;
            this.itemsCopy = new ArrayList<>(items);
            this.notifyDataSetChanged();
        }

        public void addAll(List<Customer> items) {
            // Only items grows here; itemsCopy is not updated, so the next filter call rebuilds
            // from itemsCopy without these entries.
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        @Override
        public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.client_item, parent, false);
            return new CustomerViewHolder(view, customerClickListener);
        }

        @Override
        public void onBindViewHolder(CustomerViewHolder holder, final int position) {
            holder.setData(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * value must be non-null; matching is a case-insensitive substring search on toString, and
         * an empty query restores the whole list. Example: "ana" matches a customer whose toString
         * contains "Ana".
         */
        public void filter(String value) {
            items.clear();
            if (value.isEmpty()) {
                items.addAll(itemsCopy);
            } else {
                value = value.toLowerCase();
                for (Customer customer : itemsCopy) {
                    if (customer.toString().toLowerCase().contains(value)) {
                        items.add(customer);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    private static class AsyncTaskLoadCustomer extends AsyncTask<Void, Void, List<Customer>> {
        ListCustomers listCustomers;

        public AsyncTaskLoadCustomer(ListCustomers listCustomers) {
            this.listCustomers = listCustomers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The null checks cover a task built with no activity; the constructor is the only
            // place the field is set.
            if(this.listCustomers == null) {
                return;
            }
            this.listCustomers.loadProgressBar(true);
        }

        @Override
        protected List<Customer> doInBackground(Void... params) {
            try {
                // Reads the extras off the main thread, and any exception is reported via
                // FirebaseCrashlyticsUtils instead of crashing.
                if(this.listCustomers != null) {
                    return this.listCustomers.getItems();
                }
            } catch (Exception e) {
                FirebaseCrashlyticsUtils.saveException(e);
            }

            // The empty-list fallback makes onPostExecute show the empty-state view instead of
            // failing.
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<Customer> customerList) {
            super.onPostExecute(customerList);
            if(this.listCustomers == null) {
                return;
            }
            this.listCustomers.loadProgressBar(false);
            // setItems must run before the empty-state check so that the list and the view agree.
            this.listCustomers.customerAdapter.setItems(customerList);
            this.listCustomers.showEmptyViewIfNecessary(customerList);
        }
    }
}
