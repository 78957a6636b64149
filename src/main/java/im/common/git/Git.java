package im.common.git;

import im.common.ProgramError;
import im.common.Result;
import im.common.ValueResult;
import im.common.io.Filename;
import im.common.process.Shell;
import im.common.process.ShellOutputListener;

import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A local git repository, worked on through the git command.
 */
public class Git
{
	/**
	 * A branch and the commit it points at.
	 */
	public static class BranchRef
	{
		public final String branch;
		public final String commit;

		public BranchRef(String branch, String commit)
		{
			this.branch = branch;
			this.commit = commit;
		}

		@Override
		public String toString()
		{
			return branch + " at " + commit;
		}
	}

	/**
	 * The outcome of one git command.
	 */
	private static class Run
		implements ShellOutputListener
	{
		private final String _command;
		private final StringBuilder _stdout = new StringBuilder();
		private final StringBuilder _stderr = new StringBuilder();
		private final int _exitCode;

		Run(String... command)
		{
			_command = String.join(" ", command);
			// Blocks until git exits and both pipes are drained, so a Run's output is complete
			// once it exists.
			_exitCode = Shell.execute(command).waitForCompletion(this);
		}

		/**
		 * Stdout and stderr lines arrive on two reader threads, hence the locking.
		 */
		@Override
		public synchronized void onStdout(String line)
		{
			_stdout.append(line).append('\n');
		}

		@Override
		public synchronized void onStderr(String line)
		{
			_stderr.append(line).append('\n');
		}

		@Override
		public void onTerminate(int exitCode)
		{
		}

		/**
		 * A git that could not be started reports -1, so it counts as failed too.
		 */
		boolean failed()
		{
			return _exitCode != 0;
		}

		synchronized String output()
		{
			return _stdout.toString().trim();
		}

		/**
		 * The message holds the whole command line, its arguments included, and git's stderr.
		 */
		synchronized String error()
		{
			return _command + " failed (exit code " + _exitCode + "): " + _stderr.toString().trim();
		}

		Run orThrow()
		{
			if(failed())
				throw ProgramError.withMessage("%s", error());
			return this;
		}
	}

	public static Git open(Filename root)
	{
		return new Git(root);
	}

	/**
	 * Creates the directory and a repository in it on branch master. Pushes to its checked out
	 * branch are accepted and update its files.
	 */
	public static Git init(Filename root)
	{
		Git git = new Git(root.ensureDirectory());
		git.git("init", "--initial-branch=master").orThrow();
		// Without updateInstead git refuses a push to origin's checked-out master; with it the
		// push goes through and origin's files follow.
		git.git("config", "receive.denyCurrentBranch", "updateInstead").orThrow();
		return git;
	}

	public static Git clone(String url, Filename directory)
	{
		// Runs without -C, so the target is given as a full path.
		new Run("git", "clone", local(url), directory.fullPath()).orThrow();
		return new Git(directory);
	}

	private final Filename _root;

	private Git(Filename root)
	{
		_root = root;
	}

	public Filename root()
	{
		return _root;
	}

	/**
	 * Origin's branches by name, each with its commit id.
	 */
	public Map<String, String> remoteReferences()
	{
		Map<String, String> references = new LinkedHashMap<String, String>();
		String output = git("ls-remote", "--heads", "origin").orThrow().output();
		for(String line : output.split("\n"))
		{
			// A line reads "commit<TAB>refs/heads/name", for example "abc1\trefs/heads/master"
			// gives master to abc1. Any other line, such as the single empty one split makes of
			// empty output, is skipped.
			String[] parts = line.split("\t");
			if(parts.length == 2)
				references.put(parts[1].replaceFirst("^refs/heads/", ""), parts[0]);
		}
		return references;
	}

	/**
	 * Throws away local changes and untracked files, and sets the branch to origin's state.
	 */
	public ValueResult<BranchRef> resetAndPull(String branch)
	{
		Run fetch = git("fetch", "origin", branch);
		if(fetch.failed())
			return Result.failure(fetch.error());
		// -B creates or moves the branch to the fetched commit; --force drops local changes to
		// tracked files.
		Run checkout = git("checkout", "--force", "-B", branch, "FETCH_HEAD");
		if(checkout.failed())
			return Result.failure(checkout.error());
		// -d also removes untracked directories; without -x, ignored files stay.
		Run clean = git("clean", "--force", "-d");
		if(clean.failed())
			return Result.failure(clean.error());
		// Read after checkout, so it is the commit the branch now points at.
		Run head = git("rev-parse", "HEAD");
		if(head.failed())
			return Result.failure(head.error());
		return Result.success(new BranchRef(branch, head.output()));
	}

	/**
	 * Makes the other repository this one's origin, replacing any origin.
	 */
	public void setRemoteAs(Git other)
	{
		// Fails when there is no origin yet, which is fine.
		git("remote", "remove", "origin");
		// Origin is the other repository's absolute path, not a URL.
		git("remote", "add", "origin", other.root().fullPath()).orThrow();
	}

	/**
	 * Commits all files, even when nothing changed, and pushes the current branch to the url.
	 */
	public void submitEverything(String message, String url)
	{
		git("add", "--all").orThrow();
		// Without a configured identity git refuses to commit, so one is given for this commit.
		if(git("config", "user.email").output().isEmpty())
			git("-c", "user.name=Cycles", "-c", "user.email=cycles@localhost", "commit", "--allow-empty", "-m", message).orThrow();
		else
			git("commit", "--allow-empty", "-m", message).orThrow();
		// Pushes the current commit to the branch of the same name at the url.
		git("push", local(url), "HEAD").orThrow();
	}

	/**
	 * A file: URL as a path, since git reads "file:/x" as a host named "file".
	 */
	private static String local(String url)
	{
		// For example "file:/tmp/origin" becomes "/tmp/origin"; other urls pass as they are.
		if(url.startsWith("file:"))
			return Paths.get(URI.create(url)).toString();
		return url;
	}

	private Run git(String... arguments)
	{
		// -C runs git as if in the repository root, whatever the current directory.
		List<String> command = new ArrayList<String>(Arrays.asList("git", "-C", _root.fullPath()));
		command.addAll(Arrays.asList(arguments));
		return new Run(command.toArray(new String[0]));
	}
}
