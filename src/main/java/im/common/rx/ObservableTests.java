/*
 * Unit tests that drive Observable operators through ObservableTester or a hand-written observer
 * and compare the logged notifications with expected strings. They cover round trips through
 * materialize and dematerialize, error propagation from a throwing predicate, emission from
 * arrays, iterables and a generator, unsubscribing from inside onNext, and delivery on the
 * immediate and new-thread schedulers.
 */
package im.common.rx;

import com.google.common.collect.ImmutableList;

import im.common.Ensure;
import im.common.Predicate;
import im.common.Threads;
import im.common.functions.Functions;
import im.common.testing.TestBase;

import java.util.List;

import org.junit.Test;

public class ObservableTests
	extends TestBase
{
	@Test
	public void testDematerialize()
	{
		Observable<String> sourceRaw = Observable.fromArray("a", "b", "c");
		// Materializing and then dematerializing should give back the original stream, completion
		// included.
		Observable<String> source = sourceRaw.materialize().dematerialize();
		
		assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", ObservableTester.subscribeTo(source).waitForString());
	}
	
	@Test
	public void testWhereEndsAtAThrowingPredicate()
	{
		Observable<String> source = Observable.fromArray("a", "bad", "c").where(new Predicate<String>()
		{
			@Override
			public boolean apply(String value)
			{
				if (value.equals("bad"))
				{
					throw new IllegalArgumentException(value);
				}
				
				return true;
			}
		});
		
		// The exception thrown for bad surfaces as onError, and c is never delivered after it.
		assertEquals("onNext: a; onError: java.lang.IllegalArgumentException: bad", ObservableTester.subscribeTo(source).waitForString());
	}
	
	@Test
	public void testFromArray()
	{
		Observable<String> source = Observable.fromArray("a", "b", "c");
		
		assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", ObservableTester.subscribeTo(source).waitForString());
	}
	
	@Test
	public void testFromIterableSchedule()
	{
		List<String> list = ImmutableList.of("a", "b", "c", "d", "e");
		Observable<String> source = Observable.fromIterable(Ensure.notNull(list), Scheduler.newThread);
		
		final StringBuilder log = new StringBuilder();
		// The observer must close its own subscription from inside onNext, which may run before
		// subscribe has returned a disposable, so it closes a DeferredDisposer that setTo fills in
		// afterwards.
		final DeferredDisposer subscription = DeferredDisposer.create();
		
		subscription.setTo(source.subscribe(new ObserverBase<String>()
		{
			int count = 0;
			
			@Override
			public void onNext(String value)
			{
				log.append("onNext(" + value + ");");
				
				if (++count == 2)
				{
					subscription.close();
				}
			}
		}));
		
		// The source emits on a new thread, so the test waits before checking that closing after
		// the second item cut off c, d and e.
		Threads.sleep(1000);
		assertEquals("onNext(a);onNext(b);", log.toString());
	}
	
	@Test
	public void testGenerate()
	{
		Observable<String> source = testGenerator();
		assertEquals("onNext: #1; onNext: #2; onNext: #3; onCompleted", ObservableTester.subscribeTo(source).waitForString());
	}

	@Test
	public void testGenerateWithUnsubscribe()
	{
		Observable<String> source = testGenerator();
		final StringBuilder log = new StringBuilder();
		final DeferredDisposer subscription = DeferredDisposer.create();
		
		subscription.setTo(source.subscribe(new ObserverBase<String>()
		{
			@Override
			public void onCompleted()
			{
				log.append("onCompleted;");
			}

			@Override
			public void onError(Throwable error)
			{
				log.append("onError;");
			}

			@Override
			public void onNext(String value)
			{
				log.append("onNext(" + value + ");");
				
				// Closing after the first value must stop both further values and the terminal
				// notification, so neither onCompleted nor onError is logged.
				subscription.close();
			}
		}));
		
		Threads.sleep(1000);
		assertEquals("onNext(#1);", log.toString());
	}

	private Observable<String> testGenerator()
	{
		return Observable.generate(1,
				new Functions.Func1<Integer, Boolean>()
				{
					@Override
					public Boolean apply(Integer input)
					{
						// Starting from 1 and stepping by one, 1, 2 and 3 pass this check and 4
						// ends the sequence, giving #1, #2 and #3.
						if (input < 4)
						{
							return true;
						}
						
						return false;
					}
				},
				new Functions.Func1<Integer, Integer>()
				{
					@Override
					public Integer apply(Integer input)
					{
						return input + 1;
					}
				},
				new Functions.Func1<Integer, String>()
				{
					@Override
					public String apply(Integer input)
					{
						return "#" + input;
					}
				},
				Scheduler.newThread);
	}
	
	@Test
	public void testMaterialize()
	{
		Observable<Notification<String>> source = Observable.fromArray("a", "b", "c").materialize();
		assertEquals("onNext: onNext(a); onNext: onNext(b); onNext: onNext(c); onNext: onCompleted", ObservableTester.subscribeTo(source).logString());
	}
	
	@Test
	public void testMaterializeError()
	{
		Observable<Notification<String>> source = Observable.<String>error(new Exception("hi")).materialize();
		// The error is not passed on as onError but arrives as a single value that wraps it.
		assertEquals("onNext: onError(java.lang.Exception: hi)", ObservableTester.subscribeTo(source).logString());
	}
	
	@Test
	public void testObserveOn()
	{
		Observable<String> source = Observable.fromArray("a", "b", "c").observeOn(Scheduler.immediate);
		assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", ObservableTester.subscribeTo(source).waitForString());
	}
	
	@Test
	public void testObserveOnNewThread()
	{
		// Moving delivery to a new thread must keep the same order and completion that the
		// immediate scheduler gives.
		Observable<String> source = Observable.fromArray("a", "b", "c").observeOn(Scheduler.newThread);
		assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", ObservableTester.subscribeTo(source).waitForString());
	}
}
