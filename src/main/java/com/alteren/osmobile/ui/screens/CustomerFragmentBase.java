/*
 * Shared helpers for the customer fragments: starting screens with a bundle, ending the host
 * activity with a result, checking required text fields and packing customers into bundles. Every
 * helper works through getActivity(), so the fragment must be attached to an activity when they
 * are called.
 */
package com.alteren.osmobile.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.RestWebServiceCustomer;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.util.EditTextUtil;

public abstract class CustomerFragmentBase extends Fragment {

    protected void goToNextScreen(Class<? extends Activity> activity, Bundle bundle) {
        Intent i = new Intent(getActivity(), activity);
        i.putExtras(bundle);
        getActivity().startActivity(i);
    }

    protected void goToNextScreen(Class<? extends Activity> activity, Bundle bundle, int requestCode) {
        Intent i = new Intent(getActivity(), activity);
        i.putExtras(bundle);
        // Started from the host activity, so the result goes to that activity's onActivityResult
        // rather than the fragment's.
        getActivity().startActivityForResult(i, requestCode);
    }

    protected void finalizeActivityForResult(Bundle resultBundle) {
        Intent i = new Intent();
        i.putExtras(resultBundle);
        // Finishes with RESULT_FIRST_USER (value 1) rather than RESULT_OK, so the caller must test
        // for that code.
        getActivity().setResult(Activity.RESULT_FIRST_USER, i);
        getActivity().finish();
    }

    /**
     * Every field is checked rather than stopping at the first empty one, so all empty fields are
     * marked. Whitespace-only text counts as empty, and with no fields the result is true.
     */
    protected boolean isObrigatoryFieldsFilled(EditText... editTexts) {
        boolean isFiliedOk = true;

        for (EditText currentEditText : editTexts) {
            if (currentEditText.getText().toString().trim().length() == 0) {
                EditTextUtil.setError(currentEditText, getActivity().getString(R.string.obrigatory_field));
                isFiliedOk = false;
            } else {
                EditTextUtil.cleanError(currentEditText);
            }
        }

        return isFiliedOk;
    }

    /**
     * Passes as soon as any one field has non-blank text, which clears the errors on all of them.
     * For example, fields "" and "  " both get marked and false is returned. With no fields the
     * result is true.
     */
    protected boolean isObrigatoryFieldsFilledJustOne(EditText... editTexts) {
        boolean isFiliedNotEmpty = true;

        for (EditText currentEditText : editTexts) {
            if (currentEditText.getText().toString().trim().length() > 0) {
                cleanErrorAllEditText(editTexts);
                return isFiliedNotEmpty;
            }
        }

        for (EditText currentEditText : editTexts) {
            if (currentEditText.getText().toString().trim().length() == 0) {
                isFiliedNotEmpty = false;
                EditTextUtil.setError(currentEditText, getString(R.string.obrigatory_field));
            } else {
                EditTextUtil.cleanError(currentEditText);
            }
        }

        return isFiliedNotEmpty;
    }

    protected void cleanErrorAllEditText(EditText... editTexts) {
        for (EditText currentEditText : editTexts) {
            EditTextUtil.cleanError(currentEditText);
        }
    }

    protected Bundle serializableCustomerForBundle(RestWebServiceCustomer.ResponseCustomers responseCustomer) {
        final Bundle b = new Bundle();
        // The key is the class's simple name, "ResponseCustomers", which the receiving screen must
        // use to read it back.
        b.putSerializable(RestWebServiceCustomer.ResponseCustomers.class.getSimpleName(), responseCustomer);
        return b;
    }

    protected Bundle serializableCustomerForBundle(Customer clickedElement) {
        final Bundle b = new Bundle();
        // Uses the same "Customer" key that the map entry fragment uses for its result bundle.
        b.putSerializable("Customer", clickedElement);
        return b;
    }
}
