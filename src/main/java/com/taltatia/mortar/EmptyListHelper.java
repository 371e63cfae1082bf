/*
 * Declares a final class with no members, so it holds no state and no behavior.
 */
package com.taltatia.mortar;

public final class EmptyListHelper
{
}
