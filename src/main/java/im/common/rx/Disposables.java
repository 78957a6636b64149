/*
 * Adapts a CancelFlag to Disposable, so closing the result sets that flag.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.threading.CancelFlag;

public class Disposables
{
	public static Disposable cancel(final CancelFlag flag)
	{
		return new Disposable()
		{
			@Override
			public void close()
			{
				flag.set();
			}
		};
	}
}
