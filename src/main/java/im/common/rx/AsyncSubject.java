/*
 * Keeps only the latest onNext value until the first onCompleted or onError, then replays that
 * outcome. end records the outcome and hands it to the current subscribers under the shared lock.
 * onSubscribe runs under that same lock, called from SubjectSimple.subscribe before the observer
 * is added, so a subscriber arriving later is served there and none gets it twice.
 */
package im.common.rx;

import javax.annotation.Nullable;

/**
 * Keeps the last value and hands it, with completion, to every subscriber once completed, to late
 * subscribers too; an error is handed on the same way.
 */
public class AsyncSubject<T>
	extends Subject.SubjectSimple<T>
{
	public static <T> AsyncSubject<T> create()
	{
		return new AsyncSubject<T>();
	}

	private boolean _hasValue;
	@Nullable
	private T _value;
	@Nullable
	private Notification.Kind _end;
	@Nullable
	private Throwable _error;

	private AsyncSubject()
	{
	}

	@Override
	public void onNext(T value)
	{
		synchronized(_lockObject)
		{
			// Values after the end are dropped, so the value already handed out stays fixed.
			if(_end != null)
				return;
			_value = value;
			_hasValue = true;
		}
	}

	@Override
	public void onCompleted()
	{
		end(Notification.Kind.OnCompleted, null);
	}

	@Override
	public void onError(Throwable error)
	{
		end(Notification.Kind.OnError, error);
	}

	private void end(Notification.Kind kind, @Nullable Throwable error)
	{
		synchronized(_lockObject)
		{
			// Only the first ending counts; later onCompleted or onError calls do nothing.
			if(_end != null)
				return;
			_end = kind;
			_error = error;
			for(Observer<T> observer : _subscriptions.values())
				deliver(observer);
		}
	}

	@Override
	protected void onSubscribe(Observer<T> observer)
	{
		if(_end != null)
			deliver(observer);
	}

	private void deliver(Observer<T> observer)
	{
		Throwable error = _error;
		if(error != null)
		{
			observer.onError(error);
			return;
		}
		// _hasValue, not a null check, decides, so a null passed to onNext is still sent.
		if(_hasValue)
			observer.onNext(_value);
		observer.onCompleted();
	}
}
