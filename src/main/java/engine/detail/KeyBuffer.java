/*
 * Keeps a growable int stack that serves as a composite key. pushKey appends a group of three ints
 * (a string's hash and two numbers), and popKey removes one such group, so each popKey must match
 * an earlier pushKey. equals and hashCode work on the whole sequence in order, so two buffers
 * holding the same values are the same key. copy takes a snapshot that later pushes and pops do
 * not affect.
 */
package engine.detail;

import common.IntStack;

public class KeyBuffer {
    public IntStack values;

    public KeyBuffer() {
        values = new IntStack();
    }

    public KeyBuffer(final int n) {
        values = new IntStack(n);
    }

    /**
     * Removes the three values one pushKey added; after a single push it would also remove two
     * values pushed earlier.
     */
    public void popKey() {
        values.pop();
        values.pop();
        values.pop();
    }

    public void push(final int n) {
        values.push(n);
    }

    public void pushKey(final String key, final int a, final int b) {
        values.push(key.hashCode());
        values.push(a);
        values.push(b);
    }

    /**
     * Undoes one push.
     */
    public void pop() {
        values.pop();
    }

    public KeyBuffer copy() {
        KeyBuffer copy = new KeyBuffer(values.size());
        for (int i = 0; i < values.size(); i++) {
            copy.values.push(values.get(i));
        }
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        final IntStack otherValues = ((KeyBuffer) other).values;

        if (values.size() != otherValues.size()) {
            return false;
        }

        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) != otherValues.get(i)) {
                return false;
            }
        }

        return true;
    }

    /** Equal buffers hold the same values, so they hash alike. */
    @Override
    public int hashCode() {
        int hash = 1;
        for (int i = 0; i < values.size(); i++) {
            // Polynomial hash over the sequence, so order matters; for example [2,5] gives
            // 31*(31*1+2)+5 = 1028.
            hash = 31 * hash + values.get(i);
        }
        return hash;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer(91);
        sb.append('[');

        for (int i = 0; i < values.size(); i++) {
            sb.append(values.get(i));
            if (i < values.size() - 1) {
                sb.append(',');
            }
        }

        sb.append(']');

        return sb.toString();
    }

}
