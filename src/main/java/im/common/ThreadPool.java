/*
 * Two shared executors are built on one daemon thread factory. A cached pool runs work at once,
 * and a single scheduler thread waits out each delay and then hands the work to that pool.
 */
package im.common;

import im.common.time.TimeSpan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on shared daemon threads, now or after a delay.
 */
public class ThreadPool
{
	private static final ThreadFactory daemons = new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "pool");
			// Daemon threads let the JVM exit while pool work is still queued or running.
			thread.setDaemon(true);
			return thread;
		}
	};
	private static final ExecutorService workers = Executors.newCachedThreadPool(daemons);
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemons);

	public static void run(Runnable runnable)
	{
		workers.execute(runnable);
	}

	public static void run(final Runnable runnable, TimeSpan delay)
	{
		// The timer only hands the work over, so a long task never holds up other delayed tasks on
		// its single thread.
		timer.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				ThreadPool.run(runnable);
			}
		}, delay.milliseconds, TimeUnit.MILLISECONDS);
	}
}
