package im.common.time;

/**
 * A moment, kept (and stored as JSON) as milliseconds since 1970.
 */
public class DateTime
{
	private final long millis;

	DateTime(long millis)
	{
		this.millis = millis;
	}

	public long timeInMillis()
	{
		return millis;
	}

	@Override
	public String toString()
	{
		// ISO-8601 in UTC, ending in "Z".
		return java.time.Instant.ofEpochMilli(millis).toString();
	}
}
