/*
 * Reads the working directory and host name from the JVM and environment, and whether the system
 * is Windows.
 */
package im.common;

import im.common.io.Filename;

import java.net.InetAddress;

/**
 * Facts about the machine the program runs on.
 */
public class Habitat
{
	public static Filename currentDirectory()
	{
		return Filename.from(Ensure.notNull(System.getProperty("user.dir")));
	}

	public static String machineName()
	{
		try
		{
			return Ensure.notNull(InetAddress.getLocalHost().getHostName());
		}
		catch(Exception theException)
		{
			// When the host lookup throws or gives null, the HOSTNAME variable is used, then
			// "localhost".
			String name = System.getenv("HOSTNAME");
			return name == null ? "localhost" : name;
		}
	}

	public static boolean isWindows()
	{
		// An absent os.name counts as not Windows.
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
