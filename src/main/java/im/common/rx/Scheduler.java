/*
 * Runs actions on the caller's thread, on a fresh thread per action, or on the shared ThreadPool,
 * each offered as a shared instance; isImmediate marks the one that runs inline.
 */
package im.common.rx;

import im.common.ThreadPool;
import im.common.Threads;
import im.common.functions.Actions;
import im.common.time.TimeSpan;

public abstract class Scheduler
{
	private static class ImmediateScheduler
		extends Scheduler
	{
		protected ImmediateScheduler()
		{
			super(true);
		}

		@Override
		public void schedule(Actions.Action action)
		{
			action.run();
		}

		@Override
		public void schedule(final Actions.Action action, TimeSpan delay)
		{
			// The delayed form blocks the calling thread for the whole delay before running.
			Threads.sleep(delay);
			action.run();
		}
	}
	
	private static class NewThreadScheduler
		extends Scheduler
	{
		protected NewThreadScheduler()
		{
			super(false);
		}

		@Override
		public void schedule(Actions.Action action)
		{
			new Thread(action).start();
		}

		@Override
		public void schedule(final Actions.Action action, final TimeSpan delay)
		{
			// The delay is waited out on the new thread, so the caller returns at once.
			Thread timeThread = new Thread()
			{
				@Override
				public void run()
				{
					Threads.sleep(delay);
					action.run();
				}
			};

			timeThread.start();
		}
	}	
	
	private static class ThreadPoolScheduler
		extends Scheduler
	{
		protected ThreadPoolScheduler()
		{
			super(false);
		}

		@Override
		public void schedule(final Actions.Action action)
		{
			// The action is wrapped in a WorkItem for the pool; the delayed form hands the delay
			// to the pool instead of sleeping.
			ThreadPool.run(new WorkItem()
			{
				@Override
				protected void onRun()
				{
					action.run();
				}
			});
		}

		@Override
		public void schedule(final Actions.Action action, TimeSpan delay)
		{
			ThreadPool.run(new WorkItem()
			{
				@Override
				protected void onRun()
				{
					action.run();
				}
			}, delay);
		}
	}
	
	public static final Scheduler immediate = new ImmediateScheduler();
	public static final Scheduler newThread = new NewThreadScheduler();
	public static final Scheduler threadPool = new ThreadPoolScheduler();
	
	/**
	 * True only for the immediate scheduler among the three built here.
	 */
	public final boolean isImmediate;

	protected Scheduler(boolean isImmediate)
	{
		this.isImmediate = isImmediate;
	}
	
	public abstract void schedule(Actions.Action action);
	public abstract void schedule(Actions.Action action, TimeSpan delay);
}
