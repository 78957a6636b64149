/*
 * Sleeps that end early on interruption and set the flag again instead of throwing.
 */
package im.common;

import im.common.time.TimeSpan;

public class Threads
{
	public static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException theException)
		{
			// Restores the interrupted flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep(TimeSpan timeSpan)
	{
		sleep((int)timeSpan.milliseconds);
	}
}
