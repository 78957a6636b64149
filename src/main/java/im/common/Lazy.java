package im.common;

import javax.annotation.Nullable;

/**
 * Makes its value once, on the first call to value.
 */
public abstract class Lazy<T>
{
	@Nullable
	private T _value;

	protected abstract T create();

	public synchronized T value()
	{
		T value = _value;
		// A create that returns null is called again on the next value call.
		if(value == null)
			_value = value = create();
		return value;
	}
}
