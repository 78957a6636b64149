/*
 * Keeps a key-value map and streams its entries: add stores a pair and emits it to the current
 * observers, while subscribe replays all stored pairs to a new observer before it sees later adds.
 * Every change to the observer list or the map, including closing a subscription, passes through
 * the shared work queue via inOrder.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Ensure;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.threading.WorkQueueWithoutThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObservableMap<TKey, TValue> extends Observable<ObservableMap.Entry<TKey, TValue>>
{
	public static class Entry<TKey, TValue>
	{
		public final TKey key;
		public final TValue value;
		
		public Entry(TKey key, TValue value)
		{
			this.key = key;
			this.value = value;
		}
	}
	
	public static <TKey, TValue> ObservableMap<TKey, TValue> create()
	{
		return new ObservableMap<TKey, TValue>();
	}

	private final List<Observer<Entry<TKey, TValue>>> _observers = new ArrayList<Observer<Entry<TKey, TValue>>>();
	private final WorkQueueWithoutThread _serialize = WorkQueueWithoutThread.create();
	private final Map<TKey, TValue> _underlying = new HashMap<TKey, TValue>();
	
	private ObservableMap()
	{

	}
	
	public void add(final TKey key, final TValue value)
	{
		inOrder(new Actions.Action()
		{
			@Override
			public void run()
			{
				// A repeated key replaces the stored value, and observers receive the new pair as
				// one more entry.
				_underlying.put(key, value);

				Entry<TKey, TValue> entry = new Entry<TKey, TValue>(key, value);
				
				for (Observer<Entry<TKey, TValue>> observer : _observers)
				{
					observer.onNext(entry);
				}
			}				
		});
	}
	
	private void inOrder(Actions.Action theAction)
	{
		_serialize.run(theAction);
	}

	@Override
	public Disposable subscribe(final Observer<Entry<TKey, TValue>> observer)
	{
		// The disposer removes the observer through the same queue, so closing is ordered together
		// with pending adds instead of running directly on the caller.
		final Disposable disposer = new Disposable()
		{
			@Override
			public void close()
			{
				inOrder(new Actions.Action()
				{
					@Override
					public void run()
					{
						_observers.remove(observer);
					}
				});				
			}
		};
		
		inOrder(new Actions.Action()
		{
			@Override
			public void run()
			{
				// Registration and replay are one queued action, as add is, so the queue orders
				// them against adds; replay order follows HashMap iteration and is unspecified.
				_observers.add(observer);
				
				for (Map.Entry<TKey, TValue> pair : _underlying.entrySet())
				{
					observer.onNext(new Entry<TKey, TValue>(
							Ensure.notNull(pair.getKey()), 
							Ensure.notNull(pair.getValue())));
				}
			}				
		});
		return disposer;
	}

	public Observable<TValue> values()
	{
		// Projects each entry to its value via select, dropping the key.
		return select(new Functions.Func1<Entry<TKey, TValue>, TValue>()
		{
			@Override
			public TValue apply(Entry<TKey, TValue> input)
			{
				return input.value;
			}
		});
	}
}
