package im.common.threading;

public class CancelFlag
{
	/**
	 * A flag for work that is never cancelled.
	 */
	public static final CancelFlag dummy = new CancelFlag();

	public static CancelFlag create()
	{
		return new CancelFlag();
	}

	/**
	 * volatile makes a set on one thread visible to isSet on another.
	 */
	private volatile boolean _set;

	public void set()
	{
		// The shared dummy never becomes set, so no caller can cancel everyone's work through it.
		if(this != dummy)
			_set = true;
	}

	public boolean isSet()
	{
		return _set;
	}
}
