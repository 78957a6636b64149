/*
 * A duration held as whole milliseconds.
 */
package im.common.time;

public class TimeSpan
{
	public static TimeSpan fromSeconds(int seconds)
	{
		return new TimeSpan(seconds * 1000L);
	}

	public final long milliseconds;

	private TimeSpan(long milliseconds)
	{
		this.milliseconds = milliseconds;
	}

	@Override
	public String toString()
	{
		// Prints seconds with a fraction, e.g. 1500 ms gives "1.5s".
		return milliseconds / 1000.0 + "s";
	}
}
