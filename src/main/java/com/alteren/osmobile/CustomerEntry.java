/*
 * Chooses the entry fragment to host. For a map location, it asks FetchAddressIntentService for
 * the address through a ResultReceiver bound to this instance. addressPending turns true when a
 * request goes out and false when its answer arrives, and it is kept in the saved state. After
 * recreation, a request still unanswered is sent again, because the old instance's receiver drops
 * its answer. The FragmentManager restores the fragment itself, so it is looked up, never added
 * twice.
 */
package com.alteren.osmobile;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.alteren.osmobile.service.FetchAddressIntentService;
import com.alteren.osmobile.ui.screens.CustomerEntryFragment;
import com.alteren.osmobile.ui.screens.CustomerEntryFromMapsFragment;

/**
 * Screen of one customer. CustomerEntryFragment reads the mode from this activity's extras: a
 * "Customer" with "edit_customer" true edits it, false shows it, and no customer registers a new
 * one. Opened from the map with a "Location" extra, it hosts CustomerEntryFromMapsFragment, whose
 * address fields are filled from the reverse-geocoded location and which returns the saved
 * customer as the result.
 */
public class CustomerEntry extends BaseActivityAlteRen {

    /**
     * Non-null only when the map fragment is hosted; the address answer is delivered to it.
     */
    private CustomerEntryFromMapsFragment customerEntryFromMapsFragment;
    private boolean addressPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_entry);
        Toolbar toolbar = (Toolbar) findViewById(R.id.m_tool_bar);
        Utils.prepareActionBar(toolbar, this, getString(R.string.customers));

        Bundle extras = getIntent().getExtras();
        // The Location extra alone selects map mode. Without extras or without that key, the plain
        // form is hosted.
        Location location = extras != null ? (Location) extras.getParcelable("Location") : null;
        if (savedInstanceState != null) {
            // Fields start empty in a recreated instance, so the reference to the restored map
            // fragment is read back from the container.
            androidx.fragment.app.Fragment current = getSupportFragmentManager().findFragmentById(R.id.customer_entry_container);
            if (current instanceof CustomerEntryFromMapsFragment) {
                customerEntryFromMapsFragment = (CustomerEntryFromMapsFragment) current;
            }
            // Only a request still unanswered when the state was saved is sent again; an answered
            // one is not repeated.
            if (location != null && savedInstanceState.getBoolean("address_pending")) {
                startGetAddressService(location);
            }
            // Returning here keeps a second fragment from being added over the restored one.
            return;
        }
        CustomerEntryFragment fragment;
        if (location != null) {
            customerEntryFromMapsFragment = new CustomerEntryFromMapsFragment();
            fragment = customerEntryFromMapsFragment;
        } else {
            fragment = new CustomerEntryFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.customer_entry_container, fragment)
                .commit();
        if (location != null) {
            startGetAddressService(location);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tells the next instance whether the last address request still had no answer.
        outState.putBoolean("address_pending", addressPending);
    }

    private void startGetAddressService(Location location) {
        addressPending = true;
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        // The Handler takes the current thread's looper, so this must be called on the main thread
        // for the answer to arrive there.
        intent.putExtra(FetchAddressIntentService.RECEIVER, new AddressResultReceiver(new Handler()));
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, location);
        FetchAddressIntentService.enqueueWork(this, intent);
    }

    /**
     * Gets the address of the map location on the UI thread: fills the form or shows why none was
     * found.
     */
    private class AddressResultReceiver extends ResultReceiver {

        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // An answer to a request made by a destroyed instance is dropped; the recreated
            // instance has resent it from its saved flag.
            if (isDestroyed()) {
                return;
            }
            addressPending = false;
            // On failure the form is left untouched and the service's message is shown instead.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                android.location.Address address = resultData.getParcelable(FetchAddressIntentService.RESULT_ADDRESS_KEY);
                customerEntryFromMapsFragment.loadAddress(address);
            } else {
                Toast.makeText(CustomerEntry.this, resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
