/*
 * Reads each .jobs file in the jobs directory as a job entry and moves those with a finished time
 * into the archive directory, replacing any file of the same name there. A file that cannot be
 * read, decoded or moved is logged and left in place, and the loop goes on with the next.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.logs.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Moves the stored records of finished jobs out of the jobs directory, so only unfinished jobs are
 * read again at start.
 */
public class JobArchiver
{
	public static void runUsing(
		Filename jobsDir,
		Filename archiveDir)
	{
		// listFiles gives null when the jobs directory is missing or unreadable, and then nothing
		// is archived or logged.
		File[] files = new File(jobsDir.path()).listFiles();
		if(files == null)
			return;
		for(File file : files)
		{
			if(!file.getName().endsWith(".jobs"))
				continue;
			try
			{
				JobsList.Entry job = Json.decode(
					new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
					JobsList.Entry.class);
				// Entries with no finished time stay where they are, so they are read back on the
				// next start.
				if(job.finished != null)
					Files.move(
						file.toPath(),
						new File(archiveDir.path(), file.getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
			catch(Exception theException)
			{
				Log.error(theException, "Unable to archive " + file);
			}
		}
		Log.info("Archived finished jobs from " + jobsDir + " to " + archiveDir);
	}
}
