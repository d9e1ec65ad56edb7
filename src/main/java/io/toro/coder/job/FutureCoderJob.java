package io.toro.coder.job;

import java.util.concurrent.Future;

/**
 * Job whose work waits for a {@link Future}: canceling the job cancels the future, so the wait ends
 *
 * @param <T> the type of the result
 */
public abstract class FutureCoderJob<T> extends AbstractCoderJob<T>
{
	private volatile Future<?> future;

	/**
	 * Sets the future the work waits for, canceled at once if the job is
	 */
	protected void setFuture(Future<?> future)
	{
		this.future = future;
		// Covers a cancel that came before the future was set, which the override below could not
		// reach.
		if (isCanceled() && future != null)
		{
			// true also interrupts the thread running the future.
			future.cancel(true);
		}
	}

	@Override
	public void setCanceled(boolean canceled)
	{
		super.setCanceled(canceled);
		Future<?> current = future;
		if (canceled && current != null)
		{
			current.cancel(true);
		}
	}
}
