package teldetra.test;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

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
}
