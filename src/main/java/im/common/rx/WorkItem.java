package im.common.rx;

import im.common.Errors;

/**
 * Work for a thread; what it throws goes to Errors.handle.
 */
public abstract class WorkItem
	implements Runnable
{
	protected abstract void onRun();

	@Override
	public void run()
	{
		// Catching Throwable, Errors included, keeps a failing item from ending the thread.
		try
		{
			onRun();
		}
		catch(Throwable error)
		{
			Errors.handle(error);
		}
	}
}
