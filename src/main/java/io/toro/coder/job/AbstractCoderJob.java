package io.toro.coder.job;

import io.toro.coder.core.util.ExceptionUtil;

import java.util.concurrent.CancellationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Base of the Coder jobs: runs {@link #executeJob(IProgressMonitor)}, keeps its result and turns its
 * exceptions into statuses; canceling also cancels the monitor of the running work.
 *
 * @param <T> the type of the result
 */
public abstract class AbstractCoderJob<T> implements CoderJob<T>
{
	/**
	 * Volatile because run executes on a job thread while setCanceled and getResult come from
	 * others.
	 */
	private volatile T result;
	private volatile boolean canceled;
	private volatile IProgressMonitor monitor;
	private ISchedulingRule schedulingRule;

	/**
	 * @return a job doing function
	 */
	public static <T> AbstractCoderJob<T> createJob(JobFunction<T> function)
	{
		return new AbstractCoderJob<T>()
		{
			@Override
			public T executeJob(IProgressMonitor monitor) throws Exception
			{
				return function.execute(monitor);
			}
		};
	}

	/**
	 * Does the work of the job
	 *
	 * @return the result of the job
	 */
	public abstract T executeJob(IProgressMonitor monitor) throws Exception;

	@Override
	public IStatus run(IProgressMonitor monitor)
	{
		this.monitor = monitor != null ? monitor : new NullProgressMonitor();
		// Cleared so a canceled or failed run leaves a null result.
		result = null;
		try
		{
			// A job canceled before it starts never runs its work. The flag is not reset by run,
			// so the job stays canceled until setCanceled(false).
			if (canceled)
			{
				return Status.CANCEL_STATUS;
			}
			result = executeJob(this.monitor);
			// A cancel during the work gives CANCEL even though the result is kept.
			return canceled || this.monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
		}
		catch (OperationCanceledException | CancellationException | InterruptedException e)
		{
			// Recorded so isCanceled reports a cancel that the work signalled by throwing.
			canceled = true;
			return Status.CANCEL_STATUS;
		}
		catch (Exception e)
		{
			// An exception after a cancel is taken as a result of the cancel, not as an error.
			if (canceled)
			{
				return Status.CANCEL_STATUS;
			}
			// Exceptions without a message fall back to toString, for example
			// "java.lang.NullPointerException".
			return ExceptionUtil.createMultiStatus(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), e);
		}
		finally
		{
			// Cleared so a later setCanceled cannot cancel a monitor that is no longer in use.
			this.monitor = null;
		}
	}

	@Override
	public T getResult()
	{
		return result;
	}

	@Override
	public boolean isCanceled()
	{
		return canceled;
	}

	@Override
	public void setCanceled(boolean canceled)
	{
		this.canceled = canceled;
		// Read once, since run may clear the field at the same time.
		IProgressMonitor current = monitor;
		if (canceled && current != null)
		{
			current.setCanceled(true);
		}
	}

	@Override
	public ISchedulingRule getSchedulingRule()
	{
		return schedulingRule;
	}

	public void setSchedulingRule(ISchedulingRule schedulingRule)
	{
		this.schedulingRule = schedulingRule;
	}
}
