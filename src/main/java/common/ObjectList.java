/*
 * A growable array list of Objects with stack-style push and pop at its end and an in-place
 * bottom-up merge sort driven by a caller-supplied comparator.
 */
package common;

public final class ObjectList {
	private static Object[] mergeBuffer = new Object[4096];
	private int size;
	private Object[] elements;

	public ObjectList() {
		this(8);
	}

	public ObjectList(int initialCapacity) {
		if (initialCapacity < 0) {
			throw new IllegalArgumentException();
		}
		elements = new Object[initialCapacity];
	}

	public int size() {
		return size;
	}

	public int indexOf(Object o) {
		for (int i = 0; i < size; i++) {
			if (elements[i].equals(o)) {
				return i;
			}
		}
		return -1;
	}

	public void ensureCapacity(int capacity) {
		int length = elements.length;
		if (capacity <= length) {
			return;
		}
		int newLength = length * 3 / 2 + 1;
		if (newLength < capacity) {
			newLength = capacity;
		}
		Object[] newArray = new Object[newLength];
		System.arraycopy(elements, 0, newArray, 0, size);
		elements = newArray;
	}

	public void sort(int min, int max, ElementComparator c) {
		// Bottom-up merge sort over the first (max - min) elements
		int range = max - min;
		for (int step = 1; step < range; step *= 2) {
			int end;
			// Each pass merges neighbouring runs of length step, the last run clipped to range;
			// for left 5,6 and right 3,4 the buffer takes 3,4, then 6 and 5 move to slots 3 and 2,
			// and the buffer is copied back into slots 1 and 0.
			for (int i = 0; i < range - step; i = end) {
				int pivot = i + step;
				end = pivot + step;
				if (end > range) {
					end = range;
				}
				int j = pivot, b = 0;
				Object[] buffer = mergeBuffer;
				while (i < pivot && j < end) {
					// Ties take the left element, so equal elements keep their original order.
					buffer[b++] = c.greaterThan(elements[i], elements[j]) ? elements[j++] : elements[i++];
				}
				// If the right run empties first, the leftover left elements shift to the end of
				// the merged range; leftover right elements are already in place.
				while (i < pivot) {
					elements[--j] = elements[--pivot];
				}
				while (b > 0) {
					elements[--j] = buffer[--b];
				}
			}
		}
	}

	public void set(int index, Object e) {
		elements[index] = e;
	}

	public Object get(int index) {
		return elements[index];
	}

	public void clear() {
		for (int i = 0; i < size; i++) {
			elements[i] = null;
		}
		size = 0;
	}

	public void insert(int index, Object element) {
		// Any index at or past size appends.
		if (index >= size) {
			add(element);
			return;
		}
		ensureCapacity(size + 1);
		System.arraycopy(elements, index, elements, index + 1, size - index);
		elements[index] = element;
		size++;
	}

	public void add(Object o) {
		ensureCapacity(size + 1);
		elements[size++] = o;
	}

	public Object removeAt(int i) {
		int numMoved = size - i - 1;
		Object result;
		if (numMoved > 0) {
			result = elements[i];
			System.arraycopy(elements, i + 1, elements, i, numMoved);
		} else {
			result = elements[size - 1];
		}
		elements[--size] = null;
		return result;
	}

	public Object remove(Object o) {
		int i = indexOf(o);
		return (i >= 0 ? removeAt(i) : null);
	}

	/**
	 * Unlike clear, this only resets size and leaves the old references in the array.
	 */
	public void truncate() {
		size = 0;
	}

	public Object last() {
		return get(size - 1);
	}

	public void push(Object element) {
		add(element);
	}

	public Object pop() {
		return removeAt(size - 1);
	}
}
