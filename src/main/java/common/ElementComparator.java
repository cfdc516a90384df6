package common;

/**
 * Order used by {@link ObjectList#sort}: true when a sorts after b; ties keep their order.
 */
public interface ElementComparator {
	boolean greaterThan(Object a, Object b);
}
