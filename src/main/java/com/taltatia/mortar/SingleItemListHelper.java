/*
 * Builds a read-only list that holds just the given element, rejecting a null element.
 */
package com.taltatia.mortar;

import java.util.List;

public final class SingleItemListHelper
{
	public static List of(Object element)
	{
		return ImmutableListHelper.of(new Object[] { element });
	}
}
