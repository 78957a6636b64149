/*
 * Turns the system wall clock into DateTime values.
 */
package im.common.time;

public class Clock
{
	public static DateTime now()
	{
		return new DateTime(System.currentTimeMillis());
	}

	public static DateTime secondsAgo(int seconds)
	{
		// The long factor keeps the multiplication out of int range, e.g. 90 subtracts 90000 ms.
		return new DateTime(System.currentTimeMillis() - seconds * 1000L);
	}
}
