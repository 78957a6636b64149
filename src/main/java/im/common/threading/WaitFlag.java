/*
 * A one-shot gate over a CountDownLatch of one: set opens it for good, and every current or later
 * waitForever returns.
 */
package im.common.threading;

import java.util.concurrent.CountDownLatch;

public class WaitFlag
{
	public static WaitFlag create()
	{
		return new WaitFlag();
	}

	private final CountDownLatch _latch = new CountDownLatch(1);

	public void set()
	{
		_latch.countDown();
	}

	public void waitForever()
	{
		while(true)
		{
			try
			{
				// An interrupt is swallowed and the wait resumes, which clears the thread's
				// interrupt status.
				_latch.await();
				return;
			}
			catch(InterruptedException theException)
			{
				// keeps waiting: only set ends the wait
			}
		}
	}
}
