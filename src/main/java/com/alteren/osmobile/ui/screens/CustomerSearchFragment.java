/*
 * Collects up to six customer search filters, checks them, sends a search to the customer web
 * service and opens the customer list with the results. onCreateView binds the fields and builds
 * the progress dialog; onClickSearch shows that dialog before the request, and the listener
 * dismisses it on success or error. The listener holds the fragment only weakly and checks it
 * before each use. On a non-empty result it clears some fields and opens the list, directly or for
 * a result, depending on the host activity's extras. Cancelling the progress dialog finishes the
 * host activity.
 */
package com.alteren.osmobile.ui.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.alteren.osmobile.ListCustomers;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.RestWebServiceCustomer;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;
import com.alteren.osmobile.util.ValidateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CustomerSearchFragment extends CustomerFragmentBase {

    private EditText editTextName;
    private EditText editTextCode;
    private EditText editTextDocument;
    private EditText editTextGroup;
    private EditText editTextCategory;
    private EditText editTextCity;
    /**
     * Created once in onCreateView and shared with the response listener, which dismisses it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.client_search_material_design, container, false);

        editTextName = view.findViewById(R.id.edit_text_name);
        editTextCode = view.findViewById(R.id.edit_text_code);
        editTextDocument = view.findViewById(R.id.edit_text_cpf_or_cnpj);
        editTextGroup = view.findViewById(R.id.edit_text_group);
        editTextCategory = view.findViewById(R.id.edit_text_category);
        editTextCity = view.findViewById(R.id.edit_text_city);

        view.findViewById(R.id.fab_bottom_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSearch();
            }

        });
        // Must run during view creation, because onClickSearch calls show() on this dialog and
        // would throw while it is still null.
        loadDialogProgress();

        return view;
    }

    /**
     * The cancel callback goes to onClickCancelRequest, so cancelling the wait dialog closes the
     * whole host activity. The pending request is not stopped here.
     */
    private void loadDialogProgress() {
        mProgressDialog = DialogBuilder.createDialogProgressSimple(getActivity(), getString(R.string.please_wait),
                true, new DialogBuilder.ProgressCallback() {
                    @Override
                    protected void onCancel(DialogInterface dialog) {
                        onClickCancelRequest();
                    }
                });
        mProgressDialog.setIndeterminate(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fields stay null until onCreateView has run. Clearing errors on each resume drops
        // validation messages left over from an earlier visit.
        if (editTextName != null
                && editTextCode != null
                && editTextDocument != null
                && editTextGroup != null
                && editTextCategory != null
                && editTextCity != null) {

            editTextName.setError(null);
            editTextCode.setError(null);
            editTextDocument.setError(null);
            editTextGroup.setError(null);
            editTextCategory.setError(null);
            editTextCity.setError(null);
        }
    }

    public void onClickCancelRequest() {
        getActivity().finish();
    }

    public void onClickSearch() {
        // Nothing is sent when the base-class check on the six fields returns false.
        if (!isObrigatoryFieldsFilledJustOne(editTextCode, editTextDocument, editTextName, editTextGroup,
                editTextCategory, editTextCity)) {
            return;
        }

        // Empty input passes. Non-empty input must satisfy the CPF or the CNPJ check.
        if (!documentIsValid(editTextDocument.getText().toString())) {
            return;
        }

        RestWebServiceCustomer.CustomerSearchRequest customer = createCustomerObject();

        mProgressDialog.show();

        // The listener gets this fragment through a weak reference, so a slow request does not
        // keep a destroyed fragment reachable.
        RestWebServiceCustomer.getInstance().searchCustomers(customer, new CustomerSearchHttpResponseListener(this));
    }

    /**
     * Takes the raw text of every field, including empty strings, without trimming. The
     * constructor takes name first and code second, which differs from the order the fields are
     * read.
     */
    private RestWebServiceCustomer.CustomerSearchRequest createCustomerObject() {
        String code = editTextCode.getText().toString();
        String name = editTextName.getText().toString();
        String cpfOrCnpj = editTextDocument.getText().toString();
        String group = editTextGroup.getText().toString();
        String category = editTextCategory.getText().toString();
        String city = editTextCity.getText().toString();

        return new RestWebServiceCustomer.CustomerSearchRequest(name, code, cpfOrCnpj, group, category, city);
    }

    /**
     * Request code 1 lets the opened list return a result to this screen.
     */
    public void goToActivityForResult(Bundle bundle) {
        goToNextScreen(ListCustomers.class, bundle, 1);
    }

    /**
     * Only the emptiness test trims. The validators get the untrimmed text, so "  123" is checked
     * with its spaces. A failing document shows its own toast, so callers just return.
     */
    public boolean documentIsValid(String document) {
        // an empty document is accepted, because the field is optional
        if (!document.trim().isEmpty()) {
            boolean isValidCpf = ValidateUtil.isValidCpf(document);
            boolean isValidCnpj = ValidateUtil.isValidCnpj(document);

            if (!(isValidCpf || isValidCnpj)) {
                Toast.makeText(getActivity(), R.string.cpf_or_cnpj_invalid, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * These overrides only forward to the base class.
     */
    @Override
    protected void goToNextScreen(Class<? extends Activity> next, Bundle bundle, int requestCode) {
        super.goToNextScreen(next, bundle, requestCode);
    }

    @Override
    public void goToNextScreen(Class<? extends Activity> next, Bundle bundle) {
        super.goToNextScreen(next, bundle);
    }

    public void goToListCustomers(Bundle bundle) {
        goToNextScreen(ListCustomers.class, bundle);
    }

    private void cleanEditTexts(EditText...editTexts) {
        for (EditText editText : editTexts) {
            editText.setText("");
        }
    }

    /**
     * Clears only code, document and name; group, category and city keep their text after a
     * successful search.
     */
    private void cleanEditTexts() {
        cleanEditTexts(editTextCode, editTextDocument, editTextName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the activity, and the event is still passed on to the base
        // class.
        if (item.getItemId() == android.R.id.home)
            getActivity().finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it holds no implicit reference to the fragment; only the weak reference below
     * links them.
     */
    private static class CustomerSearchHttpResponseListener implements HttpResponseListener<String> {
        WeakReference<CustomerSearchFragment> weakReferenceCSF;

        public CustomerSearchHttpResponseListener(CustomerSearchFragment customerSearchAcessory) {
            this.weakReferenceCSF = new WeakReference<>(customerSearchAcessory);
        }

        @Override
        public void success(String object) {
            final CustomerSearchFragment customerSearchAcessory = weakReferenceCSF.get();

            // Dismissing the dialog and reading the activity need a live, attached fragment.
            // Otherwise the response is dropped.
            if (customerSearchAcessory == null || !customerSearchAcessory.isAdded()) return;

            customerSearchAcessory.mProgressDialog.dismiss();

            // A body that fails to parse comes back as an empty list, so it shows the "no clients
            // found" toast rather than an error.
            List<Customer> customers = toObject(object);
            if (customers.isEmpty()) {
                Toast.makeText(customerSearchAcessory.getContext(),
                        R.string.no_clients_found,
                        Toast.LENGTH_LONG).show();
            } else {
                customerSearchAcessory.cleanEditTexts();

                final RestWebServiceCustomer.ResponseCustomers object1 =
                        new RestWebServiceCustomer.ResponseCustomers(customers);

                Bundle bundle = customerSearchAcessory.serializableCustomerForBundle(object1);

                Bundle extras = null;
                // requireActivity() throws when the fragment is detached. In that case nothing is
                // opened.
                try {
                    extras = customerSearchAcessory.requireActivity().getIntent().getExtras();
                } catch (Exception ignore) {
                    return;
                }

                // Bundle.getInt returns 0 for a missing key. With no extras the list opens
                // normally. With set_result_activity = 1 it opens for a result and passes the flag
                // on. With extras but any other value, no screen opens.
                if (extras == null) {
                    customerSearchAcessory.goToListCustomers(bundle);
                } else {
                    if (extras.getInt("set_result_activity") == 1) {
                        bundle.putInt("set_result_activity", 1);
                        customerSearchAcessory.goToActivityForResult(bundle);
                    }
                }
            }
        }

        /**
         * Parses the JSON body into a list of Customer. Any exception is recorded in Crashlytics
         * and an empty list is returned.
         */
        private List<Customer> toObject(String object) {
            List<Customer> customers;
            try {
                customers = DataSerializer.getInstance().toObject(object, new TypeReference<List<Customer>>() {});
            } catch (Exception e) {
                FirebaseCrashlyticsUtils.saveException(e);
                customers = new ArrayList<>();
            }
            return customers;
        }

        @Override
        public void error(String msg) {
            final CustomerSearchFragment customerSearchAcessory = weakReferenceCSF.get();

            // Unlike success, only a null fragment is skipped here. A failure while showing the
            // toast is recorded instead of being thrown.
            if (customerSearchAcessory == null) return;

            customerSearchAcessory.mProgressDialog.dismiss();
            try {
                Toast.makeText(customerSearchAcessory.getContext(), R.string.fail_to_connect_try_again, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                FirebaseCrashlyticsUtils.saveException(e);
            }
        }

    }

}
