/*
 * An Observable that fails at once: each subscribe calls onError with the same stored error before
 * returning.
 */
package im.common.rx;

import im.common.Disposable;

/**
 * Sends its error to each subscriber.
 */
public class ErrorObservable<T>
	extends Observable<T>
{
	private final Throwable _error;

	public ErrorObservable(Throwable error)
	{
		_error = error;
	}

	@Override
	public Disposable subscribe(Observer<T> observer)
	{
		observer.onError(_error);
		// Nothing is left to undo, so the shared empty disposable comes back.
		return Disposable.empty;
	}
}
