package im.common.process;

/**
 * Receives the output lines of a process as they come, then its exit code.
 */
public interface ShellOutputListener
{
	/**
	 * Stdout and stderr lines come from two threads at once, so implementations need their own
	 * locking.
	 */
	void onStdout(String line);
	void onStderr(String line);
	void onTerminate(int exitCode);
}
