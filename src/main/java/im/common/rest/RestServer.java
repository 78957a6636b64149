/*
 * Serves HTTP with the JDK's HttpServer, registering each RestHandler under a path prefix; the JDK
 * picks the longest matching prefix. Each exchange is wrapped in an HttpConnection, which writes
 * status, content type and a chunked body. serve closes every exchange, and when a handler throws
 * before headers are sent it answers 500 with the exception text. Requests run on a thread pool
 * owned by the server, which close stops along with the listener.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import im.common.Disposable;
import im.common.Errors;
import im.common.ProgramError;
import im.common.Result;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.logs.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

/**
 * An HTTP server that passes each request to the handler with the longest matching prefix; a
 * handler that throws is logged and answered with 500.
 */
public class RestServer
	implements Disposable
{
	public static class Testing
	{
		public static RestServer create()
		{
			return onPort(Sockets.freePort());
		}

		/**
		 * Runs the handler on a fake connection for the url, with no socket.
		 */
		public static RestConnectionFake.FakeRestResult run(String url, RestHandler handler)
		{
			// The cast needs the handler to return what a fake connection's send method gave back.
			return (RestConnectionFake.FakeRestResult)handler.handle(new RestConnectionFake(url));
		}
	}

	public static RestServer onPort(int port)
	{
		return new RestServer(port);
	}

	/**
	 * One marker returned after every real send; the answer is already written, so it carries
	 * nothing.
	 */
	private static final RestResult sent = new RestResult()
	{
	};

	private final HttpServer _server;
	/**
	 * Grows threads as needed, so a slow handler does not hold up other requests.
	 */
	private final ExecutorService _executor = Executors.newCachedThreadPool();

	private RestServer(int port)
	{
		try
		{
			// A backlog of 0 leaves the pending-connection queue at the system default.
			_server = HttpServer.create(new InetSocketAddress(port), 0);
		}
		catch(Exception theException)
		{
			// The pool is shut down here because a throwing constructor leaves no object to close.
			_executor.shutdown();
			throw ProgramError.insteadOf(theException);
		}
		// The executor must be set before start; HttpServer rejects it afterwards.
		_server.setExecutor(_executor);
		_server.start();
	}

	public void add(String prefix, final RestHandler handler)
	{
		// createContext throws if the same prefix is registered twice.
		_server.createContext(prefix, new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange)
			{
				serve(exchange, handler);
			}
		});
	}

	/**
	 * The url of the path on localhost; the path may start with "/" or not, and may hold a query.
	 */
	public URL url(String path)
	{
		String relative = path.startsWith("/") ? path.substring(1) : path;
		try
		{
			return URI.create("http://localhost:" + _server.getAddress().getPort() + "/" + relative).toURL();
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	@Override
	public void close()
	{
		// Stops listening without delay, then lets the pool finish tasks already running.
		_server.stop(0);
		_executor.shutdown();
	}

	private static void serve(HttpExchange exchange, RestHandler handler)
	{
		try
		{
			handler.handle(new HttpConnection(exchange));
		}
		catch(Throwable theException)
		{
			// Every Throwable is logged here, so a failing handler does not escape into the server
			// thread.
			Log.error(theException, "Failed to serve " + exchange.getRequestURI());
			// -1 means no headers went out yet; once a handler has sent them no new status can be
			// written, so only the log records the failure.
			if(exchange.getResponseCode() == -1)
				answerError(exchange, theException);
		}
		finally
		{
			// In finally, so the exchange ends even when a handler sends nothing or throws.
			exchange.close();
		}
	}

	private static void answerError(HttpExchange exchange, Throwable error)
	{
		try
		{
			// The test's IllegalStateException gives 500 with body
			// "java.lang.IllegalStateException: expected by the test".
			new HttpConnection(exchange).sendText(500, error.toString());
		}
		catch(Throwable theException)
		{
			Errors.handleSilently(theException, "Unable to answer the error for " + exchange.getRequestURI());
		}
	}

	/**
	 * The file's bytes from offset start.
	 */
	static InputStream openFrom(Filename file, int start)
	{
		try
		{
			FileInputStream result = new FileInputStream(file.path());
			// Skipping past the end raises no error, so start 99 on a 22-byte file gives an empty
			// body.
			result.skip(start);
			return result;
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	private static class HttpConnection
		implements RestConnection
	{
		private final HttpExchange _exchange;
		private final RestUrl _url;

		HttpConnection(HttpExchange exchange)
		{
			_exchange = exchange;
			// The context path is the matched prefix; RestUrl splits the path below it, so
			// /fred/a/b.txt under /fred gives a/b.txt.
			_url = new RestUrl(exchange.getRequestURI(), exchange.getHttpContext().getPath());
		}

		@Override
		public RestUrl url()
		{
			return _url;
		}

		@Override
		public boolean isFromThisMachine()
		{
			// True for 127.x.x.x or ::1.
			return _exchange.getRemoteAddress().getAddress().isLoopbackAddress();
		}

		@Override
		public RestResult sendString(String mime, String body)
		{
			// Only string bodies get a charset, since send encodes them as UTF-8.
			return send(200, mime + "; charset=utf-8", body);
		}

		@Override
		public RestResult sendStream(String mime, InputStream stream)
		{
			return send(200, mime, stream);
		}

		@Override
		public RestResult sendFile(Filename file, int start)
		{
			@Nullable
			String mime = URLConnection.guessContentTypeFromName(file.path());
			// Guessed from the file name; an unknown name such as blah falls back to text/plain.
			return send(200, mime == null ? "text/plain" : mime, openFrom(file, start));
		}

		@Override
		public RestResult sendResult(Result result)
		{
			if(result.wasSuccessful())
				return sendText(200, "success");
			return sendText(500, result.errorMessage());
		}

		@Override
		public RestResult fileNotFound()
		{
			return sendText(404, "Not found");
		}

		RestResult sendText(int status, String body)
		{
			return send(status, "text/plain; charset=utf-8", body);
		}

		private RestResult send(int status, String mime, String body)
		{
			return send(status, mime, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		}

		/**
		 * Sends the body chunked, as a file being tailed may grow while it is sent.
		 */
		private RestResult send(int status, String mime, InputStream body)
		{
			// Closes the body stream even when sending fails, since callers hand it over.
			try(InputStream input = body)
			{
				_exchange.getResponseHeaders().set("Content-Type", mime);
				// In the JDK server a length of 0 means chunked, while -1 would mean no body.
				_exchange.sendResponseHeaders(status, 0);
				input.transferTo(_exchange.getResponseBody());
				return sent;
			}
			catch(Exception theException)
			{
				throw ProgramError.insteadOf(theException);
			}
		}
	}
}
