/*
 * Asks the system for a free port by binding to port 0, then closes the socket again.
 */
package im.common.io;

import im.common.ProgramError;

import java.net.ServerSocket;

public class Sockets
{
	public static int freePort()
	{
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}
}
