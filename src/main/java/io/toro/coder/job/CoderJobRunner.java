package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs {@link CoderJob}s in the background as Eclipse jobs
 */
public final class CoderJobRunner
{
	private static final CoderJobRunner INSTANCE = new CoderJobRunner();

	private CoderJobRunner()
	{
	}

	public static CoderJobRunner getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Schedules job as an Eclipse job holding its scheduling rule; canceling the Eclipse job cancels job
	 *
	 * @param system whether the job is hidden from the progress views
	 * @return the scheduled Eclipse job
	 */
	public Job runJob(String name, CoderJob<?> job, boolean system)
	{
		Job eclipseJob = new Job(name)
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				return job.run(monitor);
			}

			@Override
			protected void canceling()
			{
				// Eclipse calls this when the running job is canceled. Passing it on also cancels
				// the job's own monitor and any future it waits for.
				job.setCanceled(true);
			}
		};
		eclipseJob.setSystem(system);
		// A null rule runs it beside other jobs. A MutexSchedulingRule runs the jobs of one owner
		// one at a time.
		eclipseJob.setRule(job.getSchedulingRule());
		// Returns at once. The result is read from job after the Eclipse job finishes.
		eclipseJob.schedule();
		return eclipseJob;
	}
}
