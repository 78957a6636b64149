/*
 * Holds values in memory under the string form of their keys, in insertion order, and hands back
 * the same instances it was given. Every method is synchronized on the store.
 */
package im.common.datastore;

import im.common.rx.Observable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Keeps the objects themselves: find and valuesAs hand back the instances that were set.
 */
public class DataStoreInMemory
	implements DataStore
{
	public static DataStoreInMemory create()
	{
		return new DataStoreInMemory();
	}

	private final Map<String, Object> _values = new LinkedHashMap<String, Object>();

	private DataStoreInMemory()
	{
	}

	@Override
	public synchronized void set(Object key, Object value)
	{
		// The key's toString is the stored key, so 7 and "7" name one entry and the later set
		// replaces it.
		_values.put(key.toString(), value);
	}

	@Override
	@Nullable
	public synchronized <T> T find(String key, Class<T> type)
	{
		return type.cast(_values.get(key));
	}

	@Override
	public synchronized <T> Observable<T> valuesAs(Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		for(Object value : _values.values())
			result.add(type.cast(value));
		return Observable.fromIterable(result);
	}
}
