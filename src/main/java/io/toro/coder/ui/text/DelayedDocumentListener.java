package io.toro.coder.ui.text;

import java.util.Objects;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;

/**
 * Tells a listener of document changes once the document stopped changing for a delay: a burst of changes (typing)
 * makes one call, with the last change, in the UI thread.
 */
public class DelayedDocumentListener implements IDocumentListener
{
	private final int delay;
	private final IDocumentListener listener;
	private final Runnable notifier = this::notifyListener;
	/**
	 * Guarded by this. It may be written outside the UI thread and is read in the UI thread.
	 */
	private DocumentEvent lastEvent;

	/**
	 * @param delay in milliseconds
	 */
	public DelayedDocumentListener(int delay, IDocumentListener listener)
	{
		this.delay = delay;
		this.listener = Objects.requireNonNull(listener, "null listener"); //$NON-NLS-1$
	}

	@Override
	public void documentAboutToBeChanged(DocumentEvent event)
	{
	}

	@Override
	public void documentChanged(DocumentEvent event)
	{
		synchronized (this)
		{
			lastEvent = event;
		}
		Display display = Display.getCurrent();
		if (display != null)
		{
			// Rescheduling the same runnable restarts its timer
			display.timerExec(delay, notifier);
		}
		else
		{
			Display defaultDisplay = Display.getDefault();
			// timerExec must be called in the UI thread, so the scheduling itself is posted there.
			defaultDisplay.asyncExec(() -> defaultDisplay.timerExec(delay, notifier));
		}
	}

	private void notifyListener()
	{
		DocumentEvent event;
		synchronized (this)
		{
			event = lastEvent;
			// Cleared so that a timer firing with no new change makes no call.
			lastEvent = null;
		}
		if (event != null)
		{
			listener.documentChanged(event);
		}
	}
}
