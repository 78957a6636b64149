package im.common.testing;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.io.Filename;

import java.io.File;
import java.nio.file.Files;

/**
 * A directory for a test's files. One that create makes is deleted at close; one given to use is
 * emptied first and kept, so its files can be looked at after the run.
 */
public class TemporaryDirectory
	implements Disposable
{
	public static TemporaryDirectory create()
	{
		try
		{
			// "cycles" is only the prefix of the new name in the system temp directory.
			return new TemporaryDirectory(Files.createTempDirectory("cycles").toFile(), true);
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public static TemporaryDirectory use(String path)
	{
		File directory = new File(path);
		// Clears whatever an earlier run left, including the directory itself.
		delete(directory);
		return new TemporaryDirectory(directory, false);
	}

	/**
	 * A new directory holding files given as name, content, name, content...
	 */
	public static TemporaryDirectory createWith(String... namesAndContents)
	{
		TemporaryDirectory directory = create();
		// A trailing name without content is skipped: ("a", "1", "b") writes only "a".
		for(int index = 0; index + 1 < namesAndContents.length; index += 2)
			directory.write(namesAndContents[index], namesAndContents[index + 1]);
		return directory;
	}

	private final Filename _path;
	private final boolean _deleteAtClose;

	private TemporaryDirectory(File directory, boolean deleteAtClose)
	{
		_path = Filename.from(directory.getPath()).ensureDirectory();
		_deleteAtClose = deleteAtClose;
	}

	public Filename path()
	{
		return _path;
	}

	public Filename slash(String name)
	{
		return _path.slash(name);
	}

	public void write(String name, String content)
	{
		slash(name).write(content);
	}

	@Override
	public void close()
	{
		// Directories from use are kept so their files can be inspected.
		if(_deleteAtClose)
			delete(new File(_path.path()));
	}

	private static void delete(File file)
	{
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children go first because a non-empty directory will not delete.
		File[] children = file.listFiles();
		if(children != null)
			for(File child : children)
				delete(child);
		file.delete();
	}

	@Override
	public String toString()
	{
		return _path.fullPath();
	}
}
