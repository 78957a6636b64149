/*
 * Callback interfaces, one taking no argument as a Runnable and one taking a value.
 */
package im.common.functions;

public class Actions
{
	public interface Action
		extends Runnable
	{
	}

	public interface Action1<T>
	{
		void run(T value);
	}
}
