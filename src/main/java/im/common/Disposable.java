package im.common;

/**
 * Something to release; closing it throws nothing.
 */
public interface Disposable
	extends AutoCloseable
{
	public static final Disposable empty = new Disposable()
	{
		@Override
		public void close()
		{
		}
	};

	/**
	 * Narrowed from AutoCloseable, so try-with-resources needs no catch.
	 */
	@Override
	void close();
}
