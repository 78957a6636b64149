package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Disposable;
import im.common.Threads;
import im.common.time.TimeSpan;

import java.net.URL;

/**
 * The running parts of an instance, set going as Cycles.execute does: the job starter, the
 * project watcher and the web server.
 */
public class CyclesSystem
	implements Disposable
{
	private final CyclesController _controller;
	private final JobsList _jobs;
	private final JobStarter _starter;
	private final CyclesServer _server;

	/**
	 * Starts the job starter, the project watcher and the web server in the constructor; close
	 * stops the server and the starter.
	 */
	public CyclesSystem(
		int port,
		String name,
		CyclesController controller,
		ProjectList projects,
		JobsList jobs)
	{
		_controller = controller;
		_jobs = jobs;
		_starter = JobStarter.createWith(
			controller.configuration,
			controller,
			projects,
			jobs);
		ProjectWatcher.watch(
			controller,
			projects);
		_server = CyclesServer.start(
			port,
			name,
			controller,
			projects,
			jobs);
	}

	public JobsList jobs()
	{
		return _jobs;
	}

	public URL url(String path)
	{
		return _server.url(path);
	}

	/**
	 * Returns when the controller stops or the time span has passed.
	 */
	public void run(TimeSpan timeSpan)
	{
		// Polls every 100 ms, so it returns up to about 100 ms after a stop or the deadline. A
		// span of zero or less returns at once.
		long end = System.currentTimeMillis() + timeSpan.milliseconds;
		while(_controller.isNotStopped() && System.currentTimeMillis() < end)
			Threads.sleep(100);
	}

	@Override
	public void close()
	{
		_server.close();
		_starter.close();
	}
}
