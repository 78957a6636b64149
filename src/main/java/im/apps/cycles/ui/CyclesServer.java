/*
 * Starts an HTTP server on the given port and registers four handlers on it: static client files
 * at the root, job and project updates at /update, job log files at /log, and a stop endpoint. The
 * RestServer is held until close, which shuts it down, and root and url build addresses on that
 * same server. Tests start it on a free port with testing collaborators and read the main page
 * through a real HTTP request.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Result;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.net.URL;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * This is the server that serves content over http for the UI.
 * 
 */
public class CyclesServer implements Disposable {

	public static class Config {
		@Nullable
		String name;
		@Nullable
		Integer port;
	}

	public static class Testing {
		public static CyclesServer create() {
			// The testing server listens on a port from Sockets.freePort and uses the name
			// "testing server", which UpdateServer reports on a first update request.
			return CyclesServer.start(Sockets.freePort(), "testing server", Ensure.notNull(CyclesController.Testing.create()), Ensure.notNull(ProjectList.Testing.create()),
					Ensure.notNull(JobsList.Testing.create()));
		}
	}

	public static class Tests extends TestBase {

		@Test
		public void testmainPage() {
			// try-with-resources closes the server, and with it the listening port, even when an
			// assertion fails.
			try (CyclesServer server = CyclesServer.Testing.create()) {
				String result = Web.readUrlSync(server.root());
				assertStartsWith("<html>", result);
				assertEndsWith("</html>", result);
			}

		}

	}

	public static CyclesServer start(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs) {
		return new CyclesServer(port, name, controller, projects, jobs);
	}

	private final RestServer _server;

	public CyclesServer(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs) {
		_server = RestServer.onPort(port);
		System.out.println("listening on port " + port);

		ClientFileProvider ui = ClientFileProvider.create();
		_server.add("/", ui);

		// The name passed in here is what UpdateServer sends as server information to a request
		// starting at time 0; the same controller clock stamps every update message.
		_server.add("/update", UpdateServer.create(controller.time(), ServerInfo.create(name), jobs, projects));

		// Log files are served from the controller configuration's job logs directory, and
		// FileTailer refuses names that would reach outside it.
		_server.add("/log", FileTailer.expose(controller.configuration.jobLogsDir));
		
		_server.add("/stopServer", new RestHandler() {
			@Override
			public RestResult handle(RestConnection connection) {
				// Only a request from this machine may stop the server.
				if (!connection.isFromThisMachine())
					return connection.sendResult(Result.failure("The server can only be stopped from its own machine"));
				// Reached only for local requests; the success result is sent after the controller
				// has been stopped.
				controller.stop();
				return connection.sendResult(Result.success());
			}
		});
	}

	@Override
	public void close() {
		_server.close();
	}

	public URL root() {
		return _server.url("/");
	}

	public URL url(String path) {
		return _server.url(path);
	}

}
