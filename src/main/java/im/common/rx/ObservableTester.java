/*
 * Subscribes itself to a source and appends each event to a synchronized log. A wait flag set on
 * completion or error lets waitForString block until the stream ends.
 */
package im.common.rx;

import im.common.threading.WaitFlag;

/**
 * Records what an observable sends, as "onNext: a; onNext: b; onCompleted".
 */
public class ObservableTester<T>
	implements Observer<T>
{
	public static <T> ObservableTester<T> subscribeTo(Observable<T> source)
	{
		ObservableTester<T> tester = new ObservableTester<T>();
		// setTo runs only after subscribe returns; if closeSubscription came first, the new
		// subscription is closed at once.
		tester._subscription.setTo(source.subscribe(tester));
		return tester;
	}

	private final StringBuilder _log = new StringBuilder();
	private final DeferredDisposer _subscription = DeferredDisposer.create();
	private final WaitFlag _ended = WaitFlag.create();

	private synchronized void add(String entry)
	{
		// The separator goes only between entries, e.g. values a then b give "onNext: a; onNext:
		// b".
		_log.append(_log.length() == 0 ? "" : "; ").append(entry);
	}

	public synchronized String logString()
	{
		return _log.toString();
	}

	/**
	 * The log once the observable has completed or failed.
	 */
	public String waitForString()
	{
		// No timeout: a source that never completes or fails blocks the caller for good.
		_ended.waitForever();
		return logString();
	}

	public void closeSubscription()
	{
		_subscription.close();
	}

	@Override
	public void onCompleted()
	{
		add("onCompleted");
		_ended.set();
	}

	@Override
	public void onError(Throwable error)
	{
		add("onError: " + error);
		_ended.set();
	}

	@Override
	public void onNext(T value)
	{
		add("onNext: " + value);
	}
}
