/*
 * Gives tests JUnit's asserts by inheritance, plus containment and prefix checks for text and
 * lists whose messages show both values. Teardowns registered with addTeardown go into one static
 * list shared by every test class, and all of them are closed after each test.
 */
package im.common.testing;

import im.common.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;

/**
 * Base of the tests: JUnit's asserts, a few for text and lists, and things to close after each
 * test.
 */
public class TestBase
	extends Assert
{
	/**
	 * Static and guarded by its own monitor, so registration from any thread or from a static
	 * helper lands in the same list.
	 */
	private static final List<Disposable> teardowns = new ArrayList<Disposable>();

	public static void addTeardown(Disposable disposable)
	{
		synchronized(teardowns)
		{
			teardowns.add(disposable);
		}
	}

	@After
	public void tearDown()
	{
		List<Disposable> toClose;
		synchronized(teardowns)
		{
			// The list is copied and cleared under the lock, and the copy is closed outside it. A
			// close can therefore register new teardowns without blocking, and those wait for the
			// next test.
			toClose = new ArrayList<Disposable>(teardowns);
			teardowns.clear();
		}
		for(Disposable disposable : toClose)
			disposable.close();
	}

	public static void assertContains(String expected, String actual)
	{
		// String.contains is used, so an empty expected text always passes.
		assertTrue("expected \"" + expected + "\" in \"" + actual + "\"", actual.contains(expected));
	}

	public static <T> void assertContains(T expected, List<T> actual)
	{
		assertTrue("expected " + expected + " in " + actual, actual.contains(expected));
	}

	public static void assertDoesNotContain(String unexpected, String actual)
	{
		assertFalse("did not expect \"" + unexpected + "\" in \"" + actual + "\"", actual.contains(unexpected));
	}

	public static <T> void assertDoesNotContain(T unexpected, List<T> actual)
	{
		assertFalse("did not expect " + unexpected + " in " + actual, actual.contains(unexpected));
	}

	public static void assertStartsWith(String expected, String actual)
	{
		// Unlike the contains checks, these messages name the actual text first.
		assertTrue("expected \"" + actual + "\" to start with \"" + expected + "\"", actual.startsWith(expected));
	}

	public static void assertEndsWith(String expected, String actual)
	{
		assertTrue("expected \"" + actual + "\" to end with \"" + expected + "\"", actual.endsWith(expected));
	}
}
