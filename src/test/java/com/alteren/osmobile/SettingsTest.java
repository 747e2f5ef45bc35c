/*
 * Tests the settings area after a login against the stub server. The gate screen shows a key and
 * accepts the password AccessKeyUtils derives from it. It refuses a wrong password, and with its
 * own error and a new key it refuses one whose key was made more than 15 minutes earlier. In the
 * menu, the first item clears the data and returns to the main menu asking it to exit. The second
 * copies the database to the documents folder and offers it in a mail chooser.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.ui.screens.MainMenuBottomNavigation;
import com.alteren.osmobile.util.AccessKeyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import stubs.server.StubServer;

/** Settings: the password gate with its key and expiry, clearing the data, exporting the database. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.login(server, "tecnico", "1234");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the key the screen shows and types either its derived password or that number plus
     * one, so a password of 4711 becomes 4712, which cannot match; parseInt needs the password to
     * be numeric.
     */
    private SettingLoginActivity typePassword(boolean right) {
        SettingLoginActivity activity = Robolectric.buildActivity(SettingLoginActivity.class).setup().get();
        String key = ((TextView) activity.findViewById(R.id.edit_text_chave)).getText().toString();
        String password = AccessKeyUtils.generatePassword(key);
        EditText editText = activity.findViewById(R.id.edit_text_senha);
        editText.setText(right ? password : String.valueOf(Integer.parseInt(password) + 1));
        activity.findViewById(R.id.fab).performClick();
        return activity;
    }

    @Test
    public void thePasswordOfTheShownKeyOpensTheSettings() {
        SettingLoginActivity activity = typePassword(true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingMenuActivity.class.getName(), next.getComponent().getClassName());
        // The gate closes itself once it opens the menu.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        SettingLoginActivity activity = typePassword(false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        EditText editText = activity.findViewById(R.id.edit_text_senha);
        assertEquals(activity.getString(R.string.key_al_invalid), String.valueOf(editText.getError()));
    }

    /** The key tells when it was made: once the screen's key is older than 15 minutes its password is refused as expired and a new key shows. */
    @Test
    public void thePasswordOfAKeyOlderThanFifteenMinutesIsRefused() throws Exception {
        SettingLoginActivity activity = Robolectric.buildActivity(SettingLoginActivity.class).setup().get();
        // A key made 20 minutes back, five minutes past the limit.
        String old = AccessKeyUtils.generateKey(new Date(System.currentTimeMillis() - 20 * 60 * 1000L));
        // As if the screen had been opened 20 minutes ago.
        Field key = SettingLoginActivity.class.getDeclaredField("key");
        key.setAccessible(true);
        key.set(activity, old);
        EditText password = activity.findViewById(R.id.edit_text_senha);
        password.setText(AccessKeyUtils.generatePassword(old));
        activity.findViewById(R.id.fab).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.key_al_expired), String.valueOf(password.getError()));
        // A refusal as expired replaces the shown key with a new one.
        assertNotEquals(old, ((TextView) activity.findViewById(R.id.edit_text_chave)).getText().toString());
    }

    private SettingMenuActivity clickItem(int position) {
        SettingMenuActivity activity = Robolectric.buildActivity(SettingMenuActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view_setting_menu);
        // Positions 0 and 1 are the clear-data and export items, as the tests below use them.
        shadowOf(list).performItemClick(position);
        return activity;
    }

    @Test
    public void clearingTheDataEmptiesTheTablesAndExits() throws Exception {
        SettingMenuActivity activity = clickItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing completes later, so the looper runs until the menu closes.
        assertTrue(TestServer.idleUntil(activity::isFinishing, 5000));
        assertNull(RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainMenuBottomNavigation.class.getName(), next.getComponent().getClassName());
        // The extra asks the main menu to exit instead of showing itself.
        assertTrue(next.getBooleanExtra("PARAM_GOTO_EXIT", false));
    }

    @Test
    public void theDatabaseIsCopiedAndOfferedByMail() throws Exception {
        SettingMenuActivity activity = clickItem(1);
        assertTrue(TestServer.idleUntil(activity::isFinishing, 5000));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the mail intent itself travels in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Exactly one file in the app's documents folder, the same size as the database file,
        // shows that the copy was made.
        File[] exported = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles();
        assertEquals(1, exported.length);
        assertEquals(activity.getDatabasePath("primebuilder").length(), exported[0].length());
    }
}
