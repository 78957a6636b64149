package im.apps.cycles.data;

/**
 * Tells that a branch of a project has moved to a ref that has not been built.
 */
public class ProjectDirtyNotification
{
	public static ProjectDirtyNotification trunk(Project project, String gitRef)
	{
		// A trunk notification always uses the project's trunk branch. Shadow takes any branch and
		// sets isTrunk false.
		return new ProjectDirtyNotification(project, project.trunk.branch, gitRef, true);
	}

	public static ProjectDirtyNotification shadow(Project project, String branch, String gitRef)
	{
		return new ProjectDirtyNotification(project, branch, gitRef, false);
	}

	public final Project project;
	public final String branch;
	public final String gitRef;
	public final boolean isTrunk;

	private ProjectDirtyNotification(Project project, String branch, String gitRef, boolean isTrunk)
	{
		this.project = project;
		this.branch = branch;
		this.gitRef = gitRef;
		this.isTrunk = isTrunk;
	}
}
