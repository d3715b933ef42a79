/*
 * Stand-in (test/start-command only) for the servers the app calls at fixed hosts: the catalogue
 * server appsvc.php and its files (AppServer) and the sign-in platform (SignInServer). One local
 * HttpServer on 127.0.0.1; the JVM's http.proxyHost/http.proxyPort send every plain-http request
 * of HttpURLConnection to it, so it sees the original absolute URL and Host header.
 * https requests go through https.proxyHost/https.proxyPort to a small CONNECT tunnel that hands
 * them to an HttpsServer with the same handlers. Its certificate, made by the JDK's keytool when
 * the stand-in starts, names the hosts the app reaches over https, and the JVM's default
 * HttpsURLConnection socket factory is set to trust it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

	/** The hosts the app calls over https (the certificate's names). */
	private static final String[] TLS_HOSTS = { "i.game.example", "api.games.example", "stats.example",
			"stats-test.example", "game.weibo.com" };
	private static final char[] PASS = "stub-server".toCharArray();

	private static StubServer instance;

	private final HttpServer server;
	private final HttpsServer tlsServer;
	private final ServerSocket tunnel;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private final AppServer app = new AppServer();
	private final HttpHandler signIn = new SignInServer();

	private StubServer() throws Exception {
		System.setProperty("java.awt.headless", "true");
		HttpHandler byHost = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String host = ex.getRequestHeaders().getFirst("Host");
				if (host == null) host = String.valueOf(ex.getRequestURI().getHost());
				host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
				(SignInServer.HOSTS.contains(host) ? signIn : app).handle(ex);
			}
		};
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", byHost);
		server.setExecutor(pool);
		server.start();

		SSLContext tls = tlsContext();
		tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		tlsServer.createContext("/", byHost);
		tlsServer.setExecutor(pool);
		tlsServer.start();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		pool.execute(() -> {
			while (true) {
				try {
					final Socket client = tunnel.accept();
					pool.execute(() -> connect(client));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** A key and a self-signed certificate for TLS_HOSTS, trusted by the same context. */
	private static SSLContext tlsContext() throws Exception {
		Path dir = Files.createTempDirectory("stub-tls");
		Path store = dir.resolve("stub.p12");
		StringBuilder names = new StringBuilder();
		for (String host : TLS_HOSTS) {
			names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
		}
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=stub-server",
				"-validity", "7", "-ext", names.toString(), "-keystore", store.toString(), "-storetype", "PKCS12",
				"-storepass", new String(PASS), "-keypass", new String(PASS)).redirectErrorStream(true).start();
		String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool: " + said);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, PASS);
		}
		Files.delete(store);
		Files.delete(dir);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASS);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/** Answers a proxy CONNECT and then carries the bytes both ways to the HttpsServer. */
	private void connect(Socket client) {
		try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
			}
			OutputStream out = c.getOutputStream();
			if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			pool.execute(() -> pipe(target, c));
			pipe(c, target);
		} catch (IOException e) {
			// the client or the server closed: the tunnel ends
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// either side closed
		}
	}

	/** Starts the stand-in once (later calls return the same one) and points http(s) proxying at it. */
	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(instance.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(instance.tunnel.getLocalPort()));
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
