/*
 * Starts the web server on a free port and checks two things. The first update, asked for with a
 * JSONP callback, carries the instance name. The stop page stops the controller through the
 * server's own URL but not through the machine's network address.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.testing.TestBase;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

import org.junit.Assume;
import org.junit.Test;

public class CyclesServerTests
	extends TestBase
{
	@Test
	public void testThePageIsToldTheInstanceName()
	{
		try(CyclesServer server = CyclesServer.start(Sockets.freePort(), "night builds", CyclesController.Testing.create(), ProjectList.Testing.create(), JobsList.Testing.create()))
		{
			// Update 0 is the first update, and the callback parameter makes the reply a call to
			// show that wraps the JSON.
			String update = Web.readUrlSync(server.url("/update/0?callback=show"));
			assertStartsWith("show(", update);
			assertContains("\"server\":{\"name\":\"night builds\"}", update);
		}
	}

	@Test
	public void testOnlyThisMachineMayStopTheServer() throws Exception
	{
		// Looks for a non-loopback IPv4 address of this machine; when several exist, the last one
		// found is used.
		InetAddress otherAddress = null;
		for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for(InetAddress address : Collections.list(networkInterface.getInetAddresses()))
				if(address instanceof Inet4Address && !address.isLoopbackAddress())
					otherAddress = address;
		// Without such an address the test is skipped rather than failed.
		Assume.assumeNotNull(otherAddress);
		CyclesController controller = CyclesController.Testing.create();
		try(CyclesServer server = CyclesServer.start(Sockets.freePort(), "night builds", controller, ProjectList.Testing.create(), JobsList.Testing.create()))
		{
			URL fromNetwork = new URL("http", otherAddress.getHostAddress(), server.root().getPort(), "/stopServer");
			// Asked through the network address, the stop page answers 500 and the controller
			// keeps running.
			assertEquals(500, ((HttpURLConnection)fromNetwork.openConnection()).getResponseCode());
			assertTrue(controller.isNotStopped());

			// The same page through the server's own URL stops the controller.
			Web.readUrlSync(server.url("/stopServer"));
			assertFalse(controller.isNotStopped());
		}
	}
}
