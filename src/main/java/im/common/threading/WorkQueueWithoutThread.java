package im.common.threading;

import im.common.functions.Actions;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs actions one at a time, in the order they arrive, each on the thread that hands it in.
 */
public class WorkQueueWithoutThread
{
	public static WorkQueueWithoutThread create()
	{
		return new WorkQueueWithoutThread();
	}

	/**
	 * Fairness hands the lock to waiting threads in arrival order. Reentrancy lets an action call
	 * run on the same queue without deadlock.
	 */
	private final ReentrantLock _lock = new ReentrantLock(true);

	public void run(Actions.Action action)
	{
		_lock.lock();
		try
		{
			action.run();
		}
		finally
		{
			_lock.unlock();
		}
	}
}
