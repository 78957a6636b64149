/*
 * A subject that records what it receives and replays it. Each incoming onNext, onError or
 * onCompleted is turned into a notification by a Materializer, queued under the lock, trimmed to
 * the newest values and sent to every current subscription. A new subscriber first receives the
 * queued notifications. After a terminal notification, later input is ignored.
 */
package im.common.rx;

import im.common.Ensure;
import im.common.testing.TestBase;

import java.util.LinkedList;
import java.util.Queue;

import org.junit.Test;

public class ReplaySubject<T>
	extends Subject.SubjectSimple<T>
{
	public static <T> ReplaySubject<T> createUnbounded()
	{
		return new ReplaySubject<T>(Integer.MAX_VALUE);
	}

	public static <T> ReplaySubject<T> create(int maximumUpdates)
	{
		return new ReplaySubject<T>(maximumUpdates);
	}

	private final int _maximumUpdates;
	private final Queue<Notification<T>> _messages = new LinkedList<Notification<T>>();
	private final Observer<T> _queuer = new Materializer<T>(new Queuer());
	private boolean _terminal;
	
	private ReplaySubject(int maximumUpdates)
	{
		// Negative limits become zero, which keeps no values at all.
		_maximumUpdates = Math.max(0, maximumUpdates);
	}

	@Override
	public void onCompleted()
	{
		_queuer.onCompleted();
	}

	@Override
	public void onError(Throwable value)
	{
		_queuer.onError(value);
	}
	
	@Override
	public void onNext(T value)
	{
		_queuer.onNext(value);
	}

	@Override
	protected void onSubscribe(Observer<T> observer)
	{
		for (Notification<T> message : _messages)
		{
			message.accept(observer);
		}
	}
	
	/**
	 * Returns an unbounded subject as a raw type.
	 */
	public static Subject create()
	{
		return ReplaySubject.createUnbounded();
	}
	
	private class Queuer
		extends ObserverBase<Notification<T>>
	{
		@Override
		public void onNext(Notification<T> value)
		{
			synchronized (_lockObject)
			{
				// Once a terminal notification is stored, anything later is dropped rather than
				// queued or forwarded.
				if (_terminal)
				{
					return;
				}
				
				_messages.add(value);
				
				// Only value notifications trigger trimming, so the terminal one is kept on top of
				// the limit: with a limit of 2, a, b, c and then completion leave b, c, completed.
				if (value.hasValue())
				{
					while (_messages.size() > _maximumUpdates)
					{
						_messages.poll();
					}
				}
				else
				{
					_terminal = true;
				}
				
				// The broadcast happens inside the lock, so subscribers see notifications in the
				// order they were queued.
				for (Observer<T> observer : _subscriptions.values())
				{
					value.accept(Ensure.notNull(observer));
				}
			}
		}
	}	
	
	public static class Tests
		extends TestBase
	{
		@Test
		public void testLive()
		{
			ReplaySubject<String> subject = ReplaySubject.create(2);
			
			ObservableTester<String> testerBefore = ObservableTester.subscribeTo(subject);
			ObservableTester<String> testerBefore2 = ObservableTester.subscribeTo(subject);

			subject.onNext("a");
			
			assertEquals("onNext: a", testerBefore.logString());
			assertEquals("onNext: a", testerBefore2.logString());
			
			subject.onNext("b");

			assertEquals("onNext: a; onNext: b", testerBefore.logString());
			assertEquals("onNext: a; onNext: b", testerBefore2.logString());
			
			testerBefore2.closeSubscription();
			
			ObservableTester<String> testerDuring = ObservableTester.subscribeTo(subject);

			assertEquals("onNext: a; onNext: b", testerDuring.logString());
			
			subject.onNext("c");

			assertEquals("onNext: a; onNext: b; onNext: c", testerBefore.logString());
			assertEquals("onNext: a; onNext: b", testerBefore2.logString());
			assertEquals("onNext: a; onNext: b; onNext: c", testerDuring.logString());
			
			ObservableTester<String> testerNearEnd = ObservableTester.subscribeTo(subject);

			assertEquals("onNext: a; onNext: b", testerBefore2.logString());
			// Subscribing after c with a limit of 2 replays only b and c, since a was trimmed,
			// while the closed testerBefore2 keeps its old log.
			assertEquals("onNext: b; onNext: c", testerNearEnd.logString());
		
			
			subject.onCompleted();

			assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", testerBefore.logString());
			assertEquals("onNext: a; onNext: b", testerBefore2.logString());
			assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", testerDuring.logString());
			
			ObservableTester<String> testerAfter = ObservableTester.subscribeTo(subject);
			
			assertEquals("onNext: b; onNext: c; onCompleted", testerAfter.logString());
		}
	}
}
