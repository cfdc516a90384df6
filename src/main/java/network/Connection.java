package network;

import adapter.AdaSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A link to the game server over {@link AdaSocket}. Connecting and reading run on a thread of
 * their own, so nothing here blocks a frame: messages sent before the link is up wait for it,
 * and received ones wait in a queue until {@link #receive} takes them.
 */
public final class Connection implements Runnable {
	private final String host;
	private final int port;
	private final int connectTimeoutMs;
	private final int replyTimeoutMs;
	private final long started = System.currentTimeMillis();

	private AdaSocket socket;
	private boolean closed;
	private long waitingSince;
	private final ArrayList<byte[]> pending = new ArrayList<byte[]>();
	private final LinkedList<Object[]> received = new LinkedList<Object[]>();

	/**
	 * @param connectTimeoutMs how long the link may take to come up
	 * @param replyTimeoutMs how long a sent message may wait for an answer; 0 waits for ever
	 */
	public Connection(String host, int port, int connectTimeoutMs, int replyTimeoutMs) {
		this.host = host;
		this.port = port;
		this.connectTimeoutMs = connectTimeoutMs;
		this.replyTimeoutMs = replyTimeoutMs;
		Thread thread = new Thread(this, "Connection");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		try {
			AdaSocket s = new AdaSocket(host, port);
			DataOutputStream out;
			synchronized (this) {
				if (closed) {
					s.close();
					return;
				}
				socket = s;
				out = s.getOutputStream();
				for (byte[] frame : pending) {
					out.write(frame);
				}
				pending.clear();
				out.flush();
			}
			DataInputStream in = s.getInputStream();
			while (true) {
				int length = in.readInt();
				int code = in.readInt();
				byte[] payload = new byte[length - 4];
				in.readFully(payload);
				synchronized (this) {
					received.add(new Object[] { payload.length, code, payload });
					waitingSince = 0;
				}
			}
		} catch (Exception e) {
			close();
		}
	}

	/** Fills reader with the next message, or length 0 (none yet) or -1 (closed), at once. */
	public synchronized boolean receive(MessageReader reader) {
		Object[] message = received.poll();
		if (message != null) {
			reader.set((Integer) message[0], (Integer) message[1], (byte[]) message[2]);
			return true;
		}
		long now = System.currentTimeMillis();
		if (socket == null && !closed && connectTimeoutMs > 0 && now - started > connectTimeoutMs) {
			closed = true;
		}
		if (waitingSince > 0 && replyTimeoutMs > 0 && now - waitingSince > replyTimeoutMs) {
			close();
		}
		reader.set(closed ? -1 : 0, 0, new byte[0]);
		return false;
	}

	/** Sends, or queues until the link is up; false once it is closed. */
	public synchronized boolean send(MessageWriter writer) {
		if (closed) {
			return false;
		}
		try {
			byte[] frame = writer.takeFrame();
			if (waitingSince == 0) {
				waitingSince = System.currentTimeMillis();
			}
			if (socket == null) {
				pending.add(frame);
			} else {
				socket.getOutputStream().write(frame);
				socket.getOutputStream().flush();
			}
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	public synchronized void close() {
		closed = true;
		if (socket != null) {
			socket.close();
		}
	}
}
