/*
 * Stands in for an HTTP connection so a handler runs without a server. Each send captures its body
 * as text in a FakeRestResult instead of writing to a socket. Status codes and mime types are
 * dropped, and sendResult and fileNotFound become fixed text or the error message.
 */
package im.common.rest;

import im.common.ProgramError;
import im.common.Result;
import im.common.io.Filename;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * A connection for a url with no socket and no prefix; each answer is a FakeRestResult.
 */
public class RestConnectionFake
	implements RestConnection
{
	/**
	 * The answer sent to a fake connection.
	 */
	public static class FakeRestResult
		implements RestResult
	{
		/**
		 * The body.
		 */
		public final String data;

		FakeRestResult(String data)
		{
			this.data = data;
		}
	}

	private final RestUrl _url;

	RestConnectionFake(String url)
	{
		_url = new RestUrl(URI.create(url), "");
	}

	@Override
	public RestUrl url()
	{
		return _url;
	}

	@Override
	public boolean isFromThisMachine()
	{
		// Always local, so checks for a caller on this machine pass.
		return true;
	}

	@Override
	public RestResult sendString(String mime, String body)
	{
		return new FakeRestResult(body);
	}

	@Override
	public RestResult sendStream(String mime, InputStream stream)
	{
		try(InputStream input = stream)
		{
			return new FakeRestResult(new String(input.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	@Override
	public RestResult sendFile(Filename file, int start)
	{
		// Uses the same opener as the real server, then captures the bytes from start as UTF-8
		// text.
		return sendStream("", RestServer.openFrom(file, start));
	}

	@Override
	public RestResult sendResult(Result result)
	{
		return new FakeRestResult(result.wasSuccessful() ? "success" : result.errorMessage());
	}

	@Override
	public RestResult fileNotFound()
	{
		return new FakeRestResult("Not found");
	}
}
