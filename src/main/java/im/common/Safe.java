package im.common;

import javax.annotation.Nullable;

public class Safe
{
	/**
	 * The number the text holds, else 0.
	 */
	public static int integer(@Nullable String text)
	{
		try
		{
			// Surrounding spaces are ignored; null, empty, non-numeric or out-of-range text gives
			// 0.
			return text == null ? 0 : Integer.parseInt(text.trim());
		}
		catch(NumberFormatException theException)
		{
			return 0;
		}
	}
}
