package com.sebbia.utils;

import java.util.Comparator;

/**
 * Orders in the opposite direction of the wrapped comparator.
 */
public class ReverseComparator<T> implements Comparator<T> {
	private final Comparator<T> comparator;

	public ReverseComparator(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public int compare(T lhs, T rhs) {
		return comparator.compare(rhs, lhs);
	}
}
