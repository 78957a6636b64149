package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.testing.TestBase;

import org.junit.Test;

public class CyclesServerTests
	extends TestBase
{
	@Test
	public void testThePageIsToldTheInstanceName()
	{
		try(CyclesServer server = CyclesServer.start(Sockets.freePort(), "night builds", CyclesController.Testing.create(), ProjectList.Testing.create(), JobsList.Testing.create()))
		{
			String update = Web.readUrlSync(server.url("/update/0?callback=show"));
			assertStartsWith("show(", update);
			assertContains("\"server\":{\"name\":\"night builds\"}", update);
		}
	}
}
