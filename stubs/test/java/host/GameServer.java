/*
 * Stand-in for a game's server, on loopback: it speaks the engine's message framing and answers
 * each message with the same payload under the next code of its connection (1, 2, ...).
 *
 * In: int length, int status, int category, int last system value, payload.
 * Out: int length, int code, payload.
 */
package host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer implements AutoCloseable {
	private final ServerSocket server;
	/** The headers received so far: status, category, last system value. */
	public final List<int[]> headers = new CopyOnWriteArrayList<int[]>();

	public GameServer() throws IOException {
		server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					Thread serve = new Thread(() -> serve(socket), "GameServer client");
					serve.setDaemon(true);
					serve.start();
				}
			} catch (IOException e) {
				// closed
			}
		}, "GameServer");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			for (int code = 1;; code++) {
				int length = in.readInt();
				headers.add(new int[] { in.readInt(), in.readInt(), in.readInt() });
				byte[] payload = new byte[length - 12];
				in.readFully(payload);
				out.writeInt(payload.length + 4);
				out.writeInt(code);
				out.write(payload);
				out.flush();
			}
		} catch (IOException e) {
			// the client left
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
