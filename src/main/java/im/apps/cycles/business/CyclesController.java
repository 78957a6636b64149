package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.threading.WaitFlag;

/**
 * Holds what the parts of a running instance share: the configuration, the time, the local
 * repositories, and whether the instance has been told to stop.
 */
public class CyclesController
{
	public static class Testing
	{
		public static CyclesController create()
		{
			return CyclesController.create(
				GlobalTime.create(),
				CyclesConfiguration.Testing.create());
		}
	}

	/**
	 * The local repository of each project, cloned from the trunk's fetch URL the first time it is
	 * asked for.
	 */
	public class Repositories
	{
		/**
		 * Synchronized, so two callers asking for the same project never clone into the same
		 * directory at once.
		 */
		public synchronized Git getOrCreate(Project project)
		{
			// An existing directory is opened as it is; only a missing one is cloned.
			Filename directory = project.localRepository(configuration.localDir);
			if(directory.exists())
				return Git.open(directory);
			return Git.clone(project.trunk.remoteRepository.fetchUrl, directory);
		}
	}

	public static CyclesController create(
		GlobalTime time,
		CyclesConfiguration configuration)
	{
		return new CyclesController(time, configuration);
	}

	public final CyclesConfiguration configuration;

	private final GlobalTime _time;
	private final Repositories _repositories = new Repositories();
	private final WaitFlag _stopped = WaitFlag.create();
	/**
	 * Polled by isNotStopped without touching the wait flag; volatile, so a stop on one thread is
	 * seen by the polling threads.
	 */
	private volatile boolean _isStopped;

	private CyclesController(
		GlobalTime time,
		CyclesConfiguration configuration)
	{
		_time = time;
		this.configuration = configuration;
	}

	public GlobalTime time()
	{
		return _time;
	}

	public Repositories repositories()
	{
		return _repositories;
	}

	public void stop()
	{
		// Set before the flag, so a thread woken in waitForFinish already sees isNotStopped return
		// false.
		_isStopped = true;
		_stopped.set();
	}

	public boolean isNotStopped()
	{
		return !_isStopped;
	}

	/**
	 * Blocks until stop is called.
	 */
	public void waitForFinish()
	{
		_stopped.waitForever();
	}
}
