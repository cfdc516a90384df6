package network;

import engine.detail.JsValue;

import extend.DataStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One outgoing message to the game server: a header of status, category and last system value,
 * then the payload, values in DataStore's codec with int array lengths.
 *
 * On the wire: int length of what follows, int status, int category, int last system value, payload.
 */
public final class MessageWriter {
	private final ByteArrayOutputStream payload;
	private final DataOutputStream out;
	private int status, category, lastSystemValue;

	public MessageWriter(int capacity) {
		payload = new ByteArrayOutputStream(capacity);
		out = new DataOutputStream(payload);
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setLastSystemValue(int value) {
		lastSystemValue = value;
	}

	public void write(JsValue value) throws IOException {
		DataStore.writeValue(value, out, true);
	}

	public void writeByte(int b) throws IOException {
		out.writeByte(b);
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	/** The framed message; the payload is emptied for the next one. */
	byte[] takeFrame() throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.size() + 16);
		DataOutputStream header = new DataOutputStream(frame);
		header.writeInt(payload.size() + 12);
		header.writeInt(status);
		header.writeInt(category);
		header.writeInt(lastSystemValue);
		payload.writeTo(frame);
		payload.reset();
		return frame.toByteArray();
	}
}
