package im.common.process;

/**
 * Runs commands as processes of the operating system.
 */
public class Shell
{
	/**
	 * Starts the command as given, in the current directory. A failed launch is reported by the
	 * output, not thrown.
	 */
	public static ShellOutput execute(String... command)
	{
		// No shell reads the command: arguments go to the process as they are, with no quoting or
		// glob expansion.
		return new ShellOutput(command);
	}
}
