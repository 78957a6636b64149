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
	}
}
