/*
 * Stand-in for the crash collection server, on loopback (path /cpi/crash). It keeps what it
 * receives with its action ("register" or "submore"), answers a registration with the settings
 * it was made with, and every upload with {"en":0}.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashServer implements AutoCloseable {
	/** What came in: the action, then the body. */
	public final List<String[]> received = new CopyOnWriteArrayList<String[]>();
	private final HttpServer http;

	/** @param registerAnswer the JSON answered to a registration */
	public CrashServer(String registerAnswer) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/cpi/crash", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String action = query != null && query.contains("ac=register") ? "register" : "submore";
			received.add(new String[] { action, read(exchange.getRequestBody()) });
			byte[] answer = ("register".equals(action) ? registerAnswer : "{\"en\":0}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;) {
			out.write(chunk, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** The address to put in the manifest's CRASH_REPORT_URL. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@Override
	public void close() {
		http.stop(0);
	}
}
