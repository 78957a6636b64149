/*
 * Builds a complete Cycles system inside a temporary directory for tests, with a source Git
 * repository (src), a target repository (target) and a mail trap that captures notifications. add
 * writes a build script for the current OS into src, commits it toward target, then registers a
 * project whose trunk points at target's URL on branch master. buildAndWait reads that project's
 * master status stream, and close shuts the system down before releasing the mail trap.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Predicate;
import im.common.collections.ListEx;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;

import java.io.File;
import java.util.UUID;

import javax.annotation.Nullable;

public class CyclesTestSystem extends CyclesSystem
{
    /**
     * Test input for add; add gives a default to any field left null.
     */
    public static class SimpleProject
    {
        @Nullable public String buildUnix, buildWindows;
        @Nullable public String name;
        @Nullable public String notify;
    }
    public static class Testing
    {
        public static CyclesTestSystem create()
        {
            return createIn(TemporaryDirectory.create());
        }
        public static CyclesTestSystem createIn(String directory)
        {
            return createIn(TemporaryDirectory.use(directory));
        }
        /**
         * Creates the time source, configuration, project list, job list and controller inside the
         * directory, and serves the system on a free socket port.
         */
        public static CyclesTestSystem createIn(TemporaryDirectory directory)
        {
            System.out.println("Setting up in directory " + directory.toString());

            GlobalTime time = GlobalTime.create();
            CyclesConfiguration configuration = CyclesConfiguration.create(directory.path(), "test server");
            ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
            JobsList jobs = JobsList.open(time, configuration.jobsDir);
            CyclesController controller = CyclesController.create(time, configuration);
            return new CyclesTestSystem(Sockets.freePort(), "cycles system test", controller, projects, jobs, directory);
        }
    }
    private final Git _gitFrom;
    private final Filename _gitFromDirectory;
    private final Git _gitTo;
    private final Filename _gitToDirectory;
    private final ProjectList _projects;
    private final TemporaryDirectory _root;

    public final Mail.MailTrap emails;

    public CyclesTestSystem(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs, TemporaryDirectory root)
    {
        super(port, name, controller, projects, jobs);
        _projects = projects;
        _root = root;
        emails = Mail.trap();


        _gitFromDirectory = _root.path().slash("src");
        _gitFrom = Git.init(_gitFromDirectory);
        _gitToDirectory = _root.path().slash("target");
        _gitTo = Git.init(_gitToDirectory);
    }
    public Project add(SimpleProject project)
    {
        String scriptText, buildScriptName;
        // Windows gets a .bat whose default text just echoes; elsewhere it gets a .ksh with a ksh
        // shebang line, so it can be run by its path.
        if (Habitat.isWindows())
        {
            buildScriptName = "build.bat";
            String givenText = project.buildWindows;
            scriptText = givenText == null ? "echo hi!\n" : givenText;
        }
        else
        {
            buildScriptName = "build.ksh";
            String givenText = project.buildUnix;
            scriptText = givenText == null ? "#!/bin/ksh\necho hi\n" : givenText;
        }

        _gitFromDirectory.slash(buildScriptName).write(scriptText);
        // The build step runs the script by its path, so it has to be executable.
        new File(_gitFromDirectory.slash(buildScriptName).path()).setExecutable(true);
        // Target becomes src's remote and receives the committed script, so the project's
        // repository already holds it on master when the project is added.
        _gitFrom.setRemoteAs(_gitTo);
        _gitFrom.submitEverything("setting up test environment", _gitToDirectory.asUrlString());

        String rawName = project.name;
        String name = rawName == null ? "test project" : rawName;
        String projectId = Ensure.notNull(UUID.randomUUID().toString());
        String rawNotify = project.notify;
        String notify = rawNotify == null ? "testing@cycles.example" : rawNotify;

        // Both repository URLs point at target, the branch is master and the generated script is
        // the build script; the random UUID gives each call a distinct project id.
        Project newProject = new Project(projectId,
                34, name,
                new Project.Trunk(new Project.Trunk.RemoteRepository(_gitToDirectory.asUrlString(), _gitToDirectory.asUrlString()), "master", buildScriptName, null),
                ListEx.empty(),
                _gitFromDirectory.toString(), notify);

        _projects.add(newProject);

        return newProject;
    }
    /**
     * Filters the master status stream for the first entry whose success is no longer Unknown,
     * which is the first settled outcome, succeeded or failed.
     */
    public ProjectBranchStatus buildAndWait(Project project)
    {
        return _projects
                .statusFor(project, "master")
                .where(new Predicate<ProjectBranchStatus>() {
                    @Override public boolean apply(ProjectBranchStatus input)
                    {
                        if (input.success != ProjectBranchStatus.Status.Unknown)
                            return true;
                        return false;
                    }})
                .first();
    }
    /**
     * The trap is released only after the system has closed.
     */
    @Override public void close()
    {
        super.close();
        emails.releaseTrap();
    }
}
