/*
 * Throws a ProgramError naming the value when it is null, and otherwise returns the value so a
 * call can wrap an expression.
 */
package im.common;

import javax.annotation.Nullable;

public class Ensure
{
	public static <T> T notNull(@Nullable T value)
	{
		return notNull("value", value);
	}

	public static <T> T notNull(String name, @Nullable T value)
	{
		if(value == null)
			throw ProgramError.withMessage("%s must not be null", name);
		return value;
	}
}
