package im.common.jobs;

import im.common.ProgramError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs submitted jobs on a fixed number of worker threads, in the order they are submitted.
 */
public class JobManager<T extends Job>
{
	public static <T extends Job> JobManager<T> start(int workers)
	{
		return new JobManager<T>(workers);
	}

	private final ExecutorService _workers;

	private JobManager(int workers)
	{
		// Jobs wait in an unbounded queue, so submit never blocks; workers must be at least 1.
		_workers = Executors.newFixedThreadPool(workers, new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, "job worker");
				// Daemon threads do not keep the JVM alive, so jobs still running at exit are cut
				// off.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void submit(T job)
	{
		// After shutdown this throws RejectedExecutionException.
		_workers.execute(job);
	}

	/**
	 * Takes no more jobs; those already running finish.
	 */
	public void shutdown()
	{
		_workers.shutdown();
	}

	/**
	 * Takes no more jobs, and waits until those submitted are done.
	 */
	public void shutdownWhenAllDone()
	{
		_workers.shutdown();
		try
		{
			// Returns after at most an hour, whether or not every job has finished.
			_workers.awaitTermination(1, TimeUnit.HOURS);
		}
		catch(InterruptedException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}
}
