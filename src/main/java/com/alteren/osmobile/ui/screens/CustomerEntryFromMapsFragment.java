/*
 * Customer entry form used from a map screen. It shows no options menu and fills the address
 * fields from a geocoded Address. When launched from the map, a successful save returns the
 * customer to the caller instead of following the base flow. The fields, state list and country
 * buttons it writes to are inherited from CustomerEntryFragment.
 */
package com.alteren.osmobile.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.RestWebServiceCustomer;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.CountryStateFacade;

public class CustomerEntryFromMapsFragment extends CustomerEntryFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //do nothing
    }

    public void loadAddress(Address address) {
        // A null address leaves the form untouched.
        if (address == null) return;
        editTextCity.setText(address.getSubAdminArea());
        editTextStreet.setText(address.getThoroughfare());
        editTextNeighborhood.setText(address.getSubLocality());
        editTextPostalCode.setText(address.getPostalCode());
        String number = address.getSubThoroughfare();
        // Ranged house numbers keep only their first part, e.g. "120-130" becomes "120". A null
        // number is passed straight to setText.
        if (number != null && number.contains("-")) {
            number = number.split("-")[0];
        }
        editTextNumber.setText(number);
        // The country's listener loads its states, so it is checked before the state is looked up.
        if ("BR".equalsIgnoreCase(address.getCountryCode())) {
            radioButtonBrazil.setChecked(true);
        } else {
            radioButtonColombia.setChecked(true);
        }

        int index = -1;
        // The first state whose name equals the admin area, ignoring case, is selected. With no
        // match the spinner keeps its current selection.
        for (CountryStateFacade.State state : currentListState) {
            if (state.getName().equalsIgnoreCase(address.getAdminArea())) {
                index = currentListState.indexOf(state);
                break;
            }
        }

        if (index != -1) {
            spinnerUF.setSelection(index);
        }
    }

    protected void httpSucess(RestWebServiceCustomer.StatusRequest statusRequest) {
        if (isComeFromMap) {
            Toast.makeText(getContext(), R.string.register_save_with_success, Toast.LENGTH_SHORT).show();
            Intent i = new Intent();
            Bundle b = new Bundle();
            // c is the same object as the customer field, so setting the id also updates the
            // fragment's customer.
            final Customer c = customer;
            c.setId(statusRequest.getIdCustomer());

            // Only a non-zero id from the server is saved to the local repository. The customer is
            // returned either way, under the "Customer" key with RESULT_OK.
            if (c.getId() != 0) {
                RepositoryFactory.getInstance().createCustomerRepository().saveCustomer(c);
            }
            b.putParcelable("Customer", c);

            i.putExtras(b);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        } else {
            super.httpSucess(statusRequest);
        }
    }
}
