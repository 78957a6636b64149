/*
 * Wraps a java.io.File path with helpers that build child paths, create directories, render the
 * path as plain, absolute or file-URL text, and write content. File-system failures are rethrown
 * as ProgramError. The exception is mkdir, which reports failure only through its boolean.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.StringEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.annotation.Nullable;

/**
 * A path to a file or directory.
 */
public class Filename
{
	public static Filename from(String path)
	{
		return new Filename(new File(path));
	}

	public static Filename fromExistingDirectory(String path)
	{
		Filename result = from(path);
		if(!result._file.isDirectory())
			throw ProgramError.withMessage("%s is not a directory", path);
		return result;
	}

	/**
	 * The default when the path is null or blank.
	 */
	public static Filename ifBlank(@Nullable String path, Filename defaultValue)
	{
		// Trimming first makes a path of only spaces count as blank, so "  " also gives the
		// default.
		if(path == null || StringEx.isNullOrEmpty(path.trim()))
			return defaultValue;
		return from(path);
	}

	private final File _file;

	private Filename(File file)
	{
		_file = file;
	}

	public Filename slash(String name)
	{
		return new Filename(new File(_file, name));
	}

	public Filename ensureDirectory()
	{
		// Passes when the directory already exists or mkdirs creates it with any missing parents;
		// a plain file at the path fails both checks and throws.
		if(!_file.isDirectory() && !_file.mkdirs())
			throw ProgramError.withMessage("Unable to create directory %s", _file);
		return this;
	}

	public boolean mkdir()
	{
		// Creates only the last component and returns false on failure, including when it already
		// exists.
		return _file.mkdir();
	}

	public boolean exists()
	{
		return _file.exists();
	}

	public boolean isFile()
	{
		return _file.isFile();
	}

	public String path()
	{
		return Ensure.notNull(_file.getPath());
	}

	public String fullPath()
	{
		return Ensure.notNull(_file.getAbsolutePath());
	}

	public String asUrlString()
	{
		// A file: URI of the absolute path, which Git.clone and submitEverything turn back into a
		// path.
		return Ensure.notNull(_file.getAbsoluteFile().toURI().toString());
	}

	public void write(String content)
	{
		try
		{
			// Replaces any existing content with the UTF-8 bytes, creating the file if needed.
			Files.write(_file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/**
	 * A new file's stream, flushed at each line.
	 */
	public PrintStream output()
	{
		try
		{
			// Truncates an existing file; the true argument flushes on each println.
			return new PrintStream(new FileOutputStream(_file), true, "UTF-8");
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	@Override
	public String toString()
	{
		return path();
	}
}
