package im.common;

import javax.annotation.Nullable;

public class StringEx
{
	public static boolean isNullOrEmpty(@Nullable String text)
	{
		return text == null || text.isEmpty();
	}

	/**
	 * The text of the value, cut to at most max characters with "..." on the left when longer.
	 */
	public static String leftElipsis(@Nullable Object value, int max)
	{
		String text = String.valueOf(value);
		if(text.length() <= max)
			return text;
		// For max 10 and a 15-character text, the result is "..." plus the last 7 characters.
		// Below 3, only "..." is returned.
		return "..." + text.substring(text.length() - Math.max(0, max - 3));
	}
}
