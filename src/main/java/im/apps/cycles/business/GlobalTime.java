package im.apps.cycles.business;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The program's logical clock: each tick is greater than every tick before it and every time
 * that it was moved past.
 */
public class GlobalTime
{
	public static GlobalTime create()
	{
		return new GlobalTime();
	}

	private final AtomicInteger _time = new AtomicInteger();

	private GlobalTime()
	{
	}

	public int tick()
	{
		// The first tick is 1, and peek returns 0 before any tick.
		return _time.incrementAndGet();
	}

	/**
	 * The last time handed out.
	 */
	public int peek()
	{
		return _time.get();
	}

	/**
	 * Later ticks are greater than t; the time never moves back.
	 */
	public void movePast(int t)
	{
		// An atomic max, so concurrent calls and ticks never lower the time; a t below the current
		// time changes nothing.
		_time.accumulateAndGet(t, Math::max);
	}
}
