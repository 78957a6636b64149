/*
 * Runs a trunk work item against a freshly pushed repository and checks how a failing or missing
 * test script fails the job. build makes the repository and starts the item on a one-thread job
 * manager. Its updater records only the finish result. The test thread blocks until that result
 * arrives, then stops the manager and keeps the captured log for the assertions. Other tests use
 * repositoryWith to make repositories.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.collections.ListEx;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.threading.FutureValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The test step runs the project's test script through cmd.exe, which stubs/ stands in for: the
 * README's test command puts it on PATH.
 */
public class TrunkWorkItemTests
	extends TestBase
{
	/**
	 * A repository whose origin holds the given executable scripts (name, text, name, text...) on
	 * master.
	 */
	public static Git repositoryWith(TemporaryDirectory directory, String... namesAndTexts)
	{
		Git origin = Git.init(directory.slash("origin"));
		Git work = Git.init(directory.slash("work"));
		// Steps by two over name and text pairs; index is the name and index + 1 its text.
		for(int index = 0; index < namesAndTexts.length; index += 2)
		{
			Filename script = work.root().slash(namesAndTexts[index]);
			script.write(namesAndTexts[index + 1]);
			// Marked executable so the scripts can be run as programs.
			new File(script.path()).setExecutable(true);
		}
		work.setRemoteAs(origin);
		// The submit goes to the origin's URL, which is how origin comes to hold the scripts on
		// master.
		work.submitEverything("scripts", origin.root().asUrlString());
		return work;
	}

	/**
	 * The log of the last build call, read by the assertions after it.
	 */
	private String _log;

	private boolean build(String testScript, String... namesAndTexts)
	{
		TemporaryDirectory directory = TemporaryDirectory.create();
		addTeardown(directory);
		Git git = repositoryWith(directory, namesAndTexts);
		// The trunk builds with build.sh and tests with the given script; its remote is empty
		// because the item is handed the repository itself.
		Project project = new Project("p", 1, "tested", new Project.Trunk(new Project.Trunk.RemoteRepository("", ""), "master", "build.sh", testScript), ListEx.empty(), null, "");
		// Set by the updater's finish; get below blocks the test thread until then.
		final FutureValue<Boolean> finished = FutureValue.create();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		JobManager<Job> jobManager = JobManager.start(1);
		// The PrintStream autoflushes, so each line the item writes reaches the byte buffer.
		new TrunkWorkItem(WorkItemLog.create(new PrintStream(log, true)), git, project, new WorkItem.JobUpdater()
		{
			@Override public void finish(boolean success) {finished.set(success);}
			@Override public void start() {}
			@Override public void startStep(String name) {}
		}).startOn(jobManager);
		boolean success = finished.get();
		// Stopped only after the finish is seen, so the manager's thread does not outlive the
		// test.
		jobManager.shutdown();
		_log = log.toString();
		return success;
	}

	@Test
	public void testFailingTestScriptFailsTheJob()
	{
		// The test script prints a line and exits 1, so the job fails and both that output and the
		// failed step line appear in the log.
		assertFalse(build("test.sh", "build.sh", "#!/bin/sh\necho built\n", "test.sh", "echo one test red\nexit 1\n"));
		assertContains("one test red", _log);
		assertContains("End of step Tests - failed: Script failed", _log);
	}

	@Test
	public void testMissingTestScriptFailsTheJob()
	{
		// The build step still runs and logs "built"; the test script that does not exist then
		// fails the job.
		assertFalse(build("nosuch.sh", "build.sh", "#!/bin/sh\necho built\n"));
		assertContains("built", _log);
		assertContains("Test script not found: nosuch.sh", _log);
	}
}
