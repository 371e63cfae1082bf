/*
 * Wraps two elements, in the order given, into a read-only list; a null element throws.
 */
package com.taltatia.mortar;

import java.util.List;

public final class ListOfTwoHelper
{
	public static List of(Object elementA, Object elementB)
	{
		return ImmutableListHelper.of(new Object[] { elementA, elementB });
	}
}
