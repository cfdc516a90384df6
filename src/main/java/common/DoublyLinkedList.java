/*
 * A circular doubly linked list of Objects built around a sentinel header node whose next is the
 * first element and whose prev is the last, so an empty list is the header linked to itself. Every
 * add goes through insertBefore and every removal through unlink, which keep size in step, and
 * index lookups walk from whichever end is closer.
 */
package common;

public final class DoublyLinkedList {
	private Node header;
	private int size;

	public DoublyLinkedList() {
		header = new Node(null, null, null);
		header.prev = header;
		header.next = header;
		size = 0;
	}

	/**
	 * Removing from an empty list reaches the header here and throws NullPointerException.
	 */
	private Object unlink(Node node) {
		if (node == header) {
			throw new NullPointerException();
		}
		Node prev = node.prev;
		Node next = node.next;
		prev.next = next;
		next.prev = prev;
		size--;
		return node.value;
	}

	private void insertBefore(Object value, Node node) {
		Node e = new Node(value, node, node.prev);
		e.prev.next = e;
		e.next.prev = e;
		size++;
	}

	private Node nodeAt(int index) {
		Node e = header;
		// Indexes in the upper half are reached by walking back from the header: with size 4,
		// index 3 takes one prev step to the last node, while index 1 takes two next steps.
		if (index >= (size >> 1)) {
			int i = size;
			while (i > index) {
				e = e.prev;
				i--;
			}
		} else {
			int i = 0;
			while (i <= index) {
				e = e.next;
				i++;
			}
		}
		return e;
	}

	public int size() {
		return size;
	}

	public Object removeAt(int index) {
		return unlink(nodeAt(index));
	}

	public Object moveToFront(Object value) {
		Node e = header;
		do {
			e = e.next;
			if (e == header) {
				e = null;
				break;
			}
		} while (!e.value.equals(value));
		if (e == null) {
			return null;
		}
		// A node that is already first stays where it is; any other match is spliced out and
		// relinked between the header and the old first node.
		if (!(e.prev == header)) {
			e.prev.next = e.next;
			e.next.prev = e.prev;
			e.next = header.next;
			e.next.prev = e;
			e.prev = header;
			header.next = e;
		}
		return e.value;
	}

	public Object get(int index) {
		return nodeAt(index).value;
	}

	public void clear() {
		Node e = header.next;
		while (e != header) {
			Node next = e.next;
			e.prev = null;
			e.next = null;
			e.value = null;
			e = next;
		}
		header.next = header;
		header.prev = header;
		size = 0;
	}

	public void addFirst(Object value) {
		insertBefore(value, header.next);
	}

	public Object removeFirst() {
		return unlink(header.next);
	}

	public void addLast(Object value) {
		insertBefore(value, header);
	}

	public Object removeLast() {
		return unlink(header.prev);
	}

	private final class Node {
		Object value;
		Node next;
		Node prev;

		public Node(Object value, Node next, Node prev) {
			this.value = value;
			this.next = next;
			this.prev = prev;
		}
	}

}
