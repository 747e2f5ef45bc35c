/*
 * Drives the login screen against a stub server and checks each outcome. A known user reaches the
 * main menu flagged to synchronize, and the login is stored. Refusals show their own toast, and an
 * empty field stops before any request. With the server unreachable, only the last stored password
 * still opens the app. Each test starts with no stored login and a fresh server, and the login
 * helper rebuilds the screen on every call, so one test may log in several times.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.AuthenticationDAO;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** A port of this machine where nothing listens. */
    private static final String UNREACHABLE = "http://127.0.0.1:1/";

    private StubServer server;
    /**
     * Set by the login helper; the assertions read fields and strings of the last screen it built.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stored login outlives a test in the DAO: start each test logged out.
        ((AuthenticationDAO) repository()).deleteAll();
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call asks the factory anew; the tests cast the result to the DAO when they need
     * deleteAll or getAllElements.
     */
    private static com.alteren.osmobile.persistence.AuthenticationRepository repository() {
        return RepositoryFactory.getInstance().createAuthenticationRepository();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the screen, taps the button and waits for the answer (the screen closes or a message shows) on the main looper. */
    private Intent login(String url, String company, String user, String password) throws Exception {
        // Clears toasts left by an earlier login in the same test, so the wait below cannot stop
        // on an old message.
        ShadowToast.reset();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(R.id.edit_text_url, url);
        type(R.id.edit_text_company, company);
        type(R.id.edit_text_user, user);
        type(R.id.edit_text_password, password);
        activity.findViewById(R.id.button_login).performClick();
        // Stops as soon as the screen is closing (success) or a toast appears (refusal), giving up
        // after ten seconds; on the empty-field path neither happens, so that test idles the full
        // time.
        TestServer.idleUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null, 10000);
        // Null when the screen started nothing, which is how the refusals are asserted.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aUserOfTheServerReachesTheMainMenuThatSynchronizesAtOnce() throws Exception {
        // Typed without the final "/", which the screen adds.
        Intent next = login(server.url().replaceAll("/$", ""), "1", "tecnico", "1234");

        assertEquals(MainMenuBottomNavigation.class.getName(), next.getComponent().getClassName());
        // True marks a login made online, the cue for the menu to synchronize at once; the offline
        // test expects false.
        assertTrue(next.getBooleanExtra(MainMenuBottomNavigation.EXTRAS_LOGIN, false));
        Authentication saved = ((AuthenticationDAO) repository()).getAllElements().get(0);
        assertEquals("tecnico", saved.getUserLogin());
        // The stored URL has the trailing slash back, so it equals the server's own URL.
        assertEquals(server.url(), saved.getUrl());
        assertEquals(5001, saved.getSubscriberId());
        assertTrue(saved.isAuthenticated());
    }

    @Test
    public void aWrongPasswordIsRefusedWithItsMessage() throws Exception {
        Intent next = login(server.url(), "1", "tecnico", "0000");

        assertNull(next);
        assertEquals(activity.getString(R.string.login_unauthorized), ShadowToast.getTextOfLatestToast());
        // A refused login leaves nothing stored.
        assertNull(repository().retrieveAuthentication());
    }

    @Test
    public void outOfRangeAndChangeUserShowTheirMessages() throws Exception {
        // Two more users of the stub server, each refused with its own message; the helper returns
        // null for both.
        assertNull(login(server.url(), "1", "inativo", "1111"));
        assertEquals(activity.getString(R.string.message_out_of_range), ShadowToast.getTextOfLatestToast());

        assertNull(login(server.url(), "1", "aparelho", "2222"));
        assertEquals(activity.getString(R.string.login_change_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyCall() throws Exception {
        Intent next = login(UNREACHABLE, "1", "tecnico", "");

        assertNull(next);
        // Only the empty password field gets the error; the filled user field has none.
        assertEquals("campos a preencher", String.valueOf(((EditText) activity.findViewById(R.id.edit_text_password)).getError()));
        assertNull(((EditText) activity.findViewById(R.id.edit_text_user)).getError());
        // No progress dialog and no "cannot connect" message: nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withTheServerOutOfReachOnlyTheLastLoginOpensTheAppWithoutSynchronizing() throws Exception {
        // Stores an earlier login of the same user pointing at the unreachable URL; the typed
        // passwords below are compared with this one.
        repository().save(new Authentication("tecnico", "1234", 1, 5001, UNREACHABLE, "m", "1", -1, 10L));

        // A password that differs from the stored one is refused with the connection error, not a
        // wrong-password message.
        assertNull(login(UNREACHABLE, "1", "tecnico", "9999"));
        assertEquals(activity.getString(R.string.fail_to_connect_server), ShadowToast.getTextOfLatestToast());

        Intent next = login(UNREACHABLE, "1", "tecnico", "1234");
        assertEquals(MainMenuBottomNavigation.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing extra would fail; the offline login must carry the
        // extra set to false.
        assertFalse(next.getBooleanExtra(MainMenuBottomNavigation.EXTRAS_LOGIN, true));
        assertTrue(repository().retrieveAuthentication().isAuthenticated());
    }
}
