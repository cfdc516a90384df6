/*
 * Maps keys to values in a power-of-two bucket array of chained entries. put, get, containsKey and
 * remove all mix the key's hashCode through hash, mask it with indexFor to pick a bucket, then
 * scan that chain comparing the stored hash first and the key by identity or equals. put prepends
 * new entries through addEntry, which doubles the table once size reaches threshold, and the
 * iterators walk the current table bucket by bucket.
 */
package common;

// Hash map with separate chaining; the load factor is given in percent.
public final class ObjectHashMap {
	private int size, loadFactor, threshold;
	private Entry[] table;

	public ObjectHashMap() {
		this(16, 75);
	}

	public ObjectHashMap(int initialCapacity) {
		this(initialCapacity, 75);
	}

	public ObjectHashMap(int capacity, int loadFactor) {
		this.loadFactor = loadFactor;
		// Rounds the capacity up to a power of two, so 10 gives 16 and 0 gives 1; with the default
		// 75 percent, 16 buckets give a threshold of 12.
		int c = 1;
		while (c < capacity) {
			c <<= 1;
		}
		threshold = c * loadFactor / 100;
		table = new Entry[c];
	}

	/**
	 * Keeps the low bits of the hash, which matches a modulo when length is a power of two, as the
	 * constructor and addEntry produce.
	 */
	private static int indexFor(int h, int length) {
		return h & (length - 1);
	}

	private void addEntry(int hash, Object key, Object value, int bucketIndex) {
		Entry[] table = this.table;
		Entry e = table[bucketIndex];
		table[bucketIndex] = new Entry(hash, key, value, e);
		// The check uses size before the increment: with threshold 12 the thirteenth entry
		// triggers a resize to 32 buckets and a threshold of 24.
		if (size++ >= threshold) {
			resize(2 * table.length);
		}

	}

	private void transfer(Entry[] newTable) {
		Entry[] table = this.table;
		int newCapacity = newTable.length;
		for (int j = 0; j < table.length; j++) {
			Entry e = table[j];
			if (e != null) {
				table[j] = null;
				do {
					Entry next = e.next;
					int i = indexFor(e.hash, newCapacity);
					// Each entry is prepended to its new bucket, so entries that share a bucket
					// come out in reversed order.
					e.next = newTable[i];
					newTable[i] = e;
					e = next;
				} while (e != null);
			}
		}
	}

	/**
	 * Folds high bits into low ones, since indexFor keeps only the low bits.
	 */
	private static int hash(int h) {
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	private Entry getEntry(Object key) {
		// hashCode is called on the key directly, so a null key throws NullPointerException here,
		// in put and in remove.
		int hash = hash(key.hashCode());
		Entry[] tab = table;
		for (Entry e = tab[indexFor(hash, tab.length)]; e != null; e = e.next) {
			if (e.hash == hash) {
				Object k = e.key;
				if (k == key || key.equals(k)) {
					return e;
				}
			}
		}
		return null;
	}

	private Entry removeEntry(Object key) {
		int hash = hash(key.hashCode());
		Entry[] tab = table;
		int i = indexFor(hash, tab.length);
		Entry e = tab[i];
		Entry prev = e;
		Entry next;
		for (; e != null; e = next) {
			next = e.next;
			if (e.hash == hash) {
				Object k = e.key;
				if (k == key || key.equals(k)) {
					// prev equals e only for the bucket's first entry, so removing that one
					// rewrites the bucket slot instead of a predecessor link.
					if (prev != e) {
						prev.next = next;
					} else {
						tab[i] = next;
					}
					size--;
					return e;
				}
			}
			prev = e;
		}
		return e;
	}

	private final class Entry {
		public final int hash;
		public final Object key;
		public Object value;
		public Entry next;

		Entry(int hash, Object key, Object value, Entry next) {
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
		}

		@Override
		public boolean equals(Object o) {
			Entry e = (Entry) o;
			Object k1 = key;
			Object k2 = e.key;
			if (k1 == k2 || k1.equals(k2)) {
				Object v1 = value;
				Object v2 = e.value;
				if (v1 == v2 || (v1 != null && v1.equals(v2))) {
					return true;
				}
			}
			return false;
		}
	}

	public int size() {
		return size;
	}

	public Object get(Object key) {
		Entry e = getEntry(key);
		return (e == null ? null : e.value);
	}

	public Object put(Object key, Object value) {
		int hash = hash(key.hashCode());
		Entry[] tab = table;
		int i = indexFor(hash, tab.length);
		for (Entry e = tab[i]; e != null; e = e.next) {
			if (e.hash == hash) {
				Object k = e.key;
				if (k == key || key.equals(k)) {
					Object oldValue = e.value;
					e.value = value;
					return oldValue;
				}
			}
		}
		addEntry(hash, key, value, i);
		return null;
	}

	public void resize(int newCapacity) {
		Entry[] newTable = new Entry[newCapacity];
		transfer(newTable);
		table = newTable;
		threshold = newCapacity * loadFactor / 100;
	}

	public void clear() {
		Entry[] tab = table;
		for (int i = 0; i < tab.length; i++) {
			tab[i] = null;
		}
		size = 0;
	}

	public boolean containsKey(Object key) {
		return getEntry(key) != null;
	}

	public HashIterator valueIterator() {
		return new HashIterator(false);
	}

	public Object remove(Object key) {
		Entry e = removeEntry(key);
		return (e == null ? null : e.value);
	}

	public HashIterator keyIterator() {
		return new HashIterator(true);
	}

	public final class HashIterator {
		private int index;
		private boolean keyMode;
		private Entry current, next;

		public HashIterator(boolean keyMode) {
			this.keyMode = keyMode;
			// Leaves next at the first non-empty bucket with index just past it, which next()
			// resumes from when a chain runs out.
			if (size > 0) {
				Entry[] t = table;
				while (index < t.length) {
					next = t[index++];
					if (next != null) {
						break;
					}
				}
			}
		}

		public boolean hasNext() {
			return next != null;
		}

		public Object next() {
			Object k = keyMode ? next.key : next.value;
			Entry e = current = next;
			next = e.next;
			if (next == null) {
				Entry[] t = table;
				while (index < t.length) {
					next = t[index++];
					if (next != null) {
						break;
					}
				}
			}
			return k;
		}
	}
}
