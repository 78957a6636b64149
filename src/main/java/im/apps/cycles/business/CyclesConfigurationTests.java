/*
 * Checks that giving the configuration a separate projects directory moves only the projects. That
 * path is used as given, while project statuses stay in a status subdirectory of the data
 * directory.
 */
package im.apps.cycles.business;

import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class CyclesConfigurationTests
	extends TestBase
{
	@Test
	public void testStatusesStayInTheDataDirectoryWhenProjectsAreElsewhere()
	{
		try(TemporaryDirectory directory = TemporaryDirectory.create())
		{
			// Only the data and projects paths are given; every other argument is null or 0.
			CyclesConfiguration configuration = CyclesConfiguration.create(directory.slash("data").path(), null, null, null, null, directory.slash("projects").path(), null, 0, null).value();

			assertEquals(directory.slash("projects").path(), configuration.projectsDir.path());
			assertEquals(directory.slash("data").slash("status").path(), configuration.projectStatusDir.path());
		}
	}
}
