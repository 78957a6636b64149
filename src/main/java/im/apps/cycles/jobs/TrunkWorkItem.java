/*
 * Runs a project's trunk through a fixed chain of five steps (clean, build, test, promote, deploy)
 * as a WorkItem. runStep maps each step number to one do-method and to the number of the step
 * after it. The base class's StepJob then submits that next step as a new job until it gets 0 or a
 * failure. Each do-method opens a step in the shared WorkItemLog, and build and test stream
 * process output into it through ShellUpdateLogger, with script paths resolved against the Git
 * working tree root.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.logs.Log;
import im.common.process.Shell;
import im.common.process.ShellOutput;
import im.common.testing.TestBase;

import org.junit.Test;

public class TrunkWorkItem extends WorkItem
{
    private final Git _git;
    private final Project _project;
    public static class Testing
    {
    }
    public static class Tests extends TestBase
    {
        /**
         * Runs a real work item against a local repository and polls active() every 200 ms until
         * the chain ends, then lets the job manager drain before it shuts down.
         */
        @Test public void testStuff()
        {
            JobUpdater updater = new JobUpdater()
            {
                @Override public void finish(boolean success) { System.out.println("FINISH :" + success);}
                @Override public void start() {System.out.println("START");}
                @Override public void startStep(String name) {System.out.println("SS : " +name);}
            };
            JobManager<Job> jobManager = JobManager.start(5);
            Git git = Git.open(Filename.fromExistingDirectory("D:\\dev\\cyclestest"));
            TrunkWorkItem workItem = new TrunkWorkItem(WorkItemLog.Testing.create(), git, Project.Testing.cyclestest(), updater);
            workItem.startOn(jobManager);

            while (workItem.active())
                Threads.sleep(200);
            jobManager.shutdownWhenAllDone();
        }
    }
    public TrunkWorkItem(WorkItemLog log, Git git, Project project, JobUpdater jobUpdater)
    {
        super(log, jobUpdater);
        _git = git;
        _project = project;
    }
    /**
     * Runs the trunk build script directly by its path under the repository root. A launch
     * exception is checked before the exit code, so it is reported with the output text; otherwise
     * any nonzero exit code fails the step.
     */
    protected Result doBuild()
    {
        _log.beginStep("Build");
        Filename script = _git.root().slash(_project.trunk.buildScript);
        _log.process("Running build script " + script);

        ShellOutput output = Shell.execute(script.path());
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());
        if (output.wasException())
            return Result.failure("Script " + script.path() + " failed with exception " + output.toString());
        return exitCode == 0 ? Result.success() : Result.failure("Script failed ");
    }
    /**
     * Resets the working tree and pulls the trunk branch; a failed pull stops the chain here, so
     * build never runs after a failed pull.
     */
    protected Result doClean()
    {
        _log.beginStep("Clean build");
        ValueResult<Git.BranchRef> pullResult = _git.resetAndPull(_project.trunk.branch);
        if (pullResult.failed())
            return Result.failure("git pull failed: " + pullResult.errorMessage());
        Log.info("git pull " + pullResult);

        return Result.success();
    }
    protected Result doDeploy()
    {
        _log.beginStep("Deploy");
        Threads.sleep(2000);
        return Result.success();
    }
    private Result doPromote()
    {
        _log.beginStep("Promote");
        Threads.sleep(2000);
        return Result.success();
    }
    /**
     * An unset or empty test script counts as success, so such projects still reach promote; a
     * configured but missing file fails the step before anything is launched. The script runs
     * through cmd.exe with /C, and only the exit code decides the result.
     */
    private Result doTests()
    {
        _log.beginStep("Tests");
        String testScript = _project.trunk.testScript;
        if (StringEx.isNullOrEmpty(testScript))
        {
            _log.process("No test script configured");
            return Result.success();
        }
        Filename script = _git.root().slash(Ensure.notNull(testScript));
        _log.process("Running test script " + script);
        if (!script.exists())
            return Result.failure("Test script not found: " + testScript);

        ShellOutput output = Shell.execute("C:\\windows\\system32\\cmd.exe", "/C", script.path());
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());
        return exitCode == 0 ? Result.success() : Result.failure("Script failed");
    }
    @Override public String name()
    {
        return _project.displayName;
    }
    /**
     * Returns the step outcome paired with the next step number: step 3 runs the tests and carries
     * 4, and step 5 carries 0 to mark the end. A step outside 1 to 5 keeps the default failure
     * with 0, which StepJob treats as a failed run.
     */
    @Override protected ValueResult<Integer> runStep(int step)
    {
        Result result = Result.failure("Unknown state");
        int nextState = 0;
        switch (step)
        {
            case 1: // clean
                nextState = 2;
                result = doClean();
                break;
            case 2: // build
                nextState = 3;
                result = doBuild();
                break;
            case 3: // test
                nextState = 4;
                result = doTests();
                break;
            case 4: // promote
                nextState = 5;
                result = doPromote();
                break;
            case 5: // deploy
                nextState = 0;
                result = doDeploy();
                break;
        }
        return result.withValue(nextState);
    }
}
