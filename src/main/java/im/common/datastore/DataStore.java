package im.common.datastore;

import im.common.rx.Observable;

import javax.annotation.Nullable;

/**
 * Values kept under keys; a key is the toString of what is passed (a String or a number).
 */
public interface DataStore
{
	/**
	 * Replaces any value already kept under the key.
	 */
	void set(Object key, Object value);

	/**
	 * Null when nothing is kept under the key.
	 */
	@Nullable
	<T> T find(String key, Class<T> type);

	/**
	 * Every value kept when this is called; completes after the last one.
	 */
	<T> Observable<T> valuesAs(Class<T> type);
}
