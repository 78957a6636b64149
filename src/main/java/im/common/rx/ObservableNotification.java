package im.common.rx;

import im.common.Disposable;

/**
 * A stream of notifications, which can be turned back into the events they stand for.
 */
public abstract class ObservableNotification<T>
	extends Observable<Notification<T>>
{
	/**
	 * Outer completion and errors pass straight through. Each notification decides, through
	 * accept, which observer event it becomes.
	 */
	public Observable<T> dematerialize()
	{
		return new Observable<T>()
		{
			@Override
			public Disposable subscribe(final Observer<T> observer)
			{
				return ObservableNotification.this.subscribe(new Observer<Notification<T>>()
				{
					@Override
					public void onCompleted()
					{
						observer.onCompleted();
					}

					@Override
					public void onError(Throwable error)
					{
						observer.onError(error);
					}

					@Override
					public void onNext(Notification<T> notification)
					{
						notification.accept(observer);
					}
				});
			}
		};
	}
}
