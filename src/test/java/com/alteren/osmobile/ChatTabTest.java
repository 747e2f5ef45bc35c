/*
 * Each test empties the database and starts the stub server on its default port. openChat then
 * logs in through DataTransferManager as tecnico with a company and password, saves the
 * authentication, and runs a synchronization and waits for it. Finally it opens the main menu on
 * the chat tab. Company 1 with 1234 must show the contacts fragment. Company 2 with 9999 must fall
 * back to the workflow tab with a toast.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.alteren.chat.ui.FragmentContacts;
import com.alteren.osmobile.communication.DataTransferManager;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.service.ServiceManager;
import com.alteren.osmobile.service.ServiceManagerTest;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;
import com.alteren.osmobile.util.ManifestUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The chat tab, opened or closed by the chat settings that the synchronization brings. */
@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        TestServer.emptyDatabase();
        server = TestServer.startOnDefaultPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in to the company and synchronizes, then taps the chat tab of the main menu. */
    private MainMenuBottomNavigation openChat(int company, String password) throws Exception {
        // server.url() points the login at the stub server started in setUp.
        Authentication authentication = new Authentication("tecnico", password, company, 0, server.url(), "m",
                ManifestUtil.getAppVersion(RuntimeEnvironment.getApplication()), -1, -1);
        assertTrue(DataTransferManager.getInstance().loginAction(authentication).isSuccess());
        // The authentication is stored only after the login succeeded, so code that later reads
        // the authentication repository finds this login.
        RepositoryFactory.getInstance().createAuthenticationRepository().save(authentication);
        ServiceManager.getInstance().runAutomaticSynchronizationService();
        // Fails unless the synchronization started above ends within 20000 ms.
        assertTrue(ServiceManagerTest.awaitSyncEnd(20000));
        MainMenuBottomNavigation menu = Robolectric.buildActivity(MainMenuBottomNavigation.class).setup().get();
        ((BottomNavigationView) menu.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.chat);
        return menu;
    }

    /**
     * The tab that is showing is the fragment currently held in content_frame.
     */
    private static Fragment shown(MainMenuBottomNavigation menu) {
        return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void aCompanyWithChatOpensTheContacts() throws Exception {
        MainMenuBottomNavigation menu = openChat(1, "1234");
        assertTrue(TestServer.idleUntil(() -> shown(menu) instanceof FragmentContacts, 5000));
    }

    @Test
    public void aCompanyWithoutChatGoesBackToTheTasks() throws Exception {
        MainMenuBottomNavigation menu = openChat(2, "9999");
        BottomNavigationView tabs = menu.findViewById(R.id.bottom_navigation_view);
        // Both conditions are waited for together: the tab switched back to workflow and some
        // toast appeared. The toast text is then compared separately.
        assertTrue(TestServer.idleUntil(() -> tabs.getSelectedItemId() == R.id.workflow && ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(menu.getString(R.string.prime_chat_are_not_installed_at_your_device), ShadowToast.getTextOfLatestToast());
    }
}
