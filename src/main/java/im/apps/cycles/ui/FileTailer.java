/*
 * Serves files from one fixed directory, optionally starting part way in: the request's file name
 * is resolved against the directory and the "start" query parameter gives the offset from which
 * the file is sent. Names that are absolute, contain a colon or climb with ".." are answered as
 * not found, as are names that do not resolve to a regular file. Tests build a temporary directory
 * holding the given files and a testing server that mounts the handler at /fred.
 */
package im.apps.cycles.ui;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.io.Web;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.rest.RestUrl;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

/**
 * Serves portions of files, starting at an optional "start" offset, to a
 * tailing client.
 * 
 */
public class FileTailer implements RestHandler {

	public static class Testing {

		public static class TestEnvironment implements Disposable {
			public final TemporaryDirectory directory;
			public final RestServer server;

			public TestEnvironment(TemporaryDirectory directory, RestServer server) {
				this.directory = directory;
				this.server = server;
			}

			@Override
			public void close() {
				// Stops serving before removing the directory that holds the served files.
				server.close();
				directory.close();
			}

		}

		public static TestEnvironment createWith(String... files) {
			TemporaryDirectory directory = TemporaryDirectory.createWith(files);
			RestServer server = RestServer.Testing.create();
			server.add("/fred", new FileTailer(directory.path()));
			return new TestEnvironment(directory, server);
		}

	}

	public static class Tests extends TestBase {

		@Test
		public void testpartialFile() {
			try (Testing.TestEnvironment test = Testing.createWith("blah", "small stinking bananas")) {
				// "small " is six characters long, so start=6 skips it and leaves "stinking
				// bananas".
				String result = Web.readUrlSync(test.server.url("fred/blah?start=6"));
				assertEquals("stinking bananas", result);
			}
		}

		@Test
		public void testsendingEndOfFile() {
			try (Testing.TestEnvironment test = Testing.createWith("blah", "small stinking bananas")) {
				// The content is 22 characters long, so start=22 is exactly the end of the file
				// and the body is empty.
				String result = Web.readUrlSync(test.server.url("fred/blah?start=22"));
				assertEquals("", result);
			}
		}

		@Test
		public void testSimpleFile() {
			try (Testing.TestEnvironment test = Testing.createWith("blah", "small stinking bananas")) {
				String result = Web.readUrlSync(test.server.url("fred/blah"));
				assertEquals("small stinking bananas", result);
			}
		}

	}

	public static RestHandler expose(Filename path) {
		return new FileTailer(path);
	}

	private final Filename _dir;

	private FileTailer(Filename dir) {
		_dir = dir;
	}

	@Override
	public RestResult handle(RestConnection connection) {
		try {
			RestUrl url = connection.url();
			String filename = url.filename();
			// Without a "start" parameter the whole file is sent from offset 0.
			int startPosition = url.optionalInt("start", 0);
			// The check runs only for a name that is present; a null name goes on to slash
			// unchecked.
			if (filename != null && !isWithinDirectory(filename))
				return connection.fileNotFound();
			Filename file = _dir.slash(filename);
			if (file.isFile()) {
				return connection.sendFile(file, startPosition);
			}
			return connection.fileNotFound();
		} catch ( Exception theException ) {
			// Any exception, including one from the file lookup or send, is rethrown wrapped
			// rather than answered as not found.
			throw ProgramError.insteadOf(theException);
		}
	}

	private static boolean isWithinDirectory(String filename) {
		// A leading slash or backslash marks an absolute path, and a colon rules out
		// drive-qualified names such as "C:logs".
		if (filename.startsWith("/") || filename.startsWith("\\") || filename.contains(":"))
			return false;
		// Splitting on both separators catches ".." in either style, so "logs\..\x" yields the
		// part ".."; a name like "a..b" still passes because only whole parts are compared.
		for (String part : filename.split("[/\\\\]")) {
			if (part.equals(".."))
				return false;
		}
		return true;
	}

}
