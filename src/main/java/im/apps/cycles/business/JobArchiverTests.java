/*
 * Checks that archiving leaves only the waiting job in the jobs directory and that the archive
 * then holds a finished job.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.List;

import org.junit.Test;

public class JobArchiverTests
	extends TestBase
{
	@Test
	public void testFinishedJobsMoveToTheArchive()
	{
		try(TemporaryDirectory directory = TemporaryDirectory.create())
		{
			Filename jobsDir = directory.slash("job").ensureDirectory();
			Filename archiveDir = directory.slash("archive").ensureDirectory();
			JobsList jobs = JobsList.open(GlobalTime.create(), jobsDir);
			// This is the job expected to move, since the check at the end needs a finished entry
			// in the archive.
			JobsList.Testing.addJobTo(jobs);
			JobsList.Entry waiting = JobsList.Testing.addWaitingTo(jobs);

			JobArchiver.runUsing(jobsDir, archiveDir);

			// Opening the directory afresh reads what is on disk, so the count reflects the files
			// the archiver left.
			List<JobsList.Entry> left = JobsList.open(GlobalTime.create(), jobsDir).snapshot();
			assertEquals(1, left.size());
			assertEquals(waiting.id, left.get(0).id);
			assertNotNull(JobsList.open(GlobalTime.create(), archiveDir).latest().finished);
		}
	}
}
