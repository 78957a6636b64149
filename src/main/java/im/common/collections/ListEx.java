/*
 * Makes new mutable ArrayLists, so callers may add to what they get.
 */
package im.common.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListEx
{
	@SafeVarargs
	public static <T> List<T> from(T... items)
	{
		// Copied into an ArrayList because the list from Arrays.asList alone is fixed-size.
		return new ArrayList<T>(Arrays.asList(items));
	}

	public static <T> List<T> empty()
	{
		return new ArrayList<T>();
	}

	public static <T> List<T> toList(Iterable<T> items)
	{
		List<T> result = new ArrayList<T>();
		for(T item : items)
			result.add(item);
		return result;
	}
}
