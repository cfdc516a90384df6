package panda0.natalia.crasher.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import panda0.natalia.crasher.android.util.CommitUtil;

/**
 * Posts a JSON body to the collection server, with the message header (app key, action, time)
 * in the request header "head". Never throws and never reports its own failures: it is also
 * how failures are reported.
 */
public class HttpHandler {
	/**
	 * @return the answer's body, or "" when the request failed
	 */
	public static String report(String url, String body, String acType, int timeoutMs) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("head", CommitUtil.messageHeader(acType));
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;) {
				answer.write(chunk, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} catch (Throwable t) {
			LogUtil.Err("HttpHandler", "report failed: " + t);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
