/*
 * Answers each request by mapping its URL path to a classpath resource under "client", choosing a
 * content type from the path's extension, and streaming that resource back. The root path is
 * served as index.html, and any failure while locating or sending the resource is logged and
 * answered as file not found.
 */
package im.apps.cycles.ui;

import im.common.Ensure;
import im.common.logs.Log;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.io.InputStream;

import org.junit.Test;

public class ClientFileProvider implements RestHandler {

	public static ClientFileProvider create() {
		return new ClientFileProvider();
	}

	/**
	 * Matching ignores case, so "PNG" and "png" both give image/png; any extension not listed,
	 * including the empty one from a path without a dot, falls back to text/plain.
	 */
	private static String mimeTypeFor(String extension) {
		// TODO find the comprehensive list of mime types
		switch (extension.toLowerCase()) {
		case "js":
			return "application/javascript";
		case "html":
			return "text/html";
		case "css":
			return "text/css";
		case "xml":
			return "text/xml";
		case "jpeg":
		case "jpg":
			return "image/jpeg";
		case "ico":
			return "image/x-icon";
		case "png":
			return "image/png";
		}
		return "text/plain";
	}

	private ClientFileProvider() {
	}

	/**
	 * Takes only the text after the last dot, so "/lib/app.min.js" gives "js".
	 */
	private String extension(String path) {
		int lastDot = path.lastIndexOf(".");
		if (lastDot == -1)
			return "";
		return Ensure.notNull(path.substring(lastDot + 1));
	}

	@Override
	public RestResult handle(RestConnection connection) {
		String path = connection.url().path();
		System.out.println("Initial path " + path);
		if (path.equals("/"))
			path = "/index.html";
		System.out.println("new path " + path);
		try {
			String mimeType = mimeTypeFor(extension(path));
			// No slash is added because the path already starts with one: "/app.js" is looked up
			// as "client/app.js", relative to this class's package.
			String pathToFind = "client" + path;
			// getResourceAsStream gives null when no resource has that name; the catch below turns
			// any failure here into a file-not-found answer.
			InputStream stream = Ensure.notNull(ClientFileProvider.class.getResourceAsStream(pathToFind));
			System.out.println("delivering " + path + " as " + mimeType);
			return connection.sendStream(mimeType, stream);
		} catch ( Exception theException ) {
			Log.error(theException, "Failed to get " + path);
			return connection.fileNotFound();
		}
	}

	public static class Tests extends TestBase {
		
		private RestConnectionFake.FakeRestResult run(String url) {
			return RestServer.Testing.run(url, new ClientFileProvider());
		}
		
		@Test
		public void testindexHtml() {
			RestConnectionFake.FakeRestResult result = run("http://server/index.html");
			// The handler is run directly through RestServer.Testing without a listening server.
			assertEndsWith("</html>", result.data);
		}
		
	}

}
