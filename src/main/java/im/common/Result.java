/*
 * A result is failed exactly when it holds an error message, and a null message means success.
 * ValueResult adds a value, and the static factories build either kind.
 */
package im.common;

import im.common.logs.Log;

import javax.annotation.Nullable;

/**
 * The outcome of an operation: success, or failure with a message.
 */
public class Result
{
	/**
	 * Shared by every valueless success, so success() makes no new object.
	 */
	private static final Result successful = new Result(null);

	public static Result success()
	{
		return successful;
	}

	public static <T> ValueResult<T> success(T value)
	{
		return new ValueResult<T>(value, null);
	}

	public static <T> ValueResult<T> failure(String errorMessage)
	{
		return new ValueResult<T>(null, errorMessage);
	}

	public static <T> ValueResult<T> failureWithLog(String errorMessage)
	{
		Log.info(errorMessage);
		return failure(errorMessage);
	}

	@Nullable
	private final String _errorMessage;

	/**
	 * Package-private, so only the factories and ValueResult make results.
	 */
	Result(@Nullable String errorMessage)
	{
		_errorMessage = errorMessage;
	}

	public boolean failed()
	{
		return _errorMessage != null;
	}

	public boolean wasSuccessful()
	{
		return !failed();
	}

	public String errorMessage()
	{
		// Gives an empty string on success rather than null.
		String message = _errorMessage;
		return message == null ? "" : message;
	}

	/**
	 * Keeps this outcome, so a failed result stays failed with the value attached.
	 */
	public <T> ValueResult<T> withValue(T value)
	{
		return new ValueResult<T>(value, _errorMessage);
	}

	@Override
	public String toString()
	{
		return failed() ? "failed: " + _errorMessage : "success";
	}
}
