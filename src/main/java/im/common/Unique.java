/*
 * The text of a random UUID, used as a fresh identifier.
 */
package im.common;

import java.util.UUID;

public class Unique
{
	public static String id()
	{
		return Ensure.notNull(UUID.randomUUID().toString());
	}
}
