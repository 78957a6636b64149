/*
 * Describes a project as a plain data object that ProjectList saves as JSON and reads back. A
 * project holds an id, a clock time, a display name, a trunk with its remote repository and its
 * build and test scripts, a list of shadow branches and a notify address; localRepository chooses
 * where the working copy lives.
 */
package im.apps.cycles.data;

import im.common.NonNullByDefault;
import im.common.Unique;
import im.common.collections.ListEx;
import im.common.io.Filename;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Project
	{
	/**
	 * Shared base holding the branch name; Trunk and Shadow each add their own fields on top of
	 * it.
	 */
	@NonNullByDefault public static class Branch
		{
		public String branch;

		public Branch (String branch)
			{
			this.branch = branch;
			}
		}
	/**
	 * A secondary branch shown under its own display name.
	 */
	public static class Shadow extends Branch
		{
		public String displayName;

		public Shadow (String displayName, String branch)
			{
			super(branch);
			this.displayName = displayName;
			this.branch = branch;
			}
		}
	/**
	 * Builds sample projects: create has one shadow and both scripts, while cyclestest has no
	 * shadows and no test script.
	 */
	@NonNullByDefault public static class Testing
		{
		public static Project create ()
			{
			return new Project(Unique.id(), 20, "Blah", new Project.Trunk(new Project.Trunk.RemoteRepository("git://fetch", "git://push"), "master", "build.sh", "test.sh"),
					ListEx.from(new Shadow("Jane's branch", "jane")), null, "testing@acme.example");
			}

		public static Project cyclestest ()
			{
			return new Project(Unique.id(), 12, "Cycles test", new Project.Trunk(new Project.Trunk.RemoteRepository("git://repo.example/demo/cyclestest.git",
					"https://repo.example/demo/cyclestest.git"), "master", "build.bat", null), new ArrayList<Shadow>(), null, "testing@acme.example");
			}
		}
	public static class Trunk extends Branch
		{
		/**
		 * Keeps separate fetch and push addresses, so reads and pushes can go to different URLs.
		 */
		public static class RemoteRepository
			{
			public String fetchUrl;
			public String pushUrl;

			public RemoteRepository (String fetchUrl, String pushUrl)
				{
				this.fetchUrl = fetchUrl;
				this.pushUrl = pushUrl;
				}
			}

		public String buildScript;
		public RemoteRepository remoteRepository;
		/**
		 * Null when the trunk has no test step, as in the cyclestest sample.
		 */
		@Nullable public String testScript;

		public Trunk (RemoteRepository remoteRepository, String branch, String buildScript, @Nullable String testScript)
			{
			super(branch);
			this.remoteRepository = remoteRepository;
			this.branch = branch;
			this.buildScript = buildScript;
			this.testScript = testScript;
			}
		}

	public String id;
	/**
	 * A GlobalTime value; ProjectList moves its clock past this value when loading the project.
	 */
	public int time;
	public String displayName;
	public Trunk trunk;

	public List<Shadow> shadows;
	@Nullable public String localRepositoryLocation;

	public String notify;

	public Project (String id, int time, String displayName, Trunk trunk, List<Shadow> shadows, @Nullable String localRepositoryLocation, String notify)
		{
		this.id = id;
		this.time = time;
		this.displayName = displayName;
		this.trunk = trunk;
		this.shadows = shadows;
		this.localRepositoryLocation = localRepositoryLocation;
		this.notify = notify;
		}

	/**
	 * Uses the explicit location when one is set, and otherwise the entry named after the id under
	 * the given root; with id 1001 that is root/1001.
	 */
	public Filename localRepository (Filename localRepositories)
		{
		@Nullable String localRepoLocation = localRepositoryLocation;
		if (localRepoLocation == null)
			return localRepositories.slash(id);
		else
			return Filename.from(localRepoLocation);
		}

	@Override public String toString ()
		{
		return displayName + " (" + id + ")";
		}
	}
