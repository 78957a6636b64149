/*
 * Value-returning callbacks with no argument or one, and a helper that applies a one-argument
 * function.
 */
package im.common.functions;

public class Functions
{
	public interface Func<T>
	{
		T run();
	}

	public interface Func1<A, R>
	{
		R apply(A input);
	}

	public static <A, R> R call(Func1<A, R> function, A argument)
	{
		return function.apply(argument);
	}
}
