// Local replacement server (stubs/server) of the app's backend: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 for
// every host in stubs/hosts. Surefire starts it once per test JVM through this RunListener; a test or the start class
// may call start() too (a JVM-wide System property keeps it to one server, also from inside a Robolectric sandbox).
package localserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class LocalServer extends RunListener {
	static final String JSON = "application/json; charset=utf-8";

	@Override
	public void testRunStarted(Description description) throws Exception {
		start();
	}

	public static void start() throws Exception {
		synchronized (System.getProperties()) {
			if (Boolean.getBoolean("localserver.started"))
				return;
			Store.db();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			String ks = System.getProperty("javax.net.ssl.trustStore");
			if (ks != null) {
				char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(KeyStore.getInstance(new File(ks), pw), pw);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				serve(https);
			}
			serve(http);
			System.setProperty("localserver.started", "true");
		}
	}

	private static void serve(HttpServer server) {
		server.createContext("/", LocalServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "local-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private static void handle(HttpExchange x) {
		try {
			byte[] in = x.getRequestBody().readAllBytes();
			String path = x.getRequestURI().getPath(), ct = x.getRequestHeaders().getFirst("Content-Type");
			synchronized (Store.db()) {
				if (path.endsWith("/Handler.ashx"))
					send(x, 200, JSON, Actions.handle(new String(in, UTF_8)).getBytes(UTF_8));
				else if (path.endsWith("/AskUpload.ashx"))
					send(x, 200, JSON, Pages.upload(ct, in).getBytes(UTF_8));
				else if (path.contains(".asmx/")) {
					Object answer = Forms.handle(path.substring(path.lastIndexOf('/') + 1), form(new String(in, UTF_8)));
					send(x, answer == null ? 404 : 200, JSON, (answer == null ? "{}" : Store.GSON.toJson(answer)).getBytes(UTF_8));
				} else
					Pages.get(x, path, form(x.getRequestURI().getRawQuery()),
							x.getRequestMethod().equals("POST") ? form(new String(in, UTF_8)) : null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(x, 500, JSON, "{}".getBytes(UTF_8));
			} catch (IOException ignored) {
			}
		} finally {
			x.close();
		}
	}

	static Map<String, String> form(String text) {
		Map<String, String> m = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return m;
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		boolean head = x.getRequestMethod().equals("HEAD");
		x.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head)
			x.getResponseBody().write(body);
	}
}
