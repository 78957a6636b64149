package im.common.rest;

import im.common.Ensure;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * The url of a request, seen from the handler registered under a prefix.
 */
public class RestUrl
{
	private final URI _uri;
	private final String _prefix;

	RestUrl(URI uri, String prefix)
	{
		_uri = uri;
		_prefix = prefix;
	}

	/**
	 * The full request path, e.g. "/index.html" or "/".
	 */
	public String path()
	{
		String path = _uri.getPath();
		return path == null || path.isEmpty() ? "/" : path;
	}

	/**
	 * The path below the prefix without a leading "/", e.g. "17.html" for "/log/17.html" under "/log";
	 * null when nothing is below.
	 */
	@Nullable
	public String filename()
	{
		String path = path();
		// A path outside the prefix is kept whole. For "/log/17.html" under "/log", this leaves
		// "/17.html".
		String below = path.startsWith(_prefix) ? path.substring(_prefix.length()) : path;
		// Every leading slash goes, so "//17.html" below the prefix also gives "17.html".
		while(below.startsWith("/"))
			below = below.substring(1);
		return below.isEmpty() ? null : below;
	}

	/**
	 * The decoded value of the query parameter, or null when absent.
	 */
	@Nullable
	public String string(String name)
	{
		String query = _uri.getRawQuery();
		if(query == null)
			return null;
		for(String pair : query.split("&"))
		{
			// The limit of 2 keeps any further '=' in the value: "a=b=c" gives "b=c" for "a". A
			// name with no '=' gives "".
			String[] parts = pair.split("=", 2);
			// Names are compared after decoding, and the first matching pair wins.
			if(decode(Ensure.notNull(parts[0])).equals(name))
				return parts.length > 1 ? decode(Ensure.notNull(parts[1])) : "";
		}
		return null;
	}

	public int optionalInt(String name, int defaultValue)
	{
		String value = string(name);
		// Integer.parseInt throws NumberFormatException for a present but non-numeric value,
		// including "" from "?n".
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	private static String decode(String text)
	{
		// URLDecoder also turns '+' into a space.
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	@Override
	public String toString()
	{
		return _uri.toString();
	}
}
