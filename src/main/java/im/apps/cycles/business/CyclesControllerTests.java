/*
 * Checks that asking for the repository of a project with no local copy clones it from the trunk's
 * fetch URL into a directory named after the project under the local directory.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.jobs.TrunkWorkItemTests;
import im.common.collections.ListEx;
import im.common.git.Git;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class CyclesControllerTests
	extends TestBase
{
	@Test
	public void testRepositoryIsClonedFromTheTrunkWhenMissing()
	{
		try(TemporaryDirectory directory = TemporaryDirectory.create())
		{
			Git work = TrunkWorkItemTests.repositoryWith(directory, "build.sh", "echo\n");
			CyclesController controller = CyclesController.Testing.create();
			// The trunk's fetch URL is the origin that repositoryWith pushed build.sh to, and "p"
			// is the name the clone's directory is expected to take.
			Project project = new Project("p", 1, "cloned", new Project.Trunk(new Project.Trunk.RemoteRepository(directory.slash("origin").path(), ""), "master", "build.sh", null), ListEx.empty(), null, "");

			Git local = controller.repositories().getOrCreate(project);

			assertEquals(controller.configuration.localDir.slash("p").path(), local.root().path());
			assertTrue(local.root().slash("build.sh").isFile());
			// Equal remote references show that the clone tracks the same commits the working
			// repository pushed.
			assertEquals(work.remoteReferences(), local.remoteReferences());
		}
	}
}
