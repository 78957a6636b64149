package im.common.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.annotation.Nullable;

/**
 * A started process, or the exception that kept it from starting.
 */
public class ShellOutput
{
	private final String[] _command;
	@Nullable
	private Process _process;
	@Nullable
	private IOException _exception;

	ShellOutput(String[] command)
	{
		_command = command;
		try
		{
			// The first element is the program, looked up on the PATH.
			_process = new ProcessBuilder(command).start();
			// Nothing is ever written to the process, so a script that reads its input ends at once
			// instead of waiting forever.
			_process.getOutputStream().close();
		}
		catch(IOException theException)
		{
			// The failure is kept, not thrown: waitForCompletion then gives -1 and toString shows
			// it.
			_exception = theException;
		}
	}

	public boolean wasException()
	{
		return _exception != null;
	}

	/**
	 * Passes each line of stdout and stderr to the listener, each pipe read on its own thread, and
	 * gives the exit code once both pipes are drained. A failed launch gives -1 with no lines.
	 */
	public int waitForCompletion(final ShellOutputListener listener)
	{
		Process process = _process;
		int exitCode = -1;
		if(process != null)
		{
			// Both pipes are read while waiting, since a process that fills an unread pipe would
			// block forever.
			Thread stdout = readLines(process.getInputStream(), listener, false);
			Thread stderr = readLines(process.getErrorStream(), listener, true);
			try
			{
				// The process may end before its last lines are read; joining the readers makes
				// every line reach the listener before onTerminate.
				exitCode = process.waitFor();
				stdout.join();
				stderr.join();
			}
			catch(InterruptedException theException)
			{
				// The interrupt flag is set again for the caller; the code stays -1 if waitFor had
				// not yet returned.
				Thread.currentThread().interrupt();
			}
		}
		// Called on a failed launch too, with -1.
		listener.onTerminate(exitCode);
		return exitCode;
	}

	private static Thread readLines(final InputStream stream, final ShellOutputListener listener, final boolean isStderr)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Bytes are decoded with the platform's default charset.
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
				{
					String line;
					while((line = reader.readLine()) != null)
					{
						if(isStderr)
							listener.onStderr(line);
						else
							listener.onStdout(line);
					}
				}
				catch(IOException theException)
				{
					// The pipe closed under the reader; the exit code still tells how the process ended.
				}
			}
		}, isStderr ? "stderr reader" : "stdout reader");
		// A daemon, so a reader waiting on a pipe never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Override
	public String toString()
	{
		String command = String.join(" ", _command);
		IOException exception = _exception;
		return exception == null ? command : command + " (failed to start: " + exception + ")";
	}
}
