/*
 * Entry point of the build service: command-line flags fill the public config fields, and execute
 * turns them into a CyclesConfiguration and wires a shared GlobalTime, the project and job lists,
 * the controller and the job starter together. execute runs in a fixed order. Job archiving runs
 * before the job list is opened. In-progress jobs are restarted once the starter exists. Project
 * polling is scheduled before the server starts. execute then blocks in waitForFinish, after which
 * the server is closed and the starter is closed.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Result;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.logs.Log;
import lombok.SneakyThrows;

import javax.annotation.Nullable;

public class Cycles 
	extends Application
{
	
	/**
	 * A blank directory flag below falls back to a subdirectory of this data directory, as
	 * resolved in CyclesConfiguration.
	 */
	@Optional(
		flag = "data", 
		defaultValue = "data", 
		description = "where all output files should be stored")
	@Nullable
	public String configDataDirectory;

	@Optional(
		flag = "jobsdir", 
		defaultValue = "", 
		description = "the directory where jobs are stored")
	@Nullable
	public String configJobsDirectory;

	/**
	 * Zero, the default, makes CyclesConfiguration pick a free port instead.
	 */
	@Optional(
		flag = "port", 
		defaultValue = "0", 
		description = "the port to listen on")
	public int configPort;

	/**
	 * Left blank, CyclesConfiguration names the instance "cycles on " followed by the machine
	 * name.
	 */
	@Optional(
		flag = "name", 
		defaultValue = "", 
		description = "the instance name")
	@Nullable
	public String configServerName;

	
	@Optional(
		flag = "localDir", 
		defaultValue = "", 
		description = "the root for local git repositories")
	@Nullable
	public String configLocalDirectory;

	
	@Optional(
			flag = "projectdir", 
			defaultValue = "", 
			description = "the directory where project files are written ")
	@Nullable
	public String configProjectDirectory;
	
	@Optional(
		flag = "logdir", 
		defaultValue = "", 
		description = "the directory where program logs are written ")
	@Nullable
	public String configLogDirectory;
	
	@Optional(
		flag = "jobslogdir", 
		defaultValue = "", 
		description = "the directory where job logs are stored")
	@Nullable
	public String configJobLogsDirectory;

	@Optional(
		flag = "archivedir", 
		defaultValue = "", 
		description = "the archive directory")
	@Nullable
	public String configArchiveDirectory;

	
	public static void main(
		String[] args)
	{
		Application.start(
			new Cycles(),
			Ensure.notNull(args));
	}
	
	/**
	 * Uses only the data and log flags, resolved the same way CyclesConfiguration.create resolves
	 * them, so the log directory matches the one in the full configuration.
	 */
	@Override
	protected void initializeLog()
	{
		Log.toDirectory(CyclesConfiguration.calculateLogDirectory(
				configDataDirectory,
				configLogDirectory));
	}
	
	@Override
	@SneakyThrows
	public Result execute()
	{
		ValueResult<CyclesConfiguration> result = 
			CyclesConfiguration.create(
				configDataDirectory, 
				configLogDirectory,
				configJobsDirectory,
				configJobLogsDirectory,
				configLocalDirectory,
				configProjectDirectory,
				configArchiveDirectory,
				configPort,
				configServerName);
		// A failed configuration is returned as the run result before any service is created.
		if(result.failed())
			return result;
		CyclesConfiguration configuration = Ensure.notNull(result.value());
		
		JobArchiver.runUsing(
			configuration.jobsDir,
			configuration.archiveDir);
		
		// One GlobalTime instance is shared by both lists and the controller.
		GlobalTime time = GlobalTime.create();
		ProjectList projects = ProjectList.open(
			time,
			configuration.projectsDir,
			configuration.projectStatusDir);
		JobsList jobs = JobsList.open(
			time,
			configuration.jobsDir);
		
		CyclesController controller = CyclesController.create(
			time,
			configuration);
		JobStarter starter = JobStarter.createWith(
				configuration,
				controller,
				projects,
				jobs);
		// Needs the starter, so it must come after JobStarter.createWith; the starter is what
		// rebuilds such jobs under their existing entries.
		jobs.restartAnythingThatWasInProgress(starter);

		// Schedules the first poll about one second from now on a thread pool; the returned
		// watcher is not kept.
		ProjectWatcher.watch(
			controller,
			projects);
		
		// try-with-resources closes the server once waitForFinish returns; starter.close runs only
		// after that and is skipped if the block throws.
		try(CyclesServer server =
			CyclesServer.start(
				configuration.port,
				configuration.name,
				controller,
				projects,
				jobs))
		{
			controller.waitForFinish();
		}
		starter.close();
		
		return Result.success();
	}
	
	
}
