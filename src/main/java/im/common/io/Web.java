package im.common.io;

import im.common.ProgramError;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Web
{
	/**
	 * The body of the answer to a GET of the url.
	 */
	public static String readUrlSync(URL url)
	{
		// The whole body is read into memory and decoded as UTF-8, whatever charset the answer
		// names.
		try(InputStream stream = url.openStream())
		{
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}
}
