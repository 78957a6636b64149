/*
 * Views an array as an Iterable backed by it, without copying.
 */
package im.common.collections;

import java.util.Arrays;

public class ArrayEx
{
	public static <T> Iterable<T> toIterable(T[] items)
	{
		return Arrays.asList(items);
	}
}
