package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A unit of work that computes a result, run by {@link CoderJobRunner} or
 * {@link io.toro.coder.job.ui.CoderUIJobRunner}
 *
 * @param <T> the type of the result
 */
public interface CoderJob<T>
{
	/**
	 * The work of a job made by {@link AbstractCoderJob#createJob(JobFunction)}
	 */
	@FunctionalInterface
	interface JobFunction<T>
	{
		/**
		 * Throwing OperationCanceledException, CancellationException or InterruptedException ends
		 * an AbstractCoderJob as canceled, not as an error.
		 */
		T execute(IProgressMonitor monitor) throws Exception;
	}

	/**
	 * Does the work in the calling thread and keeps its result
	 *
	 * @return OK, CANCEL if the job was canceled, or the error that stopped it
	 */
	IStatus run(IProgressMonitor monitor);

	/**
	 * @return the result of the last run, null if it did not finish
	 */
	T getResult();

	boolean isCanceled();

	/**
	 * Asks the running work to stop
	 */
	void setCanceled(boolean canceled);

	/**
	 * @return the rule the job must hold while it runs, or null
	 */
	ISchedulingRule getSchedulingRule();
}
