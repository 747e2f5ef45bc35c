/*
 * Runs pbLib.showDialog and pbLib.showToast from a LiquidPlayer JSContext while no step screen is
 * open, and checks that nothing is shown yet. Setting up TextBoxActivity for task 9103 at step 3
 * then shows the dialog. The toast is shown only after the dialog's positive button is clicked and
 * the main looper runs, and afterwards OperationManager has no operations left.
 */
package com.alteren.osmobile.scheduleoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import com.alteren.osmobile.TestServer;
import com.alteren.osmobile.kernel.AndroidNativeInteractions;
import com.alteren.osmobile.ui.screens.TextBoxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.liquidplayer.javascript.JSContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** A workflow script's dialog and toast wait for the next step screen, one at a time. */
@RunWith(RobolectricTestRunner.class)
public class OperationManagerTest {

    @Test
    public void scriptMessagesRunInOrderOnTheNextStepScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.grantStartPermissions();
        JSContext js = new JSContext();
        // Exposes AndroidNativeInteractions to the script under the name pbLib.
        js.property("pbLib", new AndroidNativeInteractions(js));
        js.evaluateScript("pbLib.showDialog('Aviso', 'Confira o lacre'); pbLib.showToast('Lacre conferido');");
        // With no step screen open, the dialog is held back instead of shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        TestServer.storeTask(100, 9103, 3, Collections.<String, String>emptyMap());
        // Setting up the step screen releases the first held message, the dialog.
        Robolectric.buildActivity(TextBoxActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confira o lacre", shadowOf(dialog).getMessage().toString());
        // The toast waits behind the dialog until the dialog is answered.
        assertNull(ShadowToast.getTextOfLatestToast());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted after the click, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lacre conferido", ShadowToast.getTextOfLatestToast());
        assertFalse(OperationManager.getInstance().hasOperations());
    }
}
