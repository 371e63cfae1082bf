/*
 * Copies an array into a read-only list that rejects null elements; the one- and two-element list
 * helpers build on it.
 */
package com.taltatia.mortar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableListHelper
{
	public static List of(Object[] array)
	{
		List	list;

		// convert array to immutable list
		list	= new ArrayList(array.length);
		for (Object element : array)
		{
			// A null element throws a NullPointerException here, so no partly filled list is ever
			// returned.
			Objects.requireNonNull(element);
			list.add(element);
		}
		list = Collections.unmodifiableList(list);
		return list;
	}
}
