package im.common.rx;

import im.common.testing.TestBase;

import org.junit.Test;

public class BehaviorSubjectTests {

    public static class Tests extends TestBase {

		@Test
		public
		void testInitialize()
		 {
			BehaviorSubject<String> subject = BehaviorSubject.with("hello");
			
			assertEquals(subject.first(), "hello");
			// A second subscriber must still receive the initial value.
			assertEquals(subject.first(), "hello");
		 }
		
		@Test
		public
		void testEventsQueuedDuringDeliveryKeepTheirOrder()
		 {
			final BehaviorSubject<String> subject = BehaviorSubject.with("init");
			final StringBuilder log = new StringBuilder();
			
			subject.subscribe(new ObserverBase<String>()
			 {
				@Override
				public
				void onNext(String value)
				 {
					// Each event is sent while this observer is busy, the first during the initial
					// value, so all wait in its queue. The log is written after sending, so a
					// nested delivery shows up out of order.
					if (value.equals("init")) subject.onNext("a");
					
					if (value.equals("a"))
					 {
						subject.onNext("b");
						subject.onNext("c");
					 }
					
					log.append(value).append(";");
				 }
			 });
			
			assertEquals("init;a;b;c;", log.toString());
		 }
		
		@Test
		public
		void testLateSubscribersGetTheEnd()
		 {
			BehaviorSubject<String> completed = BehaviorSubject.with("init");
			
			completed.onCompleted();
			completed.onNext("after");
			
			assertEquals("onCompleted", ObservableTester.subscribeTo(completed).logString());
			
			BehaviorSubject<String> failed = BehaviorSubject.with("init");
			
			failed.onError(new IllegalStateException("broken"));
			
			assertEquals("onError: java.lang.IllegalStateException: broken", ObservableTester.subscribeTo(failed).logString());
		 }
	}
}
