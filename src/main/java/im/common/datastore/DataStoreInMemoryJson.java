/*
 * Stores each value as its JSON text under its key's string form, in insertion order, and decodes
 * new objects on every find and valuesAs. A read therefore returns an object built from the text,
 * not the instance that was set. Every method is synchronized on the store.
 */
package im.common.datastore;

import im.common.json.Json;
import im.common.rx.Observable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Keeps the JSON text of each value, as a file store would, and decodes it again on each read.
 */
public class DataStoreInMemoryJson
	implements DataStore
{
	public static DataStoreInMemoryJson create()
	{
		return new DataStoreInMemoryJson();
	}

	private final Map<String, String> _texts = new LinkedHashMap<String, String>();

	private DataStoreInMemoryJson()
	{
	}

	@Override
	public synchronized void set(Object key, Object value)
	{
		// Encoding happens at set time, so later changes to the object are not seen by reads.
		_texts.put(key.toString(), Json.encode(value));
	}

	@Override
	@Nullable
	public synchronized <T> T find(String key, Class<T> type)
	{
		@Nullable String text = _texts.get(key);
		// A missing key gives null here, because Json.decode throws when the text holds no value.
		if(text == null)
			return null;
		return Json.decode(text, type);
	}

	@Override
	public synchronized <T> Observable<T> valuesAs(Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		for(String text : _texts.values())
			result.add(Json.decode(text, type));
		return Observable.fromIterable(result);
	}
}
