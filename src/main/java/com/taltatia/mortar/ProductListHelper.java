/*
 * Wraps one element into a one-item read-only list; a null element throws.
 */
package com.taltatia.mortar;

import java.util.List;

public final class ProductListHelper
{
	public static List of(Object product)
	{
		return ImmutableListHelper.of(new Object[] { product });
	}

}
