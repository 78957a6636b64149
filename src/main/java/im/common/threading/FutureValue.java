package im.common.threading;

/**
 * A value that one thread sets and others wait for.
 */
public class FutureValue<T>
{
	public static <T> FutureValue<T> create()
	{
		return new FutureValue<T>();
	}

	/**
	 * Kept apart from _value so null is a legal value.
	 */
	private boolean _isSet;
	private T _value;

	/**
	 * Overwrites any earlier value and wakes every waiter.
	 */
	public synchronized void set(T value)
	{
		_value = value;
		_isSet = true;
		notifyAll();
	}

	/**
	 * Later sets are ignored.
	 */
	public synchronized void setFirstTime(T value)
	{
		if(!_isSet)
			set(value);
	}

	public synchronized T get()
	{
		// The loop covers spurious wakeups and interrupts; get returns only once a value is set.
		while(!_isSet)
		{
			try
			{
				wait();
			}
			catch(InterruptedException theException)
			{
				// keeps waiting for the value
			}
		}
		return _value;
	}
}
