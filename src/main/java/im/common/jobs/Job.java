package im.common.jobs;

/**
 * Work for a JobManager.
 */
public interface Job
	extends Runnable
{
	/**
	 * Runs on a JobManager worker through run().
	 */
	String id();

	int priority();
}
