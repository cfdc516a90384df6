/*
 * An int stack over a growable array, where push and pop move the size counter while get and set
 * address array slots directly.
 */
package common;

import engine.EngineException;

public final class IntStack {
    private int size;
    private int[] elements;

    public IntStack() {
        this(16);
    }

    public IntStack(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException();
        }
        elements = new int[initialCapacity];
    }

    public int size() {
        return size;
    }

    public void ensureCapacity(int capacity) {
        int length = elements.length;
        if (capacity <= length) {
            return;
        }
        // Grows by half plus one, so 16 becomes 25 and a zero-length array becomes 1, unless the
        // requested capacity is larger still.
        int newLength = length * 3 / 2 + 1;
        if (newLength < capacity) {
            newLength = capacity;
        }
        int[] newArray = new int[newLength];
        System.arraycopy(elements, 0, newArray, 0, size);
        elements = newArray;
    }

    /**
     * The index is checked only against the array length, not against size.
     */
    public void set(int index, int value) {
        elements[index] = value;
    }

    public int get(int index) {
        return elements[index];
    }

    public void clear() {
        size = 0;
    }

    public int pop() {
        // An empty stack throws EngineException with code 4 here, whereas peek on an empty stack
        // fails with ArrayIndexOutOfBoundsException at index -1.
        if (size == 0) {
            throw new EngineException(4,
                    "Nothing to pop");
        }
        int value = elements[--size];
        elements[size] = 0;
        return value;
    }

    public void push(int value) {
        ensureCapacity(size + 1);
        elements[size++] = value;
    }

    public int peek() {
        return elements[size - 1];
    }

}
