/*
 * Resolves the service's directories, port and instance name from optional flag values and bundles
 * them in an object with final fields. Each blank directory value falls back to a fixed
 * subdirectory of the data directory. The data directory itself defaults to "data" under the
 * current directory. Every directory is created if missing as it is resolved, and again in the
 * constructor. create reports any exception as a failed result instead of throwing. Testing builds
 * an instance under a temporary directory registered for teardown.
 */
package im.apps.cycles.business;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ValueResult;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

public class CyclesConfiguration
{
	public static class Testing
	{
		public static CyclesConfiguration create()
		{
			TemporaryDirectory directory = TemporaryDirectory.create();
			CyclesConfiguration result = 
				new CyclesConfiguration(
					directory.slash("log"),
					directory.slash("jobs"),
					directory.slash("joblogs"),
					directory.slash("projects"),
					directory.slash("status"),
					directory.slash("local"),
					directory.slash("archive"),
					Sockets.freePort(),
					"test server");
			TestBase.addTeardown(directory);
			return result;
		}
	}

	/**
	 * Shared by both the public overload and create, so the log directory is data/log unless a
	 * non-blank log flag is given, and it exists on return.
	 */
	private static Filename calculateLogDirectory(
		Filename data,
		@Nullable String configLogDirectory)
	{
		return Filename
			.ifBlank(configLogDirectory, data.slash("log"))
			.ensureDirectory();
	}

	/**
	 * With no flags this yields <current directory>/data/log; a log flag of "/tmp/x" is used as
	 * is.
	 */
	public static Filename calculateLogDirectory(
		@Nullable String configDataDirectory,
		@Nullable String configLogDirectory)
	{
		Filename data = 
			Filename.ifBlank(
				configDataDirectory,
				Habitat.currentDirectory().slash("data"));
		return calculateLogDirectory(data, configLogDirectory);
	}
	
	/**
	 * Only the root and name are set, so every directory lands under root and port 0 selects a
	 * free port; value() is read straight off the result.
	 */
	public static CyclesConfiguration create(
		Filename root,
		String name)
	{
		return create(
			root.toString(), 
			null,
			null,
			null,
			null,
			null,
			null,
			0,
			name).value();
	}
	
	public static ValueResult<CyclesConfiguration> create(
		@Nullable String configDataDirectory,
		@Nullable String configLogDirectory,
		@Nullable String configJobsDirectory,
		@Nullable String configJobLogsDirectory,
		@Nullable String configLocalDirectory,
		@Nullable String configProjectDirectory,
		@Nullable String configArchiveDirectory,
		int configPort,
		@Nullable String configServerName)
	{
		try 
		{
			Filename data = 
				Filename.ifBlank(
					configDataDirectory,
					Habitat.currentDirectory()
						.slash("data"));
			
			System.out.println("data directory is " + data.fullPath());
			
			Filename log =
				calculateLogDirectory(
					data, 
					configLogDirectory);
			
			Filename jobs =
				Filename.ifBlank(
					configJobsDirectory, 
					data.slash("job"))
				.ensureDirectory();
			
			Filename joblogs =
				Filename.ifBlank(
					configJobLogsDirectory, 
					data.slash("joblog"))
				.ensureDirectory();
			
			Filename local = 
				Filename.ifBlank(
					configLocalDirectory,
					data.slash("local"))
				.ensureDirectory();
			
			Filename projects =
				Filename.ifBlank(
					configProjectDirectory, 
					data.slash("project"))
				.ensureDirectory();
			
			// The status directory has no flag of its own and is always data/status.
			Filename status =
				data.slash("status")
				.ensureDirectory();
			
			Filename archive = 
				Filename.ifBlank(
					configArchiveDirectory,
					data.slash("archive"))
				.ensureDirectory();

			// For example, a port of 8080 is kept, while 0 becomes whatever Sockets.freePort
			// returns.
			int port = configPort == 0 ? Sockets.freePort() : configPort;
			

			// Null and empty names both become "cycles on <machine>"; only length zero counts as
			// empty, so a name of a single space is kept.
			String cName = 
				configServerName == null
				? ""
				: Ensure.notNull(configServerName);
			
			String name = 
				Ensure.notNull(
					cName.length() == 0
					? "cycles on " + Habitat.machineName()
					: cName);
					
			CyclesConfiguration configuration = 
				new CyclesConfiguration(
					log, 
					jobs,
					joblogs,
					projects,
					status,
					local,
					archive,
					port,
					name);
			
			return ValueResult.success(configuration);
		} 
		catch(Exception theException)
		{
			return ValueResult.failure("invalid directories.. " + theException.getMessage());
		}
	}	
	
	public final Filename archiveDir;
	public final Filename logDir;
	public final Filename jobsDir;
	public final Filename jobLogsDir;
	public final Filename localDir;
	public final Filename projectsDir;
	public final Filename projectStatusDir;
	
	public final int port;
	public final String name;
	
	
	/**
	 * Parameter order (log, jobs, job logs, projects, status, local, archive) differs from
	 * create's, so callers must match it by position.
	 */
	private CyclesConfiguration(
		Filename logDir,
		Filename jobsDir,
		Filename jobLogsDir,
		Filename projectsDir,
		Filename projectStatusDir,
		Filename localDir,
		Filename archive,
		int port,
		String name)
	{
		this.logDir = logDir.ensureDirectory();
		this.jobsDir = jobsDir.ensureDirectory();
		this.jobLogsDir = jobLogsDir.ensureDirectory();
		this.projectsDir = projectsDir.ensureDirectory();
		this.projectStatusDir = projectStatusDir.ensureDirectory();
		this.localDir = localDir.ensureDirectory();
		this.archiveDir = archive.ensureDirectory();
		this.port = port;
		this.name = name;
	}
	
}
