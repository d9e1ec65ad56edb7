package io.toro.coder.ui.validation;

import io.toro.coder.core.databind.model.validation.ValidationCycleListener;
import io.toro.coder.ui.control.ruler.TreeRuler;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;

/**
 * Updates a tree ruler, in the UI thread, at the end of each validation cycle, so that its validation columns show the
 * new statuses.
 */
public class TreeRulerRefreshValidationAdapter implements ValidationCycleListener
{
	private final TreeRuler treeRuler;
	private final Display display;

	public TreeRulerRefreshValidationAdapter(TreeRuler treeRuler)
	{
		this.treeRuler = treeRuler;
		// The display is kept here because validationDone can still arrive after the ruler is
		// disposed, when it may no longer give its display.
		this.display = treeRuler.getDisplay();
	}

	/**
	 * These three do nothing: the rulers are redrawn only once per cycle, in validationDone.
	 */
	@Override
	public void clear()
	{
	}

	@Override
	public void clearStatus(Object element)
	{
	}

	@Override
	public void putStatus(Object element, IStatus status)
	{
	}

	@Override
	public void validationDone()
	{
		if (!display.isDisposed())
		{
			// The runnable is queued for the UI thread, and the ruler can be disposed before it
			// runs, hence the second check.
			display.asyncExec(() -> {
				if (!treeRuler.isDisposed())
				{
					treeRuler.updateRulers();
				}
			});
		}
	}
}
