/*
 * Shows a pickable list of customers, loading them from the repository twenty rows at a time and
 * fetching the next page when the list is scrolled to its last item. A search bar, shown or hidden
 * from the options menu, holds a query that switches the repository call to its filtered form. The
 * offset is shared state: getItems advances it after each non-empty page, and resetSearch sets it
 * back to zero before reloading, so a new query starts from the first page. Tapping a customer
 * returns it to the caller as the activity result and closes the screen.
 */
package com.alteren.osmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.persistence.CustomerRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ListCustomersResources extends ListCustomers {

    /**
     * Page size sent to the repository, and also the step by which offset moves after each
     * non-empty page.
     */
    private static final int LIMIT = 20;

    private EditText editTextSearch;
    private ViewGroup searchLayout;
    private String searchQuery = "";
    /**
     * Static, so every instance of this screen shares one flag; it is set only while addMoreItems
     * is fetching a page.
     */
    private static boolean running;

    /**
     * Row index of the next page to request.
     */
    private int offset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                int idx;
                try {
                    idx = linearLayoutManager.findLastVisibleItemPosition();
                    // Fires when the last adapter row is visible, for example position 19 when 20
                    // rows are loaded. Scrolling at the bottom fires this repeatedly, and each
                    // call attempts another page.
                    if (idx == customerAdapter.getItemCount()-1) {
                        addMoreItems();
                    }
                } catch (Exception e) {
                    // Failures here, such as a layout manager that is not a LinearLayoutManager,
                    // are reported instead of breaking the scroll callback.
                    FirebaseCrashlyticsUtils.saveException(e);
                }
            }
        });
        searchLayout = findViewById(R.id.search_layout);
        editTextSearch = (EditText) findViewById(R.id.edit_text_search);
        findViewById(R.id.button_search).setOnClickListener(view -> {
            // The query is captured only when the search button is pressed, not while the user
            // types.
            searchQuery = editTextSearch.getText().toString();
            resetSearch();
        });
        findViewById(R.id.button_cancel).setOnClickListener(view -> {
            editTextSearch.setText("");
            // An empty query makes getItems fall back to the unfiltered paging call.
            searchQuery = "";
            resetSearch();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // Toggles the search bar between visible and gone.
            if (searchLayout.getVisibility() == View.GONE) {
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                searchLayout.setVisibility(View.GONE);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void addMoreItems() {
        if (!running) {
            running = true;
            // getItems moves offset forward as a side effect, so the next call continues after
            // this page.
            List<Customer> customers = getItems();
            customerAdapter.addAll(customers);
            running = false;
        }
    }

    @Override
    public void onClickItem(Customer clickedElement) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Stored as Serializable under the key "Customer", which is how OSSearch reads it back in
        // onActivityResult.
        bundle.putSerializable("Customer", clickedElement);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public List<Customer> getItems() {
        CustomerRepository customerRepository = RepositoryFactory.getInstance().createCustomerRepository();
        List<Customer> customers = new ArrayList<>();
        // If the repository throws, the list stays empty and offset is not advanced.
        try {
            if (searchQuery.isEmpty()) {
                customers = customerRepository.getCustomersPagination(LIMIT, offset);
            } else {
                customers = customerRepository.getCustomersPagination(searchQuery, LIMIT, offset);

            }
        } catch (Exception e) {
            FirebaseCrashlyticsUtils.saveException(e);
        }
        // Offset advances by LIMIT even when a page is short. For example, offset 0 with 20 rows
        // returned gives 20, so the next call asks for rows 20 to 39. An empty page leaves offset
        // unchanged.
        if (!customers.isEmpty()) {
            offset += LIMIT;
        }
        return customers;
    }

    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void resetSearch() {
        // Offset must be reset before loadCustomers runs, so that the reload starts at the first
        // page of the new query.
        offset = 0;
        loadCustomers();
        searchLayout.setVisibility(View.GONE);
        closeKeyboard();
    }
}
