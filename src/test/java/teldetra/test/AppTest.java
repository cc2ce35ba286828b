package teldetra.test;

import android.app.Activity;
import android.content.Intent;

import com.dalrodor.teldetra.android.controller.AppStartupOperation;
import com.dalrodor.teldetra.android.controller.backend.AuthenticateUserOperation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import org.robolectric.RuntimeEnvironment;

import teldetra.server.TeldetraServer;
import teldetra.start.Host;

/**
 * Base of the tests that run the app: each test gets a fresh app (AppTestRunner), a fresh server
 * replacement that the app reaches through the teldetra.server setting, and the host that runs it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected TeldetraServer server;
    protected Host host;

    @Before
    public void startServer() throws Exception {
        server = TeldetraServer.start();
        System.setProperty("teldetra.server", server.getUrl());
        host = new Host();
    }

    @After
    public void stopServer() {
        System.clearProperty("teldetra.server");
        server.stop();
    }

    /** Runs the startup (configuration and categories) as the splash screen does, and waits for it. */
    protected void startUp() {
        new AppStartupOperation("startup", false, null).execute();
        host.idle(30000);
    }

    /** Signs the user in with the app's own operation, as the login screen does, and waits for it. */
    protected void signIn(String email, String password) {
        new AuthenticateUserOperation(1, email, password, null, false).execute();
        host.idle(30000);
    }

    /**
     * Opens the screen as the app would with startActivity (after the startup, as in the app), and runs it
     * until it rests.
     */
    protected <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        T activity = screen.cast(host.launch(intent));
        host.idle(30000);
        return activity;
    }
}
