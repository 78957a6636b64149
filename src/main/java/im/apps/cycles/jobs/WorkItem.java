/*
 * Drives a work item as a chain of jobs on a JobManager, one job per step, starting from step 1.
 * Each StepJob calls runStep and closes the step in the log. It then either submits a StepJob for
 * the returned next step or, on failure or a next step of 0, clears _active and reports the end to
 * the JobUpdater. Because each job submits its successor only after its own step returns, the
 * steps of one chain run one after another even on a multithreaded manager.
 */
package im.apps.cycles.jobs;

import im.common.Ensure;
import im.common.Result;
import im.common.ValueResult;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.process.ShellOutputListener;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class WorkItem
{
    public interface JobUpdater
    {
        void finish(boolean success);
        void start();
        void startStep(String name);
    }
    /**
     * Forwards a child process's stdout and stderr lines and its exit code into this item's
     * WorkItemLog.
     */
    protected class ShellUpdateLogger implements ShellOutputListener
    {
        @Override public void onStderr(String data) {_log.stderr(data);}
        @Override public void onStdout(String data) {_log.stdout(data);}
        @Override public void onTerminate(int exitCode) {_log.process("Process terminated - exit code " + exitCode);}
    }
    protected class StepJob implements Job
    {
        /**
         * The counter is static, so ids keep increasing across every StepJob of every work item in
         * the process.
         */
        private final String _id = "#" + _jobNumberCounter.incrementAndGet();
        private final JobManager<Job> _jobManager;
        private final int _step;
        public StepJob(JobManager<Job> jobManager, int step)
        {
            _jobManager = jobManager;
            _step = step;
        }
        @Override public String id()
        {
            return _id;
        }
        @Override public int priority() {return 50;}
        @Override
        public void run()
        {
            ValueResult<Integer> result;
            // Any exception from the updater or the step becomes a failed result, so the log step
            // is still closed and the updater still gets finish(false).
            try
            {
                if (_step == 1)
                    _jobUpdater.start();
                else
                    _jobUpdater.startStep("Step " + _step);
                result = runStep(_step);
            }
            catch (Exception ex)
            {
                result = Result.failure("Exception " + ex);
            }
            _log.endStep(result.toResult());
            if (result.failed())
            {
                _active = false;
                _jobUpdater.finish(false);
            }
            else
            {
                int nextStep = Ensure.notNull(result.value());
                if (nextStep == 0)
                {
                    _active = false;
                    _log.process("Completed");
                    _jobUpdater.finish(true);
                }
                else
                {
                    _jobManager.submit(new StepJob(_jobManager, nextStep));
                }
            }
        }
        @Override public String toString()
        {
            return "StepJob " + name() + " [" + _id + "]";
        }
    }
    private static AtomicInteger _jobNumberCounter = new AtomicInteger();
    /**
     * Cleared only from StepJob.run, on failure or completion. It is read from other threads, so it
     * is volatile.
     */
    private volatile boolean _active = true;
    protected final JobUpdater _jobUpdater;
    protected final WorkItemLog _log;
    protected WorkItem(WorkItemLog log, JobUpdater jobUpdater)
    {
        _log = log;
        _jobUpdater = jobUpdater;
    }
    public boolean active()
    {
        return _active;
    }
    public abstract String name();
    protected abstract ValueResult<Integer> runStep(int step);
    public void startOn(JobManager<Job> jobManager)
    {
        // Each call starts a separate chain from step 1, and all such chains share this instance's
        // single _active flag.
        jobManager.submit(new StepJob(jobManager, 1));
    }

}
