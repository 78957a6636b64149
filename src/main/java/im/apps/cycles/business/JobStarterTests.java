/*
 * Sets up the state a stopped program leaves behind and restarts what was in progress. The jobs
 * list holds a started, unfinished job for an existing project and a waiting job for a project
 * that is not listed. The project's trunk must be rebuilt with a succeeded status recorded, the
 * running job finished, and the new run written to that job's existing log. The orphan must stay
 * unfinished, and no new job may be added.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.TrunkWorkItemTests;
import im.common.Disposable;
import im.common.Predicate;
import im.common.collections.ListEx;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class JobStarterTests
	extends TestBase
{
	@Test
	public void testInterruptedJobsAreBuiltAgainAtStart() throws Exception
	{
		// Kept, not sent.
		final Mail.MailTrap mails = Mail.trap();
		// Releasing the trap in teardown lets later tests send mail again.
		addTeardown(new Disposable() { @Override public void close() {mails.releaseTrap();} });
		TemporaryDirectory directory = TemporaryDirectory.create();
		addTeardown(directory);
		Git git = TrunkWorkItemTests.repositoryWith(directory, "build.sh", "#!/bin/sh\necho built again\n");
		CyclesController controller = CyclesController.Testing.create();
		ProjectList projects = ProjectList.Testing.createEmpty(controller.time());
		JobsList jobs = JobsList.open(controller.time(), controller.configuration.jobsDir);
		// The trunk's remote URLs are empty; the project is given the working repository's root
		// path instead.
		Project project = new Project("p", 1, "interrupted", new Project.Trunk(new Project.Trunk.RemoteRepository("", ""), "master", "build.sh", null), ListEx.empty(), git.root().path(), "dev@example.com");
		projects.add(project);
		// An Unknown status at master's current ref is recorded first, so the query below must
		// skip it to find the rebuild's result.
		projects.setBranchStatus(project, "master", git.remoteReferences().get("master"), ProjectBranchStatus.Status.Unknown);
		// Added under the same text the project was created with and started without being
		// finished, like a job cut off mid-build.
		JobsList.Entry running = jobs.start(jobs.add("interrupted"));
		// Waiting, and matching no project in the list, so it is expected to stay unfinished.
		JobsList.Entry orphan = jobs.add("project that is gone");

		JobStarter starter = JobStarter.createWith(controller.configuration, controller, projects, jobs);
		addTeardown(starter);
		// The checks below run right after this returns, so the test depends on the rebuild being
		// done by then.
		jobs.restartAnythingThatWasInProgress(starter);

		// Skips the seeded Unknown status and takes the first real outcome.
		ProjectBranchStatus status = projects.statusFor(project, "master").where(new Predicate<ProjectBranchStatus>()
		{
			@Override public boolean apply(ProjectBranchStatus input) {return input.success != ProjectBranchStatus.Status.Unknown;}
		}).first();
		assertEquals(ProjectBranchStatus.Status.Succeeded, status.success);
		for(JobsList.Entry entry : jobs.snapshot())
		{
			if(entry.id == running.id)
				assertNotNull(entry.finished);
			if(entry.id == orphan.id)
				assertNull(entry.finished);
		}
		// Still two entries: the interrupted job was rebuilt in place rather than added again.
		assertEquals(2, jobs.snapshot().size());
		// The same job's log file holds the new run.
		assertContains("built again", Files.readString(Paths.get(controller.configuration.jobLogsDir.slash(running.id + ".html").path())));
	}
}
