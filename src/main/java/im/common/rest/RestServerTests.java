/*
 * Tests RestServer with real HTTP requests on a free port. It covers prefix matching and how the
 * path splits below the prefix, file bodies from an offset, and error statuses. echo reports what
 * RestUrl extracted, so each expected string reads filename|path|q. Servers and directories are
 * registered for teardown.
 */
package im.common.rest;

import im.common.io.Web;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class RestServerTests
	extends TestBase
{
	/**
	 * Answers "filename|path|q" for any request.
	 */
	private static final RestHandler echo = new RestHandler()
	{
		@Override
		public RestResult handle(RestConnection connection)
		{
			RestUrl url = connection.url();
			return connection.sendString("text/plain", url.filename() + "|" + url.path() + "|" + url.string("q"));
		}
	};

	private static RestServer server()
	{
		RestServer server = RestServer.Testing.create();
		addTeardown(server);
		return server;
	}

	/**
	 * Reads only the status, because opening the body of a 404 or 500 would throw.
	 */
	private static int status(URL url)
		throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try
		{
			return connection.getResponseCode();
		}
		finally
		{
			connection.disconnect();
		}
	}

	@Test
	public void testLongestPrefixGetsThePathBelowIt()
	{
		RestServer server = server();
		server.add("/", echo);
		server.add("/fred", echo);

		// /fred beats /, the filename is the rest below it, and q arrives decoded, with %20 as a
		// space and %26 as &.
		assertEquals("a/b.txt|/fred/a/b.txt|x y&z", Web.readUrlSync(server.url("fred/a/b.txt?q=x%20y%26z")));
		// The bare prefix leaves nothing below it, so filename is null, as is the absent q.
		assertEquals("null|/fred|null", Web.readUrlSync(server.url("/fred")));
		// Under the root prefix the filename is the path without its leading slash.
		assertEquals("index.html|/index.html|null", Web.readUrlSync(server.url("/index.html")));
		// a fake connection has no prefix
		assertEquals("0|/0|null", RestServer.Testing.run("http://update/0", echo).data);
	}

	@Test
	public void testFileFromOffset()
	{
		final TemporaryDirectory directory = TemporaryDirectory.createWith("blah", "small stinking bananas");
		addTeardown(directory);
		RestServer server = server();
		server.add("/file", new RestHandler()
		{
			@Override
			public RestResult handle(RestConnection connection)
			{
				return connection.sendFile(directory.slash("blah"), connection.url().optionalInt("start", 0));
			}
		});

		// Offset 6 skips the six bytes of "small ".
		assertEquals("stinking bananas", Web.readUrlSync(server.url("file?start=6")));
		// 22 is the exact file length, so nothing is left; 99 shows a start past the end also
		// gives an empty body.
		assertEquals("", Web.readUrlSync(server.url("file?start=22")));
		assertEquals("", Web.readUrlSync(server.url("file?start=99")));
	}

	@Test
	public void testErrorsAnswerAStatusAndTheServerKeepsServing()
		throws Exception
	{
		RestServer server = server();
		server.add("/", echo);
		server.add("/missing", new RestHandler()
		{
			@Override
			public RestResult handle(RestConnection connection)
			{
				return connection.fileNotFound();
			}
		});
		server.add("/throws", new RestHandler()
		{
			@Override
			public RestResult handle(RestConnection connection)
			{
				throw new IllegalStateException("expected by the test");
			}
		});

		assertEquals(404, status(server.url("missing")));
		assertEquals(500, status(server.url("throws")));
		// After a handler threw, the same server still answers normal requests.
		assertEquals("index.html|/index.html|null", Web.readUrlSync(server.url("index.html")));
	}
}
