package im.common.rx;

import im.common.Errors;

/**
 * An observer that ignores completion and hands errors to Errors.handle.
 */
public abstract class ObserverBase<T>
	implements Observer<T>
{
	/**
	 * Subclasses need only implement onNext.
	 */
	@Override
	public void onCompleted()
	{
	}

	@Override
	public void onError(Throwable error)
	{
		Errors.handle(error);
	}
}
