package im.common;

import im.common.logs.Log;

/**
 * Reports errors that nobody else handles; never throws.
 */
public class Errors
{
	public static void handle(Throwable error)
	{
		Log.error(error, "Unhandled error");
	}

	public static void handleSilently(Throwable error, String message)
	{
		// Only the error's text goes into the message.
		Log.error(message + ": " + error);
	}
}
