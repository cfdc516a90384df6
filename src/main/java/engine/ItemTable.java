/*
 * Loads binary item tables, parsing each file once into a string table, per-column field type
 * lists, item offsets and a raw data block, and keeping it in a ResourceCache that MemoryBudget
 * can evict. loadItem opens the table through that cache, then fillItem or fillItems seeks to the
 * item's offset, reads one byte length per column and decodes the fields into lists of JsValue.
 * Outside user mode the values come from two static rotating pools and are overwritten once the
 * pool wraps, while user mode allocates fresh ones. The pools, columnLengths and each table's
 * reader are shared, so reads must not overlap.
 */
package engine;

import adapter.AdaResource;
import common.BufferUtils;
import common.ObjectList;
import engine.detail.Cacheable;
import engine.detail.JsValue;
import engine.detail.ResourceCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ItemTable implements Cacheable {
	private static ResourceCache cache = new ResourceCache(0x100000, 0x200000);
	/**
	 * 256 values for single fields; each is reused 256 field reads later.
	 */
	private static JsValue[] pool;
	private static int poolIndex;
	/**
	 * 64 values for item results and column lists outside user mode.
	 */
	private static JsValue[] sparePool;
	private static int sparePoolIndex;
	/**
	 * Per-column byte lengths of the item being read, shared by every table.
	 */
	private static short[] columnLengths;

	static {
		// Registers the table cache so MemoryBudget can evict tables when memory runs short.
		MemoryBudget.register(cache);
	}

	private String name;
	/**
	 * Estimated bytes held, reported to the cache and given back to MemoryBudget on release.
	 */
	private int memory;

	private String[] strings;
	private short[][] columnTypes;
	private int[] offsets;
	private byte[] data;
	private ByteArrayInputStream dataStream;
	private DataInputStream dataReader;

	private ItemTable(String file) {
		try {
			DataInputStream reader = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(file)));
			// tryReserve may evict from caches first but never throws; the actual charge is made
			// at the end by reserve, which can throw.
			MemoryBudget.tryReserve(reader.available() + 0x1000);

			// Layout after the version: string count and strings, column count and each column's
			// type list, offset count and offsets, then data length and bytes.
			if (reader.readInt() != 0x64) {
				throw new EngineException(1, "Table version error " + file);
			}

			strings = new String[reader.readInt()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = readString(reader);
				// An estimate: 64 bytes plus two per char for each string.
				memory += 64 + 2 * strings[i].length();
			}

			columnTypes = new short[reader.readInt()][];
			for (int i = 0; i < columnTypes.length; i++) {
				short[] t = new short[reader.readShort()];
				memory += 16 + 2 * t.length;
				for (int j = 0; j < t.length; j++) {
					t[j] = reader.readShort();
				}
				columnTypes[i] = t;
			}

			offsets = new int[reader.readInt()];
			memory += 4 * offsets.length;
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = reader.readInt();
			}

			data = new byte[reader.readInt()];
			memory += data.length;
			reader.readFully(data);
			// Kept over data so each fill can reset to the start and skip to an item's offset.
			dataStream = new ByteArrayInputStream(data);
			dataReader = new DataInputStream(dataStream);
			reader.close();

			name = file;
			MemoryBudget.reserve(memory);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(1, "Don't load table " + file);
		}
	}

	public static JsValue loadItem(String tableFile, int index, ObjectList keys, boolean userMode) {
		// Outside user mode the result is a spare-pool value, overwritten after 64 more spare
		// takes; user mode returns a fresh value the caller can keep.
		JsValue result = userMode ? new JsValue() : nextSparePooled();
		ItemTable table = openTable(tableFile);
		try {
			table.fillItems(index, result.getArray(), keys, userMode);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(2, "Don't load item " + tableFile + ":" + index);
		}
		return result;
	}

	public static JsValue loadItem(String tableFile, int index, boolean userMode) {
		JsValue result = userMode ? new JsValue() : nextSparePooled();
		ItemTable table = openTable(tableFile);
		try {
			table.fillItem(index, result.getArray(), userMode);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(2, "Don't load item " + tableFile + ":" + index);
		}
		return result;
	}

	public static ItemTable openTable(String name) {
		// A table is parsed only on a cache miss and then stored for later calls.
		ItemTable table = (ItemTable) cache.get(name);
		if (table == null) {
			table = new ItemTable(name);
			cache.put(table);
		}
		return table;
	}

	public static String tableFileName(int id) {
		return BufferUtils.fileName(id, ".te");
	}

	private String readString(DataInputStream dataStream) throws IOException {
		// A string is a short char count followed by that many UTF-16 chars.
		char[] buff = new char[dataStream.readShort()];
		for (int i = 0; i < buff.length; i++) {
			buff[i] = dataStream.readChar();
		}
		return String.valueOf(buff);
	}

	public static void clearCache() {
		cache.clear();
	}

	// Reads one field of the given type and returns the number of bytes it took
	private int readField(int dataType, ObjectList out, boolean asUser) throws Exception {
		// Type 0 is a short index into the string table, 1 an int, 2 a short and 3 a byte; any
		// other type adds a null value and reads no bytes.
		JsValue value = asUser ? new JsValue() : nextPooled();
		switch (dataType) {
		case 0:
			value.setString(strings[dataReader.readShort()]);
			out.add(value);
			return 2;
		case 1:
			value.setNumber(dataReader.readInt());
			out.add(value);
			return 4;
		case 2:
			value.setNumber(dataReader.readShort());
			out.add(value);
			return 2;
		case 3:
			value.setNumber(dataReader.readByte());
			out.add(value);
			return 1;
		}
		value.setNull();
		out.add(value);
		return 0;
	}

	public static int countItems(String tableFile) {
		return openTable(tableFile).itemCount();
	}

	private static JsValue nextPooled() {
		int i = poolIndex++;
		// Wraps to 0 after the last slot, so values are handed out round-robin.
		if (poolIndex == pool.length) {
			poolIndex = 0;
		}
		return pool[i];
	}

	private static JsValue nextSparePooled() {
		int i = sparePoolIndex++;
		if (sparePoolIndex == sparePool.length) {
			sparePoolIndex = 0;
		}
		return sparePool[i];
	}

	public void fillItems(int index, ObjectList out, ObjectList keys, boolean asUser) throws Exception {
		// Two offsets per item, and the odd one is used, so index starts at 1; e.g. index 1 reads
		// offsets[1]. The skip starts from the beginning of data, where reset leaves the reader,
		// also after a read that failed midway.
		dataReader.reset();
		dataReader.skipBytes(offsets[2 * index - 1]);
		out.clear();
		for (int i = 0; i < columnTypes.length; i++) {
			// columnLengths is shared and holds 64 columns, so a table must have at most 64 columns
			// and reads must not overlap.
			columnLengths[i] = dataReader.readShort();
		}

		// keys must be non-empty and hold ascending column indices; the last one ends the walk.
		// E.g. keys [1,3] skip column 0, read 1, skip 2, read 3 and leave later columns unread.
		int lastField = ((JsValue) keys.get(keys.size() - 1)).getNumber();
		for (int i = 0, k = 0; i <= lastField; i++) {
			if (((JsValue) keys.get(k)).getNumber() == i) {
				JsValue item = asUser ? new JsValue() : nextSparePooled();
				ObjectList field = item.getArray();
				field.clear();
				short[] types = columnTypes[i];
				// columnLengths[i] is the byte length of the column, read as whole rows of its
				// field types until it is used up.
				for (int j = 0; j < columnLengths[i];) {
					// E.g. types {1,0} take 6 bytes per row, so a length of 12 yields two rows and
					// four values.
					for (int p = 0; p < types.length; p++) {
						j += readField(types[p], field, asUser);
					}
				}
				out.add(item);
				k++;
			} else {
				// Unrequested columns are skipped by their byte length so the reader stays on the
				// next column.
				dataReader.skipBytes(columnLengths[i]);
			}
		}
		// Leaves the reader at the start for the next fill.
		dataReader.reset();
	}

	public void fillItem(int index, ObjectList out, boolean asUser) throws Exception {
		// Same seek and length header as fillItems, but every column is read in order.
		dataReader.reset();
		dataReader.skipBytes(offsets[2 * index - 1]);
		out.clear();
		for (int i = 0; i < columnTypes.length; i++) {
			columnLengths[i] = dataReader.readShort();
		}

		for (int i = 0; i < columnTypes.length; i++) {
			JsValue item = asUser ? new JsValue() : nextSparePooled();
			ObjectList field = item.getArray();
			field.clear();
			short[] types = columnTypes[i];
			for (int j = 0; j < columnLengths[i];) {
				for (int p = 0; p < types.length; p++) {
					j += readField(types[p], field, asUser);
				}
			}
			out.add(item);
		}
		dataReader.reset();
	}

	public int itemCount() {
		// E.g. 10 offsets give 5 items with indices 1 to 5; index 5 reads offsets[9].
		return offsets.length / 2;
	}

	@Override
	public boolean equals(Object o) {
		// Compares the file name with a String argument; any other argument type fails the cast.
		String other = (String) o;
		return name.equals(other);
	}

	@Override
	public boolean isExpired() {
		return true;
	}

	@Override
	public int getMemorySize() {
		return memory;
	}

	@Override
	public void release() {
		// After release the table holds no data and can't be read.
		strings = null;
		columnTypes = null;
		offsets = null;
		data = null;
		dataStream = null;
		dataReader = null;

		MemoryBudget.release(memory);
		// Zeroed so a second release returns nothing more to the budget.
		memory = 0;
	}

	static {
		// Sizes of the two rotating pools and the 64-column limit of columnLengths.
		pool = new JsValue[256];
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new JsValue();
		}
		sparePool = new JsValue[64];
		for (int i = 0; i < sparePool.length; i++) {
			sparePool[i] = new JsValue();
		}
		columnLengths = new short[64];
	}

}
