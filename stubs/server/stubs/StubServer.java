/*
 * Stand-in (test/start-command only) for the servers the app calls at fixed hosts: the catalogue
 * server appsvc.php and its files (AppServer) and the sign-in platform (SignInServer). One local
 * HttpServer on 127.0.0.1; the JVM's http.proxyHost/http.proxyPort send every plain-http request
 * of HttpURLConnection to it, so it sees the original absolute URL and Host header.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.Executors;

public final class StubServer {

	private static StubServer instance;

	private final HttpServer server;
	private final AppServer app = new AppServer();
	private final HttpHandler signIn = new SignInServer();

	private StubServer() throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String host = ex.getRequestHeaders().getFirst("Host");
				if (host == null) host = String.valueOf(ex.getRequestURI().getHost());
				host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
				(SignInServer.HOSTS.contains(host) ? signIn : app).handle(ex);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** Starts the stand-in once (later calls return the same one) and points http proxying at it. */
	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(instance.port()));
		System.setProperty("http.nonProxyHosts", "");
		return instance;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The catalogue stand-in, for tests (starts the server if needed). */
	public static AppServer app() {
		return start().app;
	}
}
