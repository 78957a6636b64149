/*
 * Keeps the set of projects and the status of their branches, each backed by its own data store
 * and mirrored in an observable map for subscribers. Opening loads every stored project into the
 * map and moves the shared clock past its time; add writes to the store first and then to the map.
 * Branch status is saved in the status store under project id, a dot and the branch name, and is
 * also pushed into a map keyed by project and branch that statusFor filters. Dirty notifications
 * from markDirtyTrunk and markDirtyShadow pass through a subject and reach subscribers on the
 * thread pool.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.common.Disposable;
import im.common.Predicate;
import im.common.collections.CompoundKey;
import im.common.collections.ListEx;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.rx.Observable;
import im.common.rx.ObservableMap;
import im.common.rx.Observer;
import im.common.rx.Scheduler;
import im.common.rx.Subject;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

public class ProjectList 
	{
	public static class Testing
		{
		public static ProjectList create ()
			{
			return create(GlobalTime.create());
			}

		/**
		 * Writes one project file into a temporary directory and reads it back through a directory
		 * store, so the sample also goes through JSON with unquoted keys, a carriage return and a
		 * quoted number for time; status stays in memory.
		 */
		public static ProjectList create (GlobalTime time)
			{
			TemporaryDirectory tempDir = TemporaryDirectory.create();
			tempDir.write("1001.project",
					"{\n    \"id\": \"1001\",\n    \"time\": \"21\",\n    \"displayName\": \"Cycles Test\",\n\n    \"trunk\": {\n        \"remoteRepository\": {\r\n            fetchUrl: \"git://repo.example/demo/cyclestest.git\",\n            pushUrl: \"https://repo.example/demo/cyclestest.git\"\n        },\n        \"branch\": \"master\",\n        \"buildScript\": \"build.bat\",\n        \"testScript\": \"test.bat\"\n    },\n    shadows: [{\n        \"displayName\": \"Cycles Test - shadow fred\",\n        \"branch\": \"fred\"\n    }]\n}");
			DataStore store = DataStoreInDirectory.inTemp(tempDir, "project");
			return new ProjectList(store, DataStoreInMemory.create(), time);
			}

		public static ProjectList createEmpty (GlobalTime time)
			{
			// Both stores start empty, so nothing is loaded and the list holds no projects.
			return new ProjectList(DataStoreInMemoryJson.create(), DataStoreInMemoryJson.create(), time);
			}
		}

	public static class Tests extends TestBase
		{
		@Test public void testAdd ()
			{
			DataStore dataStore = DataStoreInMemory.create();
			DataStore statusDataStore = DataStoreInMemory.create();
			ProjectList list = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
			Project project = Project.Testing.create();
			list.add(project);
			// Reopening on the same two stores checks that add saved every field, including the
			// shadow list.
			list = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
			List<Project> projects = list.allProjects().toList();
			assertEquals(1, projects.size());
			project = projects.get(0);

			assertTrue(project.id.length() > 0);
			assertEquals("Blah", project.displayName);
			assertEquals("git://fetch", project.trunk.remoteRepository.fetchUrl);
			assertEquals("git://push", project.trunk.remoteRepository.pushUrl);
			assertEquals("master", project.trunk.branch);
			assertEquals("build.sh", project.trunk.buildScript);
			assertEquals("test.sh", project.trunk.testScript);
			assertEquals(1, project.shadows.size());
			Project.Shadow shadow = project.shadows.get(0);
			assertEquals("jane", shadow.branch);
			assertEquals("Jane's branch", shadow.displayName);
			}

		@Ignore("for convenience") @Test public void testAddLocal ()
			{
			// Ignored, so it runs only by hand; it writes a project into a fixed local directory.
			DataStore dataStore = DataStoreInDirectory.in(Filename.from("D:\\Temp\\cycles\\data\\project"), "project");
			DataStore statusDataStore = DataStoreInMemory.create();

			ProjectList list = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
			Project project = new Project("cyclestest", 42, "Cycles Test", new Project.Trunk(
					new Project.Trunk.RemoteRepository("https://repo.example/acme/cyclestest.git", "git@repo.example:acme/cyclestest.git"), "master", "build.bat",
					"build.sh"), ListEx.empty(), null, "testing@acme.example");
			list.add(project);
			}

		@Test public void testTestObject ()
			{
			ProjectList list = Testing.create();
			List<Project> projects = list.allProjects().toList();
			assertEquals(1, projects.size());
			Project first = projects.get(0);
			assertEquals("1001", first.id);
			assertEquals("Cycles Test", first.displayName);
			assertEquals("git://repo.example/demo/cyclestest.git", first.trunk.remoteRepository.fetchUrl);
			assertEquals("https://repo.example/demo/cyclestest.git", first.trunk.remoteRepository.pushUrl);
			assertEquals("master", first.trunk.branch);
			assertEquals("build.bat", first.trunk.buildScript);
			assertEquals("test.bat", first.trunk.testScript);
			assertEquals(1, first.shadows.size());
			Project.Shadow shadow = first.shadows.get(0);
			assertEquals("Cycles Test - shadow fred", shadow.displayName);
			assertEquals("fred", shadow.branch);
			}
		}

	/**
	 * Takes ready-made stores, which lets tests share them across openings.
	 */
	public static ProjectList open (GlobalTime time, DataStore dataStore, DataStore statusDataStore)
		{
		return new ProjectList(dataStore, statusDataStore, time);
		}

	public static ProjectList open (GlobalTime time, Filename directory, Filename statusDirectory)
		{
		// Projects are stored under directory with the name project, and status records under
		// statusDirectory with the name status.
		return open(time, DataStoreInDirectory.in(directory, "project"), DataStoreInDirectory.in(statusDirectory, "status"));
		}

	/**
	 * Has no store behind it, so dirty marks are not kept from one opening to the next.
	 */
	private final Subject<ProjectDirtyNotification> _dirtyProjects = Subject.create(); // log that indicates what is dirty
	private final ObservableMap<String, Project> _projects = ObservableMap.create();
	private final DataStore _statusDataStore;

	/**
	 * In-memory mirror of status records keyed by project and branch; it starts empty, so records
	 * saved by an earlier opening are reachable only through getBranchStatus.
	 */
	private final ObservableMap<CompoundKey, ProjectBranchStatus> _statusMap = ObservableMap.create();

	private final DataStore _dataStore;
	private final GlobalTime _time;

	private ProjectList (DataStore dataStore, DataStore statusDataStore, GlobalTime time)
		{
		_dataStore = dataStore;
		_statusDataStore = statusDataStore;
		_time = time;
		Actions.Action1<Project> fixTimeAction = new Actions.Action1<Project>()
			{
			@Override public void run (Project project)
				{
				_time.movePast(project.time);
				}
			};
		// movePast runs twice for each project, once in touch and once in forEach; moving past the
		// same time again has no extra effect if movePast only ever moves forward.
		_dataStore.valuesAs(Project.class).touch(fixTimeAction).forEach(new Actions.Action1<Project>()
			{
			@Override public void run (Project project)
				{
				_time.movePast(project.time);
				_projects.add(project.id, project);
				}
			});
		}

	/**
	 * Does not move the clock; a second add with the same id overwrites the stored record under
	 * that id.
	 */
	public void add (Project project)
		{
		_dataStore.set(project.id, project);
		_projects.add(project.id, project);
		}

	public Observable<Project> allProjects ()
		{
		// Hands on the projects held when it is subscribed and then completes, so that forEach and
		// toList return; the map's replay alone never completes.
		return Observable.create(new Functions.Func1<Observer<Project>, Disposable>()
			{
			@Override public Disposable apply (Observer<Project> observer)
				{
				List<Project> held = new ArrayList<Project>();
				// Subscribing and closing at once collects only what the map replays at that
				// moment.
				_projects.values().subscribe(held::add).close();
				return Observable.fromIterable(held).subscribe(observer);
				}
			});
		}

	public Observable<ProjectDirtyNotification> dirtyProjects ()
		{
		// Each subscriber receives notifications on the thread pool, apart from the thread that
		// called a markDirty method.
		return _dirtyProjects.observeOn(Scheduler.threadPool);
		}

	@Nullable public ProjectBranchStatus getBranchStatus (Project project, String branch)
		{
		// Reads the status store directly rather than the map, so it also finds records written
		// before this opening; for project 1001 and branch master the key is 1001.master, and the
		// result is null when nothing was set.
		return _statusDataStore.find(project.id + "." + branch, ProjectBranchStatus.class);
		}

	public void markDirtyShadow (Project project, String name, String commitRef)
		{
		_dirtyProjects.onNext(ProjectDirtyNotification.shadow(project, name, commitRef));
		}

	public void markDirtyTrunk (Project project, String commitRef)
		{
		_dirtyProjects.onNext(ProjectDirtyNotification.trunk(project, commitRef));
		}

	public void setBranchStatus (Project project, String branch, String commitRef, ProjectBranchStatus.Status status)
		{
		// Stamps the record with the current wall-clock time, overwrites the stored record for the
		// same project and branch, and then feeds the map so that statusFor subscribers see it.
		ProjectBranchStatus newRecord = new ProjectBranchStatus(project.id, branch, commitRef, status, Clock.now());
		_statusDataStore.set(project.id + "." + branch, newRecord);
		_statusMap.add(CompoundKey.from(project, branch), newRecord);
		}

	public Observable<ProjectBranchStatus> statusFor (final Project project, String branch)
		{
		// Built once, so every map entry is compared against the same key and only that project
		// and branch's records pass through.
		final CompoundKey key = CompoundKey.from(project, branch);
		return _statusMap.where(new Predicate<ObservableMap.Entry<CompoundKey, ProjectBranchStatus>>()
			{
			@Override public boolean apply (ObservableMap.Entry<CompoundKey, ProjectBranchStatus> entry)
				{
				return key.equals(entry.key);
				}
			}).select(new Functions.Func1<ObservableMap.Entry<CompoundKey, ProjectBranchStatus>, ProjectBranchStatus>()
			{
			@Override public ProjectBranchStatus apply (ObservableMap.Entry<CompoundKey, ProjectBranchStatus> entry)
				{
				return entry.value;
				}
			});
		}

	public GlobalTime time ()
		{
		return _time;
		}
	}
