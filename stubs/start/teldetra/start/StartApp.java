/*
 * The start command (README: `mvn -B -Pstart test`). Not a test: Surefire only runs Robolectric, which
 * stands in for the device. It starts the server replacement, points the app at it through the
 * teldetra.server setting, starts the app from its launcher activity and prints each screen that comes
 * to the front (its class and the texts it shows) until the app rests on a screen that waits for the user.
 */
package teldetra.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teldetra.server.TeldetraServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TeldetraServer server = TeldetraServer.start();
        System.setProperty("teldetra.server", server.getUrl());
        System.out.println("Server replacement at " + server.getUrl());
        try {
            Host host = new Host();
            Activity screen = host.launchLauncher();
            host.idle(10000);
            System.out.println(Host.describe(screen));
            while (host.advance(8000, 60000)) {
                System.out.println(Host.describe(host.front()));
            }
            System.out.println("The app rests on " + host.front().getClass().getSimpleName() + ".");
        } finally {
            System.clearProperty("teldetra.server");
            server.stop();
        }
    }
}
