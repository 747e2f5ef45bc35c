/*
 * Runs the customer tab host against the stub server after emptying the database and logging in as
 * tecnico. Helpers find a tab's view by fragment class, type into fields, and fill and save the
 * entry tab. The search helper reads its result from the intent that opens ListCustomers, which
 * carries a serialized ResponseCustomers under its simple class name. The tests cover a name
 * search followed by an edit from the list, a refused document, a newly entered customer found by
 * city, and a save refused once the stored password is changed.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.communication.RestWebServiceCustomer;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.CustomerEntryFragment;
import com.alteren.osmobile.ui.screens.CustomerSearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CustomerSearchTabHostTest {

    private StubServer server;
    private CustomerSearchTabHost host;

    @Before
    public void setUp() throws Exception {
        TestServer.emptyDatabase();
        server = TestServer.start();
        TestServer.login(server, "tecnico", "1234");
        // The host is built after login, so its fragments start with the logged-in state.
        host = Robolectric.buildActivity(CustomerSearchTabHost.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View tab(Class<? extends Fragment> type) {
        // The class must match exactly, so subclasses are not returned. The AssertionError names
        // the missing fragment class.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Fills the entry tab with all required fields and saves. */
    private void enterCustomer(String name, String city) {
        View entry = tab(CustomerEntryFragment.class);
        type(entry, R.id.edit_text_name, name);
        type(entry, R.id.edit_text_email, "oficina@boavista.example");
        type(entry, R.id.edit_text_phone, "1130304040");
        type(entry, R.id.edit_text_contact_name, "Jorge");
        type(entry, R.id.edit_text_streeet, "Rua Augusta");
        type(entry, R.id.edit_text_number, "50");
        type(entry, R.id.edit_text_city, city);
        entry.findViewById(R.id.fab_bottom_add_or_update).performClick();
    }

    /** Runs a search from the search tab and returns the customers handed to the list screen. */
    private List<Customer> search(int field, String text) throws Exception {
        View search = tab(CustomerSearchFragment.class);
        type(search, field, text);
        search.findViewById(R.id.fab_bottom_search).performClick();
        // peekNextStartedActivity only looks, so the following getNextStartedActivity still takes
        // the intent and consumes it.
        TestServer.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ListCustomers.class.getName(), next.getComponent().getClassName());
        // The extra key is ResponseCustomers' simple class name.
        return ((RestWebServiceCustomer.ResponseCustomers) next.getSerializableExtra(
                RestWebServiceCustomer.ResponseCustomers.class.getSimpleName())).getCustomers();
    }

    @Test
    public void searchByNameListsTheServersCustomersAndOneIsEditedFromTheList() throws Exception {
        List<Customer> found = search(R.id.edit_text_name, "padaria");
        assertEquals(1, found.size());
        // The stub server holds one customer matching "padaria", with code C001.
        assertEquals("C001", found.get(0).getCode());

        // The search intent was already consumed, so the list screen is opened from a new intent
        // built from the found list.
        Intent list = new Intent(host, ListCustomers.class).putExtra(
                RestWebServiceCustomer.ResponseCustomers.class.getSimpleName(), (java.io.Serializable) new RestWebServiceCustomer.ResponseCustomers(found));
        ListCustomers screen = Robolectric.buildActivity(ListCustomers.class, list).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        TestServer.idleUntil(() -> rows.getAdapter().getItemCount() == 1, 5000);
        // Without a measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The list is laid out again after the first tap, so the edit button is looked up on a
        // holder that reflects the tapped state.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_customer).performClick();

        CustomerEntry entry = TestServer.open(shadowOf(screen).getNextStartedActivity(), CustomerEntry.class);
        // android.R.id.content serves as the root for looking up the contact field.
        type(entry.findViewById(android.R.id.content), R.id.edit_text_contact_name, "Carla");
        entry.findViewById(R.id.fab_bottom_add_or_update).performClick();
        TestServer.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals(host.getString(R.string.register_update_with_success), ShadowToast.getTextOfLatestToast());
        // A fresh search returns the new contact name, which shows that the update reached the
        // server.
        assertEquals("Carla", search(R.id.edit_text_name, "padaria").get(0).getContactName());
    }

    @Test
    public void anInvalidDocumentIsRefusedWithoutRequest() throws Exception {
        View search = tab(CustomerSearchFragment.class);
        // Under ValidateUtil's CPF check, 12345678900 gets first check digit 0 (sum 210, remainder
        // 1) but second check digit 9 (sum 255, remainder 2). The last digit is 0, so the number
        // fails.
        type(search, R.id.edit_text_cpf_or_cnpj, "12345678900");
        search.findViewById(R.id.fab_bottom_search).performClick();
        // The condition is always false, so this only runs the looper for the 300 limit to let the
        // toast appear.
        TestServer.idleUntil(() -> false, 300);
        assertEquals(host.getString(R.string.cpf_or_cnpj_invalid), ShadowToast.getTextOfLatestToast());
        // No activity was started, so the invalid document produced no list of results.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aCustomerEnteredIsFoundBySearch() throws Exception {
        enterCustomer("Oficina Boa Vista", "Santos");
        // Saving a new customer opens ListCustomers. That intent is taken here, so the search
        // helper later sees only its own intent.
        TestServer.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null, 5000);
        Intent list = shadowOf(host).getNextStartedActivity();
        assertEquals(ListCustomers.class.getName(), list.getComponent().getClassName());

        List<Customer> found = search(R.id.edit_text_city, "santos");
        assertEquals(1, found.size());
        assertEquals("Oficina Boa Vista", found.get(0).getName());
        // The entry form gave no document, and the document of the customer found is expected to
        // begin with P.
        assertTrue(found.get(0).getDocument().startsWith("P"));
    }

    @Test
    public void aRefusedEntryShowsTheServersMessageAndNoLongerWaits() throws Exception {
        Authentication auth = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        // The stored password is changed to 0000, so the entry sent afterwards is refused by the
        // stub server.
        auth.setUserPassword("0000");
        RepositoryFactory.getInstance().createAuthenticationRepository().save(auth);
        enterCustomer("Oficina Boa Vista", "Santos");
        // More than one dialog means the progress dialog and the server's message have both been
        // shown.
        TestServer.idleUntil(() -> ShadowDialog.getShownDialogs().size() > 1, 5000);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // No progress dialog may still be showing once the refusal is handled.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
