package im.common.json;

import im.common.ProgramError;

import javax.annotation.Nullable;

import com.google.gson.Gson;

/**
 * Objects to JSON text and back. Null fields are left out; decoding accepts relaxed JSON
 * (unquoted keys, numbers in quotes).
 */
public class Json
{
	/**
	 * Gson instances are thread-safe, so one serves every caller.
	 */
	private static final Gson _gson = new Gson();

	public static String encode(Object value)
	{
		// encode(null) gives the text "null", which decode rejects.
		return _gson.toJson(value);
	}

	public static <T> T decode(String text, Class<T> type)
	{
		// Gson gives null for empty text or "null"; that becomes an error, so decode never returns
		// null.
		@Nullable T result = _gson.fromJson(text, type);
		if(result == null)
			throw ProgramError.withMessage("No JSON value in \"%s\"", text);
		return result;
	}
}
