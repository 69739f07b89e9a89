/*
 * A Properties subclass whose entrySet returns its entries ordered by the string form of their
 * keys.
 */
package com.privavik.pulse2.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties that store their keys in sorted order.
 */
public class SortedProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		// The entries are copied into a TreeSet ordered on key.toString(), and the copy is wrapped
		// read-only, so callers get a sorted set they cannot modify.
		Set<Map.Entry<Object, Object>> sorted = new TreeSet<Map.Entry<Object, Object>>(
				Comparator.comparing(entry -> entry.getKey().toString()));
		sorted.addAll(super.entrySet());
		return Collections.unmodifiableSet(sorted);
	}
}
