package im.common.rx;

import im.common.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An Observable that is also an Observer: what it observes, its subscribers see.
 */
public abstract class Subject<T>
	extends Observable<T>
	implements Observer<T>
{
	public static <T> Subject<T> create()
	{
		return new SubjectSimple<T>();
	}

	/**
	 * Hands each event to the subscribers it has at that moment. onSubscribe runs under the
	 * same lock that adds the subscriber, so a subclass can replay without missing an event.
	 */
	public static class SubjectSimple<T>
		extends Subject<T>
	{
		protected final Object _lockObject = new Object();
		/**
		 * LinkedHashMap keeps subscription order, which is the order observers get events in.
		 */
		protected final Map<Object, Observer<T>> _subscriptions = new LinkedHashMap<Object, Observer<T>>();

		@Override
		public Disposable subscribe(Observer<T> observer)
		{
			// Each subscribe gets its own key. The same observer subscribed twice has two entries,
			// each removed by its own Disposable.
			final Object key = new Object();
			synchronized(_lockObject)
			{
				// Replay runs before the observer joins, under the lock, so an event cannot slip
				// in between the replay and joining.
				onSubscribe(observer);
				_subscriptions.put(key, observer);
			}
			return new Disposable()
			{
				@Override
				public void close()
				{
					synchronized(_lockObject)
					{
						_subscriptions.remove(key);
					}
				}
			};
		}

		protected void onSubscribe(Observer<T> observer)
		{
		}

		private List<Observer<T>> subscribers()
		{
			synchronized(_lockObject)
			{
				// The copy lets observers subscribe or close during delivery. One that subscribes
				// meanwhile misses the event being sent.
				return new ArrayList<Observer<T>>(_subscriptions.values());
			}
		}

		@Override
		public void onCompleted()
		{
			for(Observer<T> observer : subscribers())
				observer.onCompleted();
		}

		@Override
		public void onError(Throwable error)
		{
			for(Observer<T> observer : subscribers())
				observer.onError(error);
		}

		@Override
		public void onNext(T value)
		{
			for(Observer<T> observer : subscribers())
				observer.onNext(value);
		}
	}
}
