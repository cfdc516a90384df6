/*
 * Checks scripts' networking against local peers: a GameServer helper for messages, a JDK
 * HttpServer for downloads, and a bare ServerSocket for AdaSocket's handling of cut and silent
 * replies. script() adds wrapper functions to the idle start.cs. Each test starts a game, stops
 * its thread, and calls the wrappers from the test thread. Replies arrive asynchronously, so
 * helpers poll in 10 ms steps.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Scripts.*;

import adapter.AdaResource;
import adapter.AdaSocket;

import com.sun.net.httpserver.HttpServer;

import common.ObjectList;

import engine.Settings;
import engine.detail.JsValue;

import host.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Game;
import testsupport.Scripts;

/**
 * Game-server messages and HTTP downloads, as scripts use them through the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private static Scripts script() {
		Scripts s = Game.idle();
		// Local 1 is bound first, then local 0, and the two are loaded back in order 0, 1. The
		// four-argument call gets host, port, 5, 5.
		s.fn("Connect_2").op(BIND_LOCAL, 1).op(BIND_LOCAL, 0).op(LOAD_LOCAL, 0).op(LOAD_LOCAL, 1).push(5, 5)
				.call(name(-933553187, 4), 2).op(POP).ret();
		// The 1, 2, 3 pushed before the message reach the server as the header checked at 393. The
		// call's result is returned and is expected to be true.
		s.fn("Send_1").op(BIND_LOCAL, 0).push(1, 2, 3).op(LOAD_LOCAL, 0).call(name(-1232834732, 4), 1).op(RETURN);
		s.fn("Receive_0").call(name(1450650531, 0), 0).op(RETURN);
		// After opening the URL, a second one-argument call is made with an empty string and its
		// result discarded.
		s.fn("Open_1").op(BIND_LOCAL, 0).op(LOAD_LOCAL, 0).call(name(-318620366, 1), 1).op(POP)
				.push("").call(name(157235680, 1), 1).op(POP).ret();
		s.fn("Size_0").call(name(-1454060139, 0), 0).op(RETURN);
		s.fn("Download_0").call(name(2039140921, 0), 0).op(POP).ret();
		s.fn("Text_0").call(name(-991651026, 0), 0).op(RETURN);
		s.fn("Unzip_1").op(BIND_LOCAL, 0).op(LOAD_LOCAL, 0).call(name(-986560608, 1), 1).op(RETURN);
		return s;
	}

	/**
	 * Receive_0 gives a string when no message has come (the test at 412 gets ""). Polling stops
	 * at the first other type, or after 200 tries of 10 ms.
	 */
	private static JsValue receive(Game game) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			JsValue v = game.call("Receive_0");
			if (v.getType() != JsValue.JSSTR) {
				return new JsValue(v);
			}
			Thread.sleep(10);
		}
		return new JsValue("");
	}

	/**
	 * Only String and Integer values are accepted; any other type fails the Integer cast.
	 */
	private static JsValue message(Object... values) {
		ObjectList list = new ObjectList();
		for (Object v : values) {
			list.add(v instanceof String ? new JsValue((String) v) : new JsValue((Integer) v));
		}
		return new JsValue(list);
	}

	@Test
	public void aMessageMakesTheRoundTripThroughTheServer() throws Exception {
		try (GameServer server = new GameServer()) {
			Game game = new Game().start(script(), 3).stop();
			game.call("Connect_2", new JsValue("127.0.0.1"), new JsValue(server.port()));
			assertTrue(game.call("Send_1", message(7, "hi")).isTrue());
			ObjectList reply = receive(game).getArray();
			// The echoed message starts at index 2; index 1 is checked as 2.
			assertEquals(2, ((JsValue) reply.get(1)).getNumber());
			assertEquals(7, ((JsValue) reply.get(2)).getNumber());
			assertEquals("hi", ((JsValue) reply.get(3)).getString());
			assertArrayEquals(new int[] { 1, 2, 3 }, server.headers.get(0));
		}
	}

	@Test
	public void aCodeNotAboveTheLastOneIsDroppedAndAReloadDropsTheLink() throws Exception {
		try (GameServer server = new GameServer()) {
			Game game = new Game().start(script(), 3).stop();
			// With lastReceCode preset to 1, the reply to "first" is dropped. Only "second"
			// arrives, after which the setting holds 2.
			Settings.setInt("lastReceCode", 1);
			game.call("Connect_2", new JsValue("127.0.0.1"), new JsValue(server.port()));
			game.call("Send_1", message("first"));
			game.call("Send_1", message("second"));
			ObjectList reply = receive(game).getArray();
			assertEquals("second", ((JsValue) reply.get(2)).getString());
			assertEquals(2, Settings.getInt("lastReceCode"));

			// A reload drops the link, yet Send_1 still returns true and Receive_0 gives "".
			game.screen.reload();
			// No link any more: sending counts as done and nothing comes.
			assertTrue(game.call("Send_1", message("third")).isTrue());
			assertEquals("", game.call("Receive_0").getString());
		}
	}

	@Test
	public void downloadsTextAndUnpacksAZip() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory, so the bytes are complete before
		// they are served.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("data/level.txt"));
			out.write("level one".getBytes("UTF-8"));
		}
		// Port 0 takes a free loopback port, and backlog 0 uses the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/text", exchange -> {
			byte[] body = "hello download".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.createContext("/zip", exchange -> {
			exchange.sendResponseHeaders(200, zip.size());
			exchange.getResponseBody().write(zip.toByteArray());
			exchange.close();
		});
		http.start();
		try {
			Game game = new Game().start(script(), 3).stop();
			String base = "http://127.0.0.1:" + http.getAddress().getPort();
			// Text_0 is called only if the fetch succeeds; otherwise the null fails the
			// comparison.
			assertEquals("hello download", fetch(game, base + "/text") ? game.call("Text_0").getString() : null);
			assertTrue(fetch(game, base + "/zip"));
			// The entry keeps its path under the target folder, giving unpacked/data/level.txt.
			assertTrue(game.call("Unzip_1", new JsValue("unpacked")).isTrue());
			File level = new File(AdaResource.getBaseDirectory(), "unpacked/data/level.txt");
			assertEquals("level one", new String(Files.readAllBytes(level.toPath()), "UTF-8"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void aRoundTripWithoutAWholeReplyGivesNullInTime() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try {
					// The first request gets half a reply and a hang-up; the second none at all.
					Socket cut = server.accept();
					DataInputStream in = new DataInputStream(cut.getInputStream());
					// The whole length-prefixed request is read before the reply starts.
					in.readFully(new byte[in.readInt()]);
					DataOutputStream out = new DataOutputStream(cut.getOutputStream());
					// The peer announces 8 bytes, sends 3 and hangs up, so the reply ends early
					// and connect must return null.
					out.writeInt(8);
					out.write(new byte[3]);
					cut.close();
					// The second connection is accepted but never answered, so the client can only
					// give up after its 500 ms limit.
					server.accept();
				} catch (Exception e) {
				}
			});
			peer.start();
			int port = server.getLocalPort();
			assertNull(AdaSocket.connect("127.0.0.1", port, 500, new byte[] { 1, 2 }));
			// Running the call as a task bounds the wait: a call still blocked after 10 s fails
			// with a TimeoutException instead of hanging the test.
			FutureTask<byte[]> quiet = new FutureTask<byte[]>(() -> AdaSocket.connect("127.0.0.1", port, 500, new byte[] { 1, 2 }));
			new Thread(quiet).start();
			assertNull(quiet.get(10, TimeUnit.SECONDS));
		}
	}

	/** Opens, asks the size (the first ask starts the request), downloads; true when content came. */
	private static boolean fetch(Game game, String url) throws InterruptedException {
		game.call("Open_1", new JsValue(url));
		// -2 means the size is not known yet. Any other answer ends the polling, and 0 or below
		// counts as no content.
		int size = -2;
		for (int i = 0; i < 200 && size == -2; i++) {
			size = game.call("Size_0").getNumber();
			Thread.sleep(10);
		}
		if (size <= 0) {
			return false;
		}
		game.call("Download_0");
		// The downloaded content stays null until the download finishes; it is polled for up to
		// about 2 s.
		for (int i = 0; i < 200 && game.screen.getDownloadedContent() == null; i++) {
			Thread.sleep(10);
		}
		return game.screen.getDownloadedContent() != null;
	}
}
