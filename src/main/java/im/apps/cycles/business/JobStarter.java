/*
 * Turns project change notifications into build jobs. On construction it subscribes to the project
 * list's dirty-project stream and starts a JobManager with 5 as its argument. A trunk notification
 * marks the branch status Unknown, adds a job entry and queues a TrunkWorkItem; any other
 * notification is only logged as an error. The work item reports progress through a JobUpdater
 * that advances the job entry. On finish, the updater records success or failure as the branch
 * status and mails the project's notify list a link to the job's log. close disposes the
 * subscription and then shuts the job manager down.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Disposable;
import im.common.ProgramError;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.logs.Log;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;

public class JobStarter
	implements Disposable
{

	/**
	 * Only the job log and local repository directories are taken from the configuration.
	 */
	public static JobStarter createWith(
		CyclesConfiguration config,
		CyclesController controller,
		ProjectList projectList,
		JobsList jobs)
	{
		return new JobStarter(
			config.jobLogsDir,
			config.localDir,
			controller,
			projectList,
			jobs);
	}

	private final CyclesController _controller;
	private final JobsList _jobList;
	private final Filename _jobLogDir;
	private final JobManager<Job> _jobManager;
	private final Filename _localDir;
	private final ProjectList _projectList;
	/**
	 * Holds the dirty-project subscription so close can dispose it.
	 */
	private final DeferredDisposer _projectSubscription = DeferredDisposer.create();
	private JobStarter(
		Filename jobLogDir,
		Filename localDir,
		final CyclesController controller,
		final ProjectList projectList,
		final JobsList jobList)
	{
		_controller = controller;
				
		_jobLogDir = jobLogDir;
		_localDir = localDir.ensureDirectory();
		_projectList = projectList;
		_jobList = jobList;
		_jobManager = JobManager.start(5);
		_projectSubscription.setTo(
			projectList
				.dirtyProjects()
				.subscribe(new ObserverBase<ProjectDirtyNotification>()
				{
					@Override
					public void onNext(ProjectDirtyNotification projectDirty) 
					{
						// Only trunk notifications lead to a build; all others go to
						// buildProjectShadow, which just logs an error.
						if(projectDirty.isTrunk)
							buildProjectTrunk(projectDirty);
						else
							buildProjectShadow(projectDirty);
					}
				}));
	}

	private void buildProjectShadow(
		ProjectDirtyNotification projectDirty)
	{
		Log.error("Shadow building is not currently supported!");
	}
	
	private void buildProjectTrunk(ProjectDirtyNotification projectDirty)
	{
		final Project project = projectDirty.project;
				
		// Recording the new ref before the build starts means ProjectWatcher's next poll finds the
		// stored ref equal to the remote one and does not queue the same commit again.
		_projectList.setBranchStatus(
			project, 
			project.trunk.branch, 
			projectDirty.gitRef, 
			ProjectBranchStatus.Status.Unknown);
		
		// The job entry is named after the display name, which restart later uses to find the
		// project again.
		buildProjectTrunk(projectDirty, _jobList.add(project.displayName));
	}

	/**
	 * Builds the trunk of the project whose display name the job carries again, at the ref its
	 * branch status recorded, under the same job id and log file.
	 */
	public void restart(JobsList.Entry job)
	{
		// The first project whose display name matches and which has a recorded trunk status is
		// rebuilt at that status's ref; if none qualifies, the job is only logged.
		for(Project project : _projectList.allProjects().toList())
		{
			ProjectBranchStatus status = _projectList.getBranchStatus(project, project.trunk.branch);
			if(project.displayName.equals(job.name) && status != null)
			{
				buildProjectTrunk(ProjectDirtyNotification.trunk(project, status.commitRef), job);
				return;
			}
		}
		Log.error("Job " + job.id + " (" + job.name + ") was not restarted: its project is gone");
	}

	private void buildProjectTrunk(final ProjectDirtyNotification projectDirty, final JobsList.Entry jobListEntry)
	{
		final Project project = projectDirty.project;
		// The log file is <job id>.html in the job log directory, the same name the finish mail
		// links to.
		final WorkItemLog log =
			WorkItemLog.create(_jobLogDir.slash(jobListEntry.id + ".html"));
		
		final Git git = 
			openOrCreateGit(project.localRepository(_localDir));
		
		
		WorkItem.JobUpdater jobUpdater = new WorkItem.JobUpdater() 
		{
			// Each JobsList call returns the updated entry, which replaces this one so the next
			// call works from the latest state.
			private JobsList.Entry _currentState = jobListEntry;
			@Override
			public void start() 
			{
				_currentState = _jobList.start(_currentState);
			}
			@Override
			public void startStep(String stepName)
			{
				_currentState = _jobList.startStep(_currentState, stepName);
			}
			
			@Override
			public void finish(boolean success) 
			{
				_currentState = _jobList.finish(_currentState, success);
				
				// The outcome is stored against the ref this job was built for, overwriting the
				// Unknown set when it was queued.
				_projectList.setBranchStatus(
					project, 
					project.trunk.branch, 
					projectDirty.gitRef, 
					success 
						? ProjectBranchStatus.Status.Succeeded
						: ProjectBranchStatus.Status.Failed);
								
				Mail.from("cycles@mailer.example")
					.to(project.notify)
					.subject(
						"Build of " 
						+ project.displayName 
						+ (success 
							? " succeeded" 
							: " failed"))
					.body(
						"<html>"
						+ "click <a href='http://build-server.example/log/"
						+ jobListEntry.id
						+ ".html'>here</a> to view log"
						+ "</html>")
					.sendHtml();
			}
		};
		
		
		TrunkWorkItem workItem = 
			new TrunkWorkItem(
				log, 
				git, 
				project,
				jobUpdater);
		// Hands the work item to the job manager created in the constructor, which calls back
		// through jobUpdater.
		workItem.startOn(_jobManager);
	}

	@Override
	public void close() 
	{
		_projectSubscription.close();
		_jobManager.shutdown();
	}
	
	/**
	 * An existing directory is opened as a repository. A missing one is created, but a
	 * ProgramError is still thrown, so a build proceeds only when the local clone is already in
	 * place.
	 */
	private Git openOrCreateGit(Filename localRepositoryDir) 
	{
		boolean exists = localRepositoryDir.exists();
		
		if(exists)
		{
		    return Git.open(localRepositoryDir.ensureDirectory());
		}
		
		if(!localRepositoryDir.mkdir())
			throw ProgramError.withMessage(
				"Unable to create directory " + localRepositoryDir);
		
		throw ProgramError.withMessage(
			"Automatic initialization of local git repository is not supported yet");
	}
}
