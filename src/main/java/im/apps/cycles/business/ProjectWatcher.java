/*
 * Polls each project's remote git references on a thread pool and marks trunks and shadow branches
 * dirty in the project list when their remote ref differs from the last recorded build. The
 * constructor schedules the first poll after one second. Each run reschedules itself 60 seconds
 * after it ends, even when polling throws, so polling continues for the life of the process. A
 * branch counts as changed when it has no recorded status or its recorded commit ref differs from
 * the remote one.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Errors;
import im.common.Result;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.logs.Log;
import im.common.time.TimeSpan;

import java.util.Map;

import javax.annotation.Nullable;

public class ProjectWatcher
{
	public static ProjectWatcher watch(
		CyclesController controller,
		ProjectList projectList)
	{
		return new ProjectWatcher(controller, projectList);
	}
	
	private static final TimeSpan pollingDelay = TimeSpan.fromSeconds(60);
	
	private final CyclesController _controller;
	private final ProjectList _projectList;
	
	private ProjectWatcher(
		CyclesController controller,
		ProjectList projectList)
	{
		_controller = controller;
		_projectList = projectList;
		
		new Poller().scheduleAfter(TimeSpan.fromSeconds(1));
	}
	
	public class Poller
		implements Runnable
	{
		public void scheduleAfter(TimeSpan timeSpan)
		{
			Log.info("ProjectWatcher - scheduling run after delay of " + timeSpan);
			ThreadPool.run(this, timeSpan);
		}

		@Override
		public void run() 
		{
			// Catching Throwable lets control reach scheduleAfter below; without it a failing
			// repository would end the polling chain for good.
			try
			{
				runUnsafe();
	
			}
			catch(Throwable throwable)
			{
				Errors.handleSilently(
					throwable, 
					"Exception in polling loop");
			}
			scheduleAfter(pollingDelay);
		}

		public void runUnsafe() 
		{
			Log.info("ProjectWatcher - polling project repositories");
			_projectList
			.allProjects()
			.forEach(new Actions.Action1<Project>()
			{
				@Override
				public void run(Project project)
				{
					Log.info("Polling for changes to project "
						+ project);
					
					Git git = 
						_controller.repositories().getOrCreate(project);
					
					// Remote heads are fetched once per project, so the trunk and every shadow are
					// compared against the same snapshot.
					Map<String, String> branchReferences = git.remoteReferences();
					
					
					ValueResult<String> check = 
						checkBranch(
							project, 
							project.trunk, branchReferences);
					if(check.wasSuccessful())
					{
						_projectList.markDirtyTrunk(
							project, 
							check.value());
					}
					
					for(@Nullable Project.Shadow nullableShadow : project.shadows)
					{
						Project.Shadow shadow = Ensure.notNull(nullableShadow);
						
						ValueResult<String> shadowCheck = 
							checkBranch(
								project, shadow, branchReferences);
						
						if(shadowCheck.wasSuccessful())
						{
							_projectList.markDirtyShadow(
								project, 
								shadow.branch,
								shadowCheck.value());
						}
						
					}
				}
			});

		}

		/**
		 * A failure here means nothing to build, not an error, and only a success carries the ref
		 * to build. For example, a recorded ref A with a remote ref A fails, while a remote ref B
		 * succeeds with B.
		 */
		private ValueResult<String> checkBranch(
			Project project, 
			Project.Branch branch,
			Map<String, String> branchReferences)
		{
			// Keys are branch names as held in Project.Branch.branch; a branch absent from the
			// remote is logged and skipped.
			String ref = branchReferences.get(branch.branch);
			if(ref == null)
				return Result.failureWithLog(
					"Project " + project + " "
					+ "branch " + branch.branch + " has no remote gif reference");

			Log.info(
				"Project " + project 
				+ " branch " + branch.branch
				+ " is at ref " + ref);
				
			ProjectBranchStatus status = 
				_projectList.getBranchStatus(
					project, 
					branch.branch);
			// A branch never built before is always treated as changed.
			if(status == null)
			{
				Log.info(
					"Project " + project + " has no recorded status, so building it");
				return Result.success(ref);
			}
				
			Log.info(
				"Project " + project 
				+ " branch " + branch.branch 
				+ " was last built at ref " + status.commitRef);
			
			if(status.commitRef.equals(ref))
			{
				return Result.failureWithLog(
					"Project " + project + " trunk is up to date (" + ref + ")");
			}
			Log.info(
				"Project " + project + " trunk is out of date "
				+ "(" + status.commitRef + "; " + ref + ")");
			return Result.success(ref);
		}
	}
}
