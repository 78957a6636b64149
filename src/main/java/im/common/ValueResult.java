/*
 * A Result carrying a value, which is null for failures made by Result.failure.
 */
package im.common;

import javax.annotation.Nullable;

/**
 * A result that carries a value when it succeeded.
 */
public class ValueResult<T>
	extends Result
{
	@Nullable
	private final T _value;

	ValueResult(@Nullable T value, @Nullable String errorMessage)
	{
		super(errorMessage);
		_value = value;
	}

	@Nullable
	public T value()
	{
		return _value;
	}

	public Result toResult()
	{
		// Drops the value but keeps the outcome and its message.
		return failed() ? Result.failure(errorMessage()) : Result.success();
	}

	@Override
	public String toString()
	{
		// A success shows its value, a failure only its message.
		return failed() ? super.toString() : "success: " + _value;
	}
}
