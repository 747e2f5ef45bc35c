/*
 * Backs a customer form that registers a new customer, edits an existing one or shows one
 * read-only. onCreateView binds the views, then loadCustomer reads the Customer, the edit flag and
 * a Location from the activity's intent extras, picks the entry type and fills the fields from the
 * customer. When the action button is pressed, the form is validated and copied back into the
 * shared customer field. It is then sent through RestWebServiceCustomer with a listener that holds
 * the fragment weakly. The reply leads to one of three outcomes: a success toast with navigation,
 * an alert with the server's message, or a connection-error toast. Up to three e-mail fields are
 * joined with ';' when saved and split again when shown.
 */
package com.alteren.osmobile.ui.screens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.alteren.osmobile.ListCustomers;
import com.alteren.osmobile.OfflineModelList;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.RestWebServiceCustomer;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.model.Address;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.ui.components.DialogBuilder;
import com.alteren.osmobile.util.CountryStateFacade;
import com.alteren.osmobile.util.EditTextUtil;
import com.alteren.osmobile.util.ValidateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CustomerEntryFragment extends CustomerFragmentBase {

    /**
     * Marks a document made by createRandomDocumentValue. isEditCustomerWithoutCPForCPNJ tests for
     * this prefix to skip the CPF/CNPJ check and to hide the document field in edit mode.
     */
    private static final String PROVISIONAL_DOCUMENT_PREFIX = "P";
    private static final String EMAIL_SEPARATOR = ";";
    /**
     * Compared case-insensitively with the status field of the server reply.
     */
    private static final String OK_STATUS = "ok";

    private EditText editTextName, editTextContactName, editTextEmail, editTextEmail2, editTextEmail3,
        editTextPhone, editTextComplement, editTextDocument;

    /**
     * Wrappers of the second and third e-mail fields. Their visibility is the state that
     * onClickAddEmail and onClickRemoveEmail step through.
     */
    private TextInputLayout textInputLayouyEmail2, textInputLayouyEmail3;
    private TextView buttonAddEmail, buttonRemoveEmail;

    /**
     * Label for the list of user IDs linked to the customer. loadIdUsers hides it together with
     * the value when the list is empty.
     */
    private TextView textViewIDUsersLabel;
    private TextView textViewIDUsers;

    private RadioGroup radioGroupCountry;
    protected RadioButton radioButtonBrazil, radioButtonColombia;
    protected EditText editTextCity, editTextNumber, editTextStreet, editTextNeighborhood, editTextPostalCode;
    protected Spinner spinnerUF;
    /**
     * Backed by currentListState, so loadStateSpinner refills that same list and notifies this
     * adapter instead of building a new one.
     */
    protected ArrayAdapter<CountryStateFacade.State> stateAdapter;
    private TextView textViewCategory, textViewGroup;

    /**
     * Set only from a Location extra and kept as strings. When either coordinate is null, the
     * saved address gets "0" for both.
     */
    private String latitude = null;
    private String longitude = null;

    /**
     * Shared by reference with stateAdapter, so it has to be changed in place. Assigning a new
     * list would detach it from the spinner.
     */
    protected List<CountryStateFacade.State> currentListState = new ArrayList<>();
    /**
     * Replaced in loadCustomer by the intent's Customer when one is present. loadCustomerByFields
     * writes the form into it before it is sent, and httpSucess may set its id.
     */
    protected Customer customer = new Customer();
    /**
     * Stays REGISTER unless the intent carries a Customer; the edit_customer flag then picks EDIT
     * or VIEW.
     */
    private CustomerEntryType customerEntryType = CustomerEntryType.REGISTER;
    /**
     * Shown just before the request and dismissed by the reply handlers. Cancelling it cancels the
     * pending request.
     */
    ProgressDialog mProgressDialog;

    /**
     * Set to true when the intent carried a Location.
     */
    protected boolean isComeFromMap = false;

    /**
     * Binds every view before loadCustomer runs, because loading fills these fields and also shows
     * or hides the extra e-mail layouts. The state adapter must exist before
     * loadStateSpinner("BR") fills it, which makes Brazil and its states the default. The last
     * four calls run in a fixed order after all bindings.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.client_entry_material_design, container, false);
        // Pans the window instead of resizing it when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        textViewIDUsersLabel = (TextView) view.findViewById(R.id.text_view_id_users_label);
        textViewIDUsers = (TextView) view.findViewById(R.id.text_view_id_users);

        editTextComplement = (EditText) view.findViewById(R.id.edit_text_complement);
        editTextContactName = (EditText) view.findViewById(R.id.edit_text_contact_name);
        editTextEmail = (EditText) view.findViewById(R.id.edit_text_email);
        // The main e-mail is checked on focus loss even when empty, so leaving it blank marks it
        // invalid. The extra fields skip empty text.
        editTextEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !isValidPattern(editTextEmail.getText().toString())) {
                    editTextEmail.setError(getActivity().getString(R.string.invalid_email));
                }
            }

            private boolean isValidPattern(CharSequence cs) {
                return Patterns.EMAIL_ADDRESS.matcher(cs).matches();
            }
        });
        editTextEmail2 = (EditText) view.findViewById(R.id.edit_text_email2);
        textInputLayouyEmail2 = (TextInputLayout) view.findViewById(R.id.text_input_layouy_email2);
        editTextEmail2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // isInvalidEmail sets the error itself and returns false in every case, so the
                // branch body here does not run.
                if (isInvalidEmail(hasFocus, editTextEmail2)) {
                    editTextEmail2.setError(getActivity().getString(R.string.invalid_email));
                }
            }
        });
        editTextEmail3 = (EditText) view.findViewById(R.id.edit_text_email3);
        textInputLayouyEmail3 = (TextInputLayout) view.findViewById(R.id.text_input_layouy_email3);
        editTextEmail3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (isInvalidEmail(hasFocus, editTextEmail3)) {
                    editTextEmail3.setError(getActivity().getString(R.string.invalid_email));
                }
            }
        });
        buttonAddEmail = (TextView) view.findViewById(R.id.button_add_email);
        buttonAddEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickAddEmail();
            }
        });

        buttonRemoveEmail = (TextView) view.findViewById(R.id.button_remove_email);
        buttonRemoveEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickRemoveEmail();
            }
        });

        editTextPostalCode = (EditText) view.findViewById(R.id.edit_text_postal_code);

        editTextPhone = (EditText) view.findViewById(R.id.edit_text_phone);
        editTextNeighborhood = (EditText) view.findViewById(R.id.edit_text_neighborhood);
        spinnerUF = (Spinner) view.findViewById(R.id.spinner_uf);
        // The adapter keeps currentListState by reference. Later clears and adds in
        // loadStateSpinner appear after notifyDataSetChanged.
        stateAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item, currentListState);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUF.setOnItemSelectedListener(mSpinnerUF);
        spinnerUF.setAdapter(stateAdapter);
        radioButtonBrazil = (RadioButton) view.findViewById(R.id.radio_button_brasil);
        // Brazil is checked before the group listener is attached, so the listener is not involved
        // here; the state list is loaded explicitly on the next line instead.
        radioButtonBrazil.setChecked(true);
        loadStateSpinner("BR");

        radioButtonColombia = (RadioButton) view.findViewById(R.id.radio_button_colombia);
        radioGroupCountry = (RadioGroup) view.findViewById(R.id.radion_nation);
        radioGroupCountry.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the checked button from the group and maps its label to an ISO code.
                // getISOByCountryName returns COL for any label other than the Brazil string.
                int radioCheckedId = radioGroupCountry.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) view.findViewById(radioCheckedId);
                String ISONation =  getISOByCountryName(radioButton.getText().toString());
                loadStateSpinner(ISONation);
            }
        });
        editTextCity = (EditText) view.findViewById(R.id.edit_text_city);
        editTextStreet = (EditText) view.findViewById(R.id.edit_text_streeet);
        editTextDocument = (EditText) view.findViewById(R.id.edit_text_cpf_or_cnpj);

        editTextName = (EditText) view.findViewById(R.id.edit_text_name);
        editTextNumber = (EditText) view.findViewById(R.id.edit_text_number);
        textViewCategory = (TextView) view.findViewById(R.id.text_view_category);
        textViewGroup = (TextView) view.findViewById(R.id.text_view_group);

        View floatingActionButton = view.findViewById(R.id.fab_bottom_add_or_update);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEntry();
            }
        });

        // The progress dialog has to exist before any request is sent.
        // showCategoryAndGroupIfNecessary needs loadCustomer to have run first, since it reads the
        // customer's id.
        loadDialogProgress();
        loadCustomer();
        createOptionsItemSelected();
        showCategoryAndGroupIfNecessary(view);

        return view;
    }

    /**
     * Sets the invalid-email error directly when the field has lost focus, holds non-blank trimmed
     * text and fails the pattern. The result is false in all cases.
     */
    private boolean isInvalidEmail(boolean hasFocus, EditText editTextEmail) {
        String email = editTextEmail.getText().toString().trim();
        if (shouldValidateEmail(hasFocus, email)) {
            if (!isValidPattern(email)) {
                editTextEmail.setError(getActivity().getString(R.string.invalid_email));
            }
        }
        return false;
    }

    private boolean isValidPattern(CharSequence cs) {
        return Patterns.EMAIL_ADDRESS.matcher(cs).matches();
    }

    /**
     * Builds the wait dialog once per view. Its cancel callback calls onClickCancelRequest, which
     * cancels the pending web request.
     */
    private void loadDialogProgress() {
        mProgressDialog = DialogBuilder.createDialogProgressSimple(getActivity(),
                getString(R.string.please_wait), true, new DialogBuilder.ProgressCallback() {
                    @Override
                    protected void onCancel(DialogInterface dialog) {
                        onClickCancelRequest(getView());
                    }
                });
        mProgressDialog.setIndeterminate(false);
    }

    /**
     * The first press shows the second e-mail field and enables removal. The next press shows the
     * third field and disables adding, so at most three e-mail fields are visible.
     */
    public void onClickAddEmail() {
        if (textInputLayouyEmail2.getVisibility() == View.GONE) {
            textInputLayouyEmail2.setVisibility(View.VISIBLE);
            buttonRemoveEmail.setEnabled(true);
        } else {
            textInputLayouyEmail3.setVisibility(View.VISIBLE);
            buttonAddEmail.setEnabled(false);
        }
    }

    /**
     * Reverses onClickAddEmail: the third field goes first, then the second. The text is cleared
     * because prepareEmailToSave reads text regardless of visibility.
     */
    public void onClickRemoveEmail() {
        if (textInputLayouyEmail3.getVisibility() == View.VISIBLE) {
            textInputLayouyEmail3.setVisibility(View.GONE);
            editTextEmail3.setText("");
            buttonAddEmail.setEnabled(true);
        } else {
            textInputLayouyEmail2.setVisibility(View.GONE);
            editTextEmail2.setText("");
            buttonRemoveEmail.setEnabled(false);
        }
    }

    /**
     * Does not use the view argument; it only cancels the singleton client's current request.
     */
    public void onClickCancelRequest(View view) {
        RestWebServiceCustomer.getInstance().cancelRequest();
    }

    /**
     * Only REGISTER and EDIT validate and send; VIEW just closes the activity. Validation throws
     * at the first failing rule, its string resource becomes the toast, and then nothing is copied
     * or sent.
     */
    public void onClickEntry() {
        try {
            if (customerEntryType.isRegisterOrEdit()) {
                validObrigatoryFields();
                loadCustomerByFields();

                // Shown before the call so the reply handlers have an open dialog to dismiss.
                mProgressDialog.show();
                entryCustomerOnWeb();
            } else {
                getActivity().finish();
            }
        } catch (FieldNotFilledProperlyException e) {
            Toast.makeText(getActivity(), e.getError(), Toast.LENGTH_LONG).show();
        }
    }

    private void entryCustomerOnWeb() {
        RestWebServiceCustomer.getInstance().entryCustomer(customer, new ResultRequestEntryCustomer(this));
    }

    /**
     * A customer that already has an id keeps it; a new one (id 0) takes the id the server
     * returned. If the intent has extras, the customer is returned as the activity result only
     * when set_result_activity is 1, and otherwise nothing more happens. Without extras, the
     * customer list screen opens holding just this customer.
     */
    protected void httpSucess(RestWebServiceCustomer.StatusRequest statusRequest) {
        int resourceId = customerEntryType.isEdit() ? R.string.register_update_with_success : R.string.register_save_with_success;
        Toast.makeText(getContext(), resourceId, Toast.LENGTH_SHORT).show();
        if (customer.getId() == 0) {
            customer.setId(statusRequest.getIdCustomer());
        }
        Bundle bundle = serializableCustomerForBundle(customer);

        Bundle extra = getActivity().getIntent().getExtras();
        if (extra != null) {
            int isResultActivity = extra.getInt("set_result_activity");
            if (isResultActivity == 1) {
                finalizeActivityForResult(bundle);
            }
        } else {
            // Wraps the single saved customer in a ResponseCustomers before bundling it for
            // ListCustomers.
            goToListCustomers(serializableCustomerForBundle(new RestWebServiceCustomer.ResponseCustomers(toListCustomer(customer))));
        }
    }

    private List<Customer> toListCustomer(Customer customer) {
        List<Customer> list = new ArrayList<>();
        list.add(customer);
        return list;
    }

    public void goToListCustomers(Bundle bundle) {
        goToNextScreen(ListCustomers.class, bundle);
    }

    /**
     * Shows the server's message in an alert whose positive button only dismisses it; the form
     * stays open with its input.
     */
    private void httpReturnCodeError (RestWebServiceCustomer.StatusRequest statusRequest) {
        DialogBuilder.createDialogAlert(getActivity(), statusRequest.getMessage(), "",
                new DialogBuilder.ButtonCallback() {
                    @Override
                    protected void onPositive(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                });
        mProgressDialog.dismiss();
    }

    /**
     * A null message from the transport falls back to the generic server-connection string.
     */
    private void connectionUnsucessfull(String message) {
        mProgressDialog.dismiss();
        if (message == null) {
            message = getString(R.string.error_conn_server);
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Extra e-mails are checked only after focus leaves and only when the text is not empty; for
     * example, a blank field gets no error.
     */
    private boolean shouldValidateEmail(Boolean hasFocus, String email) {
        return !hasFocus && !email.isEmpty();
    }

    @Override
    protected void finalizeActivityForResult(Bundle bundle) {
        super.finalizeActivityForResult(bundle);
    }

    /**
     * The entry type is reset to REGISTER first and changes only when the intent carries a
     * Customer. In that case edit_customer true gives EDIT, and false or absent gives VIEW.
     * Without any extras, the default new Customer stays and the options menu is not enabled.
     */
    private void loadCustomer() {
        Bundle extra = getActivity().getIntent().getExtras();
        customerEntryType = CustomerEntryType.REGISTER;
        if (extra != null) {
            customer = (Customer) extra.getParcelable("Customer");
            if (customer == null) {
                customer = new Customer();
            } else {
                Boolean isEditCustomer = extra.getBoolean("edit_customer");
                if (isEditCustomer != null) {
                     customerEntryType = isEditCustomer ? CustomerEntryType.EDIT : CustomerEntryType.VIEW;
                }
            }
            // A Location extra means the form was opened from the map. Its coordinates are stored
            // as strings for the saved address.
            Location location = (Location) extra.getParcelable("Location");
            if (location != null) {
                isComeFromMap = true;
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
            }
            // Turns on the options menu whenever extras exist, which makes the offline action
            // available.
            enableCreateOsOffline();
        }
        loadFields();
    }

    /**
     * A customer with id 0 has no server id yet, so both the labels and the values for category
     * and group are hidden.
     */
    private void showCategoryAndGroupIfNecessary(View view) {
        if (customer.getId() == 0) {
            view.findViewById(R.id.text_view_category_label).setVisibility(View.GONE);
            view.findViewById(R.id.text_view_group_label).setVisibility(View.GONE);
            textViewCategory.setVisibility(View.GONE);
            textViewGroup.setVisibility(View.GONE);
        }
    }

    private void enableCreateOsOffline() {
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Fields are filled before they are locked, so VIEW mode still shows the customer's data,
     * read-only.
     */
    private void loadFields() {
        loadFieldsByCustomer();
        setFieldsEditable(customerEntryType.isRegisterOrEdit());
    }

    /**
     * Clears and refills the shared list in place so stateAdapter, which holds the same list,
     * redraws. The country code comes from the radio label or from the stored address.
     */
    private void loadStateSpinner(final String ISONation) {
        List<CountryStateFacade.State> listState = CountryStateFacade.getInstance().getStatesByCountry(ISONation);
        currentListState.clear();
        currentListState.addAll(listState);
        stateAdapter.notifyDataSetChanged();
    }

    /**
     * Compares the label with the localized Brazil string. Every other label, including the
     * Colombia one, returns COL.
     */
    private String getISOByCountryName(String countryName) {
        if (countryName.equals(getString(R.string.Brazil))) {
            return "BR";
        } else {
            return "COL";
        }
    }

    /**
     * A missing address is replaced with an empty one so the setText calls have an object to read.
     * When a country is set, the matching radio is checked, that country's states are loaded and
     * the spinner moves to the customer's state, found by its acronym.
     */
    private void loadFieldsByCustomer() {
        editTextContactName.setText(customer.getContactName());
        editTextEmail.setText(prepareListEmailToShow(customer.getEmail()));
        editTextPhone.setText(customer.getPhone());
        editTextName.setText(customer.getName());
        editTextDocument.setText(customer.getDocument());
        textViewCategory.setText(customer.getCustomerCategory());
        textViewGroup.setText(customer.getCustomerGroup());
        Address address = customer.getAddress();
        if (address == null) {
            address = new Address();
        }
        editTextStreet.setText(address.getStreet());
        editTextCity.setText(address.getCity());
        editTextNumber.setText(address.getNumber());
        editTextNeighborhood.setText(address.getNeighborhood());
        checkNationRadioGroup(address);
        String countryISO = address.getCountry();
        if (countryISO != null) {
            loadStateSpinner(countryISO);
            CountryStateFacade.State stateObj = getStateByIso(address.getState());
            // When no state matches, getStateByIso returns null, indexOf gives -1, and that value
            // is passed to setSelection as is.
            int index = currentListState.indexOf(stateObj);
            spinnerUF.setSelection(index);
        }
        editTextComplement.setText(address.getComplement());
        editTextPostalCode.setText(address.getPostalCode());

        loadIdUsers();
    }

    /**
     * Lists each linked user id on its own line; for example, ids 3 and 7 give "3", a newline,
     * "7", a newline. An empty list hides both the label and the value.
     */
    private void loadIdUsers() {
        StringBuilder iDs = new StringBuilder();
        List<Integer> listIds = customer.getUsers();
        if (listIds.isEmpty()) {
            textViewIDUsers.setVisibility(View.GONE);
            textViewIDUsersLabel.setVisibility(View.GONE);
        } else {
            for (Integer id : listIds) {
                iDs.append(id);
                iDs.append("\n");
            }
            String IDsText = iDs.toString();
            textViewIDUsers.setText(IDsText);
        }
    }

    /**
     * Locks or unlocks the inputs and the country radios. The add and remove e-mail buttons are
     * hidden outside register and edit.
     */
    private void setFieldsEditable(Boolean isEditable) {
        setViewEditable(isEditable, editTextPostalCode, editTextContactName, editTextEmail, editTextPhone,
                editTextName, editTextDocument, editTextStreet, editTextCity, editTextNumber,
                editTextNeighborhood, editTextComplement, editTextPostalCode, spinnerUF);
        int visibility = isEditable ? View.VISIBLE : View.GONE;
        buttonAddEmail.setVisibility(visibility);
        buttonRemoveEmail.setVisibility(visibility);
        radioButtonBrazil.setClickable(isEditable);
        radioButtonColombia.setClickable(isEditable);
        setEditTextDocumentVisibility();
    }

    private void setEditTextDocumentVisibility() {
        // A null document is allowed in edit mode. A customer holding a generated document has
        // the document field hidden.
        if (customerEntryType.isEdit() && isEditCustomerWithoutCPForCPNJ()) {
            editTextDocument.setVisibility(View.GONE);
        }
    }

    /**
     * Sets all three flags on each view, so a locked view neither takes focus nor receives clicks,
     * and it shows as disabled.
     */
    private void setViewEditable(Boolean isEditable, View ... listComponets) {
        for (View view : listComponets) {
            view.setFocusable(isEditable);
            view.setClickable(isEditable);
            view.setEnabled(isEditable);
        }
    }

    /**
     * On each selection, recolors the spinner's first child, the shown item's text view, to the
     * step text color.
     */
    private final AdapterView.OnItemSelectedListener mSpinnerUF = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
            ((TextView) a.getChildAt(0)).setTextColor(ContextCompat.getColor(getContext(), R.color.stepTextColor));
        }

        public void onNothingSelected(AdapterView<?> a) {

        }
    };

    /**
     * Searches the current state list for the acronym and returns null when that list has no
     * match, for example when the code belongs to another country's list.
     */
    private CountryStateFacade.State getStateByIso(String acronym) {
        for (CountryStateFacade.State state : currentListState) {
            if (state.getAcronym().equals(acronym)) {
                return state;
            }
        }
        return null;
    }

    /**
     * BR checks Brazil; any other non-null country code checks Colombia. Null leaves the current
     * radio as it is.
     */
    private void checkNationRadioGroup(Address address) {
        if (address != null && address.getCountry() != null) {
            if (address.getCountry().equals("BR")) {
                radioButtonBrazil.setChecked(true);
            } else {
                radioButtonColombia.setChecked(true);
            }
        }
    }

    /**
     * Reads every field into the shared customer. An empty document is replaced by a provisional
     * one. For a new customer the code is set to that same document, while an existing customer
     * keeps its code. A fresh Address object carrying only coordinates is set, and the address
     * fields go to customer.loadFields along with the rest.
     */
    private void loadCustomerByFields() {
        String name = editTextName.getText().toString();
        String cpfOrCnpj = editTextDocument.getText().toString();
        String street = editTextStreet.getText().toString();
        String city = editTextCity.getText().toString();
        String country = getSelectedCountry();
        // The state is stored by its acronym, not by its display text.
        String estate = ((CountryStateFacade.State) spinnerUF.getSelectedItem()).getAcronym();
        String neighborhood = editTextNeighborhood.getText().toString();
        String complement = editTextComplement.getText().toString();
        String postalCode = editTextPostalCode.getText().toString();
        String contactName = editTextContactName.getText().toString();
        String listEmails = prepareEmailToSave();
        String phone = editTextPhone.getText().toString();
        String number = editTextNumber.getText().toString();

        String code = customer.getCode();

        if (cpfOrCnpj.isEmpty()) {
            cpfOrCnpj = createRandomDocumentValue();
        }
        if (customer.isNewCustomer()) {
            code = cpfOrCnpj;
        }

        Address address = new Address();
        // Without both coordinates, the address is sent with "0" for latitude and longitude.
        if (latitude != null && longitude != null) {
            address.setLatitude(latitude);
            address.setLongitude(longitude);
        } else {
            address.setLatitude("0");
            address.setLongitude("0");
        }
        customer.setAddress(address);

        customer.loadFields(code, name, cpfOrCnpj, street, city, country, estate, complement,
            postalCode, contactName, listEmails, phone, neighborhood, number);
    }

    /**
     * The prefix is followed by the current epoch milliseconds; for example, 1700000000000 gives
     * P1700000000000. On later loads the prefix marks the document as provisional.
     */
    private String createRandomDocumentValue() {
        return PROVISIONAL_DOCUMENT_PREFIX + Calendar.getInstance().getTimeInMillis();
    }

    private String prepareListEmailToShow(String emailsFromCustomer) {
        if (emailsFromCustomer != null && emailsFromCustomer.indexOf(EMAIL_SEPARATOR) >= 0) {
            String[] emails = emailsFromCustomer.split(EMAIL_SEPARATOR);
            String firstEmail = emails[0];
            if (emails.length >= 2 && !emails[1].trim().isEmpty()) {
                editTextEmail2.setText(emails[1].trim());
                textInputLayouyEmail2.setVisibility(View.VISIBLE);
                buttonRemoveEmail.setEnabled(true);
            }
            if (emails.length >= 3 && !emails[2].trim().isEmpty()) {
                editTextEmail3.setText(emails[2].trim());
                textInputLayouyEmail3.setVisibility(View.VISIBLE);
                buttonAddEmail.setEnabled(false);
            }
            return firstEmail;
        }
        return emailsFromCustomer;
    }

    /**
     * Appends each non-empty extra field after the main e-mail; for example, a, empty, c gives
     * a;c. Text is not trimmed here.
     */
    private String prepareEmailToSave() {
        String email1 = editTextEmail.getText().toString();
        String email2 = editTextEmail2.getText().toString();
        String email3 = editTextEmail3.getText().toString();
        String emailList = email1;
        if (!email2.isEmpty()) {
            emailList += EMAIL_SEPARATOR + email2;
        }
        if (!email3.isEmpty()) {
            emailList += EMAIL_SEPARATOR + email3;
        }
        return emailList;
    }

    /**
     * Looks up the checked radio through the activity's view tree, then maps its label the same
     * way the group listener does.
     */
    private String getSelectedCountry() {
        int radioCheckedId = radioGroupCountry.getCheckedRadioButtonId();
        RadioButton radioButton = (RadioButton) getActivity().findViewById(radioCheckedId);
        return getISOByCountryName(radioButton.getText().toString());
    }

    /**
     * Runs in order and stops at the first exception: required fields first, then the document,
     * then the e-mails.
     */
    private void validObrigatoryFields() throws FieldNotFilledProperlyException {
        validIfFieldsAreFilled();
        validCpfAndCnpj();
        validEmailField();
    }

    /**
     * Document, neighborhood, complement, postal code and the extra e-mails are not in the
     * required list.
     */
    private void validIfFieldsAreFilled() throws FieldNotFilledProperlyException {
        if (!isObrigatoryFieldsFilled(editTextName, editTextEmail, editTextPhone,
                editTextContactName, editTextStreet, editTextNumber, editTextCity)) {
            throw new FieldNotFilledProperlyException(R.string.filled_all_fields);
        }
    }

    /**
     * An empty document passes, since loadCustomerByFields supplies a provisional one. A customer
     * that already holds a provisional document also skips the check. Otherwise the text has to
     * pass either the CPF or the CNPJ check.
     */
    private void validCpfAndCnpj() throws FieldNotFilledProperlyException {
        String typedDocument = editTextDocument.getText().toString();
        if (!typedDocument.isEmpty() && !isEditCustomerWithoutCPForCPNJ()) {
            if (!ValidateUtil.isValidCpf(typedDocument) && !ValidateUtil.isValidCnpj(typedDocument)) {
                throw new FieldNotFilledProperlyException(R.string.cpf_or_cnpj_invalid);
            }
        }
    }

    /**
     * Looks only at the stored customer's document prefix, not at the entry type.
     */
    private boolean isEditCustomerWithoutCPForCPNJ() {
        Boolean provisionalDocument = customer.getDocument() != null && customer.getDocument().startsWith(PROVISIONAL_DOCUMENT_PREFIX);
        return provisionalDocument;
    }

    private void validEmailField() throws FieldNotFilledProperlyException {
        if (!isEmailFieldFilledProperly()) {
            throw new FieldNotFilledProperlyException(R.string.invalid_email);
        }
    }

    /**
     * All three checks are evaluated before they are combined, so none is skipped because an
     * earlier one failed.
     */
    private boolean isEmailFieldFilledProperly() {
        boolean isValidPatternMain = EditTextUtil.isValidPattern(editTextEmail, Patterns.EMAIL_ADDRESS,
                R.string.invalid_email);
        boolean isValidPattern2 = validateAuxiliaryEmails(editTextEmail2);
        boolean isValidPattern3 = validateAuxiliaryEmails(editTextEmail3);
        return isValidPatternMain && isValidPattern2 && isValidPattern3;
    }

    /**
     * A blank extra field counts as valid; a non-blank one must match the e-mail pattern.
     */
    private boolean validateAuxiliaryEmails(EditText editTextEmail) {
        return !editTextEmail.getText().toString().trim().isEmpty() ?
                EditTextUtil.isValidPattern(editTextEmail, Patterns.EMAIL_ADDRESS, R.string.invalid_email) : true;
    }

    /**
     * Only called once setHasOptionsMenu(true) has run in enableCreateOsOffline.
     */
    public void onCreateOptionsMenu(Menu m, MenuInflater inf) {
        inf.inflate(R.menu.menu_customer, m);
    }

    /**
     * Clicks are handled on the activity's toolbar, and only when the activity has a support
     * action bar. Every item click is consumed, but only the offline action does anything.
     */
    private void createOptionsItemSelected() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.m_tool_bar);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    if (id == R.id.action_create_os_offline) {
                        onClickCreateOSOffline();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Hands the customer to OfflineModelList as it was loaded or last sent; form edits not yet
     * sent are not copied into it first. Finishing the activity means going back does not return
     * to the form.
     */
    public void onClickCreateOSOffline() {
        Intent it = new Intent(getActivity(), OfflineModelList.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("Customer", customer);
        it.putExtras(bundle);
        getActivity().startActivity(it);
        getActivity().finish();
    }

    /**
     * Holds the fragment through a weak reference so a pending request does not keep a destroyed
     * fragment alive. Replies that arrive after it is gone are dropped.
     */
    private static class ResultRequestEntryCustomer implements HttpResponseListener<String> {

        private final WeakReference<CustomerEntryFragment> currentFragmentWR;

        public ResultRequestEntryCustomer(CustomerEntryFragment currentFragment) {
            this.currentFragmentWR = new WeakReference<>(currentFragment);
        }

        @Override
        public void success(String response) {
            // On success the fragment must still be attached, because the handlers use its
            // activity and resources.
            CustomerEntryFragment fragment = currentFragmentWR.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            RestWebServiceCustomer.StatusRequest entryCustomer = DataSerializer.getInstance().toObject(response, RestWebServiceCustomer.StatusRequest.class);
            fragment.mProgressDialog.dismiss();
            // Authentication status is handled before the status check, whatever the outcome.
            Authentication.treatAuthentication(entryCustomer.getAuthenticationStatus());
            if (entryCustomer.getStatus().equalsIgnoreCase(OK_STATUS)) {
                fragment.httpSucess(entryCustomer);
            } else {
                fragment.httpReturnCodeError(entryCustomer);
            }
        }

        @Override
        public void error(String response) {
            CustomerEntryFragment fragment = currentFragmentWR.get();
            // Only null is checked here; attachment is not.
            if (fragment == null) {
                return;
            }
            fragment.connectionUnsucessfull(response);
        }
    }

    /**
     * Carries a string resource id that onClickEntry shows as a toast.
     */
    private class FieldNotFilledProperlyException extends Exception {

        private final int error;

        public FieldNotFilledProperlyException(int error) {
            this.error = error;
        }

        public int getError() {
            return error;
        }
    }

    /**
     * REGISTER and EDIT allow input and sending; VIEW is read-only, and its action button just
     * closes the activity.
     */
    enum CustomerEntryType {
        REGISTER, EDIT, VIEW;

        public boolean isRegisterOrEdit() {
            return this == REGISTER || this == EDIT;
        }

        public boolean isEdit() {
            return this == EDIT;
        }

    }
}
