/*
 * Answers polling requests, whose URL file name is a time, with a script call carrying the current
 * time plus the jobs and projects changed after that time, wrapped in the function named by the
 * "callback" parameter. Projects are gathered as they change: the constructor subscribes to the
 * project list and keeps the latest version of each project by id in a map guarded by a lock,
 * which projectsSince reads under the same lock. Server information goes only to a request at time
 * 0.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Safe;
import im.common.functions.Actions;
import im.common.json.Json;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Serves job and project updates since a given time, including the server
 * information on the first request. Implements a simple poor-man's JSONP.
 */
public class UpdateServer implements RestHandler {

	public static class Testing {
		public static RestHandler create() {
			JobsList list = Ensure.notNull(JobsList.Testing.create());
			return UpdateServer.create(list.time(), ServerInfo.Testing.withName("guido"), list, ProjectList.Testing.create());
		}
	}

	public static class Tests extends TestBase {

		@Test
		public void testServerInformation() {
			RestHandler handler = Testing.create();
			RestConnectionFake.FakeRestResult result = RestServer.Testing.run("http://update/0", handler);
			assertContains("guido", result.data);
		}

	}

	@SuppressWarnings("unused") // used by JSON
	private class UpdateMessage {

		private final int time;
		@Nullable
		private final List<JobsList.Entry> queue;
		@Nullable
		public final ServerInfo server;
		@Nullable
		private final List<Project> projects;

		public UpdateMessage(int time, @Nullable ServerInfo info, List<JobsList.Entry> jobs, List<Project> projects) {
			this.time = time;
			this.server = info;
			// Empty job and project lists are stored as null, so a message carries only lists that
			// have entries.
			this.queue = jobs.size() > 0 ? jobs : null;
			this.projects = projects.size() > 0 ? projects : null;
		}

	}

	public static RestHandler create(GlobalTime time, ServerInfo server, JobsList jobs, ProjectList projects) {
		return new UpdateServer(time, server, jobs, projects);
	}

	private final GlobalTime _time;
	private final ServerInfo _server;
	private final JobsList _jobs;
	private final ProjectList _projects;
	private final Map<String, Project> _currentProjects = new HashMap<>();
	private final Object _lockObject = new Object();
	/**
	 * Keeps one entry per project id: a later change to the same project replaces the earlier
	 * version.
	 */
	private final Actions.Action1<Project> _projectChanged = new Actions.Action1<Project>() {
		@Override
		public void run(Project theProject) {
			synchronized (_lockObject) {
				_currentProjects.put(theProject.id, theProject);
			}
		}
	};

	private UpdateServer(GlobalTime time, ServerInfo server, JobsList jobs, ProjectList projects) {
		_time = time;
		_server = server;
		_jobs = jobs;
		_projects = projects;
		// From here on each project change published by the list is stored through
		// _projectChanged.
		_projects.allProjects().subscribe(_projectChanged);
	}

	@Override
	public RestResult handle(RestConnection connection) {
		System.out.println("Got request for " + connection.url());
		// The file name is the time to start from, so a request for "/update/0" starts at 0.
		int startAt = Safe.integer(connection.url().filename());
		System.out.println("starting at " + startAt);
		System.out.println(connection.url().string("callback"));
		String callback = connection.url().string("callback");
		// only identifier characters may reach the script that is sent back
		if (callback != null)
			callback = callback.replaceAll("[^\\w$.]", "");
		ServerInfo server;
		if (startAt == 0)
			server = _server;
		else
			server = null;
		// _time.peek() supplies the time this message reports, while startAt only filters which
		// jobs and projects are included.
		UpdateMessage message = new UpdateMessage(_time.peek(), server, _jobs.jobsSince(startAt), projectsSince(startAt));
		// With no callback parameter, Java string concatenation writes "null", giving
		// "null({...});".
		return connection.sendString("text/plain", callback + "(" + Json.encode(message) + ");");
	}

	private List<Project> projectsSince(int time) {
		synchronized (_lockObject) {
			List<Project> result = new ArrayList<>();
			for (Project toCheck : _currentProjects.values()) {
				// Strictly later only: a project stamped exactly at the requested time is not sent
				// again.
				if (toCheck.time > time)
					result.add(toCheck);
			}
			return result;
		}

	}

}
