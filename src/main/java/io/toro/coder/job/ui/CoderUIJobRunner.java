package io.toro.coder.job.ui;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.job.CoderJob;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Runs {@link CoderJob}s while a modal progress dialog shows their progress, returning when they are done
 */
public final class CoderUIJobRunner
{
	private static final CoderUIJobRunner INSTANCE = new CoderUIJobRunner();
	private static final long CANCEL_POLL_MILLIS = 100;

	private CoderUIJobRunner()
	{
	}

	public static CoderUIJobRunner getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Runs job, holding its scheduling rule, and waits for it in a progress dialog. Canceling the dialog cancels
	 * the job; an error of the job is logged and shown.
	 *
	 * @param shell the parent of the dialog, or null for the active shell
	 */
	public void runUIJob(String name, Shell shell, CoderJob<?> job, boolean cancelable)
	{
		Shell parent = shell != null ? shell : Display.getDefault().getActiveShell();
		// An array so both the lambda and the inner job can set the status.
		IStatus[] result = { null };
		try
		{
			// fork true runs the wait outside the UI thread, so the dialog stays responsive and
			// can be canceled.
			new ProgressMonitorDialog(parent).run(true, cancelable, monitor -> {
				monitor.beginTask(name, IProgressMonitor.UNKNOWN);
				// The job reports to the dialog's monitor, which may be used from any thread
				Job worker = new Job(name)
				{
					@Override
					protected IStatus run(IProgressMonitor jobMonitor)
					{
						// The job gets the dialog's monitor rather than jobMonitor, so its
						// progress and the dialog's cancel reach the work.
						result[0] = job.run(monitor);
						// Errors go to the job manager as OK so they are not reported twice.
						// result[0] keeps them for the handling below.
						return result[0].matches(IStatus.CANCEL) ? result[0] : Status.OK_STATUS;
					}
				};
				worker.setSystem(true);
				worker.setRule(job.getSchedulingRule());
				worker.schedule();
				// Polls every 100 ms to forward the dialog's cancel to the job, since the dialog's
				// monitor has no cancel callback.
				while (!worker.join(CANCEL_POLL_MILLIS, null))
				{
					if (monitor.isCanceled() && !job.isCanceled())
					{
						job.setCanceled(true);
						// Drops the worker if it still waits for its rule
						worker.cancel();
					}
				}
				monitor.done();
			});
		}
		catch (InvocationTargetException e)
		{
			// An exception thrown by the runnable itself, not returned as a status by the job.
			result[0] = ExceptionUtil.createMultiStatus(name, e.getCause());
		}
		catch (InterruptedException e)
		{
			// Canceled while waiting
			job.setCanceled(true);
		}
		// Only errors are logged and shown. Cancel and warnings pass silently. A worker dropped
		// before it ran leaves result[0] null.
		if (result[0] != null && result[0].matches(IStatus.ERROR))
		{
			StatusManager.getManager().handle(result[0], StatusManager.LOG | StatusManager.SHOW);
		}
	}
}
