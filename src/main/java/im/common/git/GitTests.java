/*
 * Tests Git.resetAndPull against real repositories built fresh for each test in a temporary
 * directory. setUp makes an origin and an author repository, links them, and pushes one commit of
 * a.txt before cloning origin as the local copy. submit lets the author push further commits,
 * which the local clone sees only after fetching.
 */
package im.common.git;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.ValueResult;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class GitTests
	extends TestBase
{
	private Git _origin;
	private Git _author;
	private Git _local;

	/**
	 * An origin with one commit on master, an author who pushes to it, and a clone of it.
	 */
	@Before
	public void setUp()
	{
		TemporaryDirectory directory = TemporaryDirectory.create();
		// Handed to teardown so the directory holding all three repositories goes away after the
		// test.
		addTeardown(directory);
		Filename rootName = directory.path();
		_origin = Git.init(rootName.slash("origin"));
		_author = Git.init(rootName.slash("author"));
		_author.setRemoteAs(_origin);
		submit("a.txt", "one");
		// Cloned after the first push, so master exists on origin and the clone checks it out.
		_local = Git.clone(_origin.root().asUrlString(), rootName.slash("local"));
	}

	@Test
	public void resetAndPullBringsTheBranchToOriginsState()
	{
		submit("a.txt", "two");
		// A tracked change and an untracked file: checkout --force must discard the first and
		// clean must delete the second.
		_local.root().slash("a.txt").write("local change");
		_local.root().slash("untracked.txt").write("junk");

		ValueResult<Git.BranchRef> result = _local.resetAndPull("master");

		assertTrue(result.errorMessage(), result.wasSuccessful());
		String commit = Ensure.notNull(result.value()).commit;
		// Origin's references list master at the commit the pull ended at.
		assertEquals(Collections.singletonMap("master", commit), _local.remoteReferences());
		assertEquals("two", read(_local.root().slash("a.txt")));
		assertFalse(_local.root().slash("untracked.txt").exists());
	}

	@Test
	public void resetAndPullOfAMissingBranchFails()
	{
		ValueResult<Git.BranchRef> result = _local.resetAndPull("nosuch");

		// The fetch fails, and the error text includes the git command, which names the branch.
		assertTrue(result.failed());
		assertContains("nosuch", result.errorMessage());
	}

	private void submit(String file, String content)
	{
		_author.root().slash(file).write(content);
		_author.submitEverything("change " + file, _origin.root().asUrlString());
	}

	/**
	 * Reads the whole file as UTF-8 text, turning any IO failure into a ProgramError.
	 */
	private static String read(Filename file)
	{
		try
		{
			return Files.readString(new File(file.path()).toPath());
		}
		catch(Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

}
