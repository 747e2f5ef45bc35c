/*
 * Logs in to a started stub server, opens the about screen and checks that it shows the manifest's
 * app version and the logged-in user. Tapping the image must start a view intent with an http
 * address. The server is stopped in finally, so a failed assertion does not leave it running.
 */
package com.alteren.osmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alteren.osmobile.util.ManifestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndUserAndOpensTheSite() throws Exception {
        StubServer server = TestServer.start();
        try {
            TestServer.login(server, "tecnico", "1234");
            AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
            assertEquals(ManifestUtil.getAppVersion(activity), ((TextView) activity.findViewById(R.id.text_view_version)).getText().toString());
            assertEquals("tecnico", ((TextView) activity.findViewById(R.id.text_view_user)).getText().toString());
            activity.findViewById(R.id.image_view_prime).performClick();
            // Robolectric records the started intent instead of launching it, and
            // getNextStartedActivity takes it from that record.
            Intent site = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, site.getAction());
            assertEquals("http", site.getData().getScheme());
        } finally {
            server.stop();
        }
    }
}
