/*
 * Each key maps to a file named key plus the suffix. set writes the value there as JSON, and find
 * and valuesAs decode it back. Every public method holds the store's lock, so reads and writes
 * through one instance do not overlap. read is the one decoding path: any exception becomes a log
 * line and a null, which find returns and valuesAs drops.
 */
package im.common.datastore;

import im.common.io.Filename;
import im.common.json.Json;
import im.common.logs.Log;
import im.common.rx.Observable;
import im.common.testing.TemporaryDirectory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One JSON file per key, named key.extension, in a directory. A file that does not decode is
 * logged and counts as absent.
 */
public class DataStoreInDirectory
	implements DataStore
{
	public static DataStoreInDirectory in(Filename directory, String extension)
	{
		// Creates the directory if needed before the store is made.
		return new DataStoreInDirectory(directory.ensureDirectory(), extension);
	}

	public static DataStoreInDirectory inTemp(TemporaryDirectory directory, String extension)
	{
		return in(directory.path(), extension);
	}

	private final Filename _directory;
	private final String _suffix;

	private DataStoreInDirectory(Filename directory, String extension)
	{
		_directory = directory;
		// With extension "jobs", key 42 is stored in 42.jobs.
		_suffix = "." + extension;
	}

	@Override
	public synchronized void set(Object key, Object value)
	{
		// The key's toString names the file, so the keys 7 and "7" share one file.
		_directory.slash(key + _suffix).write(Json.encode(value));
	}

	@Override
	@Nullable
	public synchronized <T> T find(String key, Class<T> type)
	{
		File file = new File(_directory.path(), key + _suffix);
		// A missing file, or a directory of that name, reads as absent without logging.
		if(!file.isFile())
			return null;
		return read(file, type);
	}

	@Override
	public synchronized <T> Observable<T> valuesAs(Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		// listFiles gives null when the directory is gone, and then the result is empty.
		@Nullable File[] files = new File(_directory.path()).listFiles();
		if(files != null)
		{
			// Sorted, so the order is the same on every machine.
			Arrays.sort(files);
			for(File file : files)
			{
				// Skips files with other endings, and directories whose names end in the suffix.
				if(!file.getName().endsWith(_suffix) || !file.isFile())
					continue;
				@Nullable T value = read(file, type);
				if(value != null)
					result.add(value);
			}
		}
		// Every value is read before the Observable is made, so it reflects the directory at call
		// time.
		return Observable.fromIterable(result);
	}

	@Nullable
	private static <T> T read(File file, Class<T> type)
	{
		try
		{
			return Json.decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), type);
		}
		catch(Exception theException)
		{
			Log.error("Skipping " + file + ": " + theException);
			return null;
		}
	}
}
