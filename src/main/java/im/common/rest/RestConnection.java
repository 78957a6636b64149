package im.common.rest;

import im.common.Result;
import im.common.io.Filename;

import java.io.InputStream;

/**
 * One request and the means to answer it; a handler answers once.
 */
public interface RestConnection
{
	/**
	 * The request url, split at the handler's prefix.
	 */
	RestUrl url();

	/**
	 * Whether the request came from a loopback address, that is from this machine.
	 */
	boolean isFromThisMachine();

	/**
	 * The body goes as UTF-8.
	 */
	RestResult sendString(String mime, String body);

	/**
	 * Sends the stream's bytes and closes it.
	 */
	RestResult sendStream(String mime, InputStream stream);

	/**
	 * Sends the file's bytes from offset start; at or past the end the body is empty.
	 */
	RestResult sendFile(Filename file, int start);

	/**
	 * A plain answer saying success, or the error message with an error status.
	 */
	RestResult sendResult(Result result);

	/**
	 * Answers 404.
	 */
	RestResult fileNotFound();
}
