package network;

import common.ObjectList;

import engine.detail.JsValue;

import extend.DataStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The last message received from the game server: its code (a sequence number) and payload.
 * The length is -1 when the connection is closed and 0 when nothing has come.
 *
 * On the wire: int length of what follows, int code, payload (DataStore's codec, int array lengths).
 */
public final class MessageReader {
	private final int capacity;
	private int length, code;
	private byte[] payload = new byte[0];

	public MessageReader(int capacity) {
		this.capacity = capacity;
	}

	public int getLength() {
		return length;
	}

	public int getCode() {
		return code;
	}

	void set(int length, int code, byte[] payload) {
		if (payload.length > capacity) {
			length = -1;
		}
		this.length = length;
		this.code = code;
		this.payload = payload;
	}

	/** Appends the payload's values to target's array (the payload itself if it is no array). */
	public void read(JsValue target) throws IOException {
		JsValue value = new JsValue();
		DataStore.readValue(value, new DataInputStream(new ByteArrayInputStream(payload)), true);
		ObjectList list = target.getArray();
		if (value.getType() == JsValue.JSARRY) {
			ObjectList items = value.getArray();
			for (int i = 0; i < items.size(); i++) {
				list.add(items.get(i));
			}
		} else {
			list.add(value);
		}
	}
}
