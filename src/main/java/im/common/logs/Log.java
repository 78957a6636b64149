/*
 * Writes timestamped, levelled lines to standard output and, once toDirectory succeeds, to a log
 * file as well. Writes are synchronized on the class, so lines from several threads do not
 * interleave.
 */
package im.common.logs;

import im.common.io.Filename;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

/**
 * The program log: lines go to standard output and, once a directory is set, to cycles.log in it.
 */
public class Log
{
	@Nullable
	private static PrintStream _file;

	public static synchronized void toDirectory(Filename directory)
	{
		try
		{
			// Append mode keeps earlier runs' lines, and autoflush sends each line to the file at
			// once.
			_file = new PrintStream(new java.io.FileOutputStream(directory.ensureDirectory().slash("cycles.log").path(), true), true, "UTF-8");
		}
		catch(Exception theException)
		{
			// Logged, not thrown; on failure any previously opened file stays in use.
			error(theException, "Unable to log to " + directory);
		}
	}

	public static void info(String message)
	{
		write("INFO ", message);
	}

	public static void error(String message)
	{
		write("ERROR", message);
	}

	public static void error(Throwable error, String message)
	{
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		write("ERROR", message + ": " + trace);
	}

	private static synchronized void write(String level, String message)
	{
		String line = LocalDateTime.now() + " " + level + " " + message;
		System.out.println(line);
		PrintStream file = _file;
		if(file != null)
			file.println(line);
	}
}
