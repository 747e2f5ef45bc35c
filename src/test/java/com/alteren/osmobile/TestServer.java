package com.alteren.osmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alteren.osmobile.communication.DataTransferManager;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.ManifestUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Test helper: the server stand-in in-process, and a device logged in to it as LoginActivity does. */
public final class TestServer {

    /** The port that the app's URL settings (token and metadata API, chat, geocoding) point at. */
    public static final int DEFAULT_PORT = 8080;

    private TestServer() {
    }

    public static StubServer start() throws IOException {
        return StubServer.start(0);
    }

    /** On the settings' port; waits while another run holds it. */
    public static StubServer startOnDefaultPort() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return StubServer.start(DEFAULT_PORT);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Logs in through DataTransferManager and saves the Authentication, as LoginActivity does. */
    public static Authentication login(StubServer server, String user, String password) throws Exception {
        Authentication authentication = new Authentication(user, password, 1, 0, server.url(), "m",
                ManifestUtil.getAppVersion(RuntimeEnvironment.getApplication()), -1, -1);
        Authentication.AuthenticationStatus status = DataTransferManager.getInstance().loginAction(authentication);
        if (status.isSuccess()) {
            RepositoryFactory.getInstance().createAuthenticationRepository().save(authentication);
        }
        return authentication;
    }

    /** Runs the main looper, as the device does, while background work goes on, until done or the time is over. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
