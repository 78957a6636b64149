package im.common.rest;

/**
 * Answers the requests under one prefix of a server.
 */
public interface RestHandler
{
	/**
	 * Answers through the connection and returns what the send gave; a throw becomes a 500 if
	 * nothing was sent yet.
	 */
	RestResult handle(RestConnection connection);
}
