package im.apps.cycles.data;

import im.common.time.DateTime;

/**
 * The last ref a branch of a project was built at, and how that build went.
 */
public class ProjectBranchStatus
{
	public enum Status
	{
		Unknown,
		Succeeded,
		Failed
	}

	public final String projectId;
	public final String branch;
	public final String commitRef;
	/**
	 * Three values, not a boolean; Unknown means no outcome is recorded.
	 */
	public final Status success;
	public final DateTime time;

	public ProjectBranchStatus(String projectId, String branch, String commitRef, Status success, DateTime time)
	{
		this.projectId = projectId;
		this.branch = branch;
		this.commitRef = commitRef;
		this.success = success;
		this.time = time;
	}
}
