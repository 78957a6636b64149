/*
 * Starts the Cycles web server on port 2609 with a test controller, project list and job list. It
 * then adds a job named blah0, blah1 and so on every five seconds until the controller stops,
 * which gives the UI changing data to show.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Result;
import im.common.Threads;
import im.common.applications.Application;

public class CyclesUiTest extends Application
{
    public static void main(String[] args)
    {
        Application.start(new CyclesUiTest(), Ensure.notNull(args));
    }
    @Override public Result execute()
    {
        CyclesController controller = CyclesController.Testing.create();
        JobsList jobsList = JobsList.Testing.create(controller);
        CyclesServer.start(2609, "Mucking around", controller, Ensure.notNull(ProjectList.Testing.create(controller.time())), jobsList);
        System.out.println("time is now " + controller.time().peek());
        int count = 0;
        while (controller.isNotStopped())
        {
            Threads.sleep(5000);
            jobsList.add("blah" + count);
            count++;
        }
        return Result.success();
    }
}
