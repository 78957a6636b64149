/*
 * Exercises a full Cycles system end to end. A build of a one-line echo script must succeed and
 * appear as the latest finished job, with its output in the served HTML log and exactly one
 * notification mail. A request to /stopServer must end a running system.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ThreadPool;
import im.common.io.Web;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import org.junit.Test;

public class EndToEndTests extends TestBase
{
    @Test public void testBuildHelloWorld()
    {
        CyclesTestSystem system = CyclesTestSystem.Testing.createIn(Habitat.machineName().equalsIgnoreCase("devbox.example") ? "D:/Temp/cyclesplay/latest" : "/Users/devuser/play/latest");
        Project p = system.add(new CyclesTestSystem.SimpleProject() {{
            name = "trunk of hello world";
            buildUnix = "#!/bin/ksh\necho hello world\n";
            buildWindows = "echo hello world\n";
            notify = "elvis@in.heaven";
        }});
        ProjectBranchStatus result = system.buildAndWait(p);
        assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);
        JobsList.Entry job = system.jobs().latest();
        assertEquals("trunk of hello world", job.name);
        assertNotNull("check it's finished", job.finished);
        String log = Web.readUrlSync(system.url("/log/" + job.id + ".html"));
        assertContains("hello world", log);
        assertEquals(1, system.emails.count());
        assertContains("elvis", Ensure.notNull(system.emails.first().target));
    }
    @Test public void testShuttingDownTheSystem()
    {
        try(CyclesSystem system = CyclesTestSystem.Testing.create())
        {
            // The stop request is sent from a pool thread because system.run occupies this one.
            ThreadPool.run(new Runnable() { @Override public void run() {Web.readUrlSync(system.url("/stopServer"));
            }});

            system.run(TimeSpan.fromSeconds(10));
        }
    }
}
