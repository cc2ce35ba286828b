/*
 * The server replacement: a small working stand-in for the app's backend (sign-in, profiles,
 * playlists, catalogue, ads, bundles and billing), on the JDK's own HTTP server, on the loopback
 * address and any free port. Its data files are in stubs/server/data. The app reaches it through
 * the system property teldetra.server (ServerConnection sends every request there with its own
 * path and query).
 */
package teldetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts and stops the server replacement. The data files are read from stubs/server/data under
 * the working directory (the project root under Maven).
 */
public final class TeldetraServer {

	private static final String DATA_FOLDER = "stubs/server/data";

	private final HttpServer httpServer;
	private final String url;
	private final Store store;
	private final BillingHandler billing;
	/** The requests had so far, oldest first (see requests()). */
	private final List<String> requests = new ArrayList<String>();

	private TeldetraServer(HttpServer httpServer) throws IOException {
		this.httpServer = httpServer;
		url = "http://127.0.0.1:" + httpServer.getAddress().getPort();
		store = new Store(new File(DATA_FOLDER), url);
		billing = new BillingHandler(store);
		Area[] areas = { new CatalogueHandler(store), new AuthHandler(store), new ProfileHandler(store),
				new PlaylistHandler(store), billing, new AdsHandler(store) };
		for (final Area area : areas) {
			for (String context : area.contexts()) {
				httpServer.createContext(context, new HttpHandler() {

					@Override
					public void handle(HttpExchange exchange) throws IOException {
						synchronized (requests) {
							requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
						}
						area.handle(exchange);
					}
				});
			}
		}
	}

	/** Starts a server with the state of its data files. */
	public static TeldetraServer start() throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		TeldetraServer server = new TeldetraServer(httpServer);
		httpServer.start();
		return server;
	}

	/** The server's address, e.g. http://127.0.0.1:41234 (the value for teldetra.server). */
	public String getUrl() {
		return url;
	}

	public void stop() {
		httpServer.stop(0);
	}

	/**
	 * Test only: from now on billing answers paid for the user with this e-mail address (and the
	 * user gets a package of the first bundle that is not free, if it has none). Nothing else makes
	 * billing answer paid.
	 */
	public void markPaid(String email) {
		synchronized (store) {
			Store.Account account = store.accountByEmail(email);
			if (account == null) {
				throw new IllegalArgumentException("No user " + email);
			}
			try {
				billing.markPaid(account);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Test only: the requests the server has had so far, oldest first, each as its method, path and
	 * query (e.g. "POST /maz-web/api/social/play?contentId=1001").
	 */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/**
	 * Test only: the PIN that the server would have sent by SMS to this mobile number (as the
	 * app sent it), or null.
	 */
	public String sentPin(String mobileNumber) {
		synchronized (store) {
			return billing.sentPin(mobileNumber);
		}
	}

	/**
	 * Test only: runs the action while the server holds back its answers, as a slow network would;
	 * the requests had meanwhile are answered after it.
	 */
	public void holdAnswersWhile(Runnable action) {
		synchronized (store) {
			action.run();
		}
	}

	/** Starts the server and prints its address; it runs until the process ends. */
	public static void main(String[] args) throws IOException {
		System.out.println(start().getUrl());
	}
}
