package io.toro.coder.ui.util;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows and hides controls in a {@link org.eclipse.swt.layout.GridLayout}, giving their space to the others.
 */
public final class GridUtil
{
	private GridUtil()
	{
	}

	/**
	 * Hides control and takes it out of the layout of its parent
	 */
	public static void exclude(Control control)
	{
		setExcluded(control, true);
	}

	/**
	 * Shows control and puts it back in the layout of its parent
	 */
	public static void include(Control control)
	{
		setExcluded(control, false);
	}

	/**
	 * Hides and excludes control, or shows and includes it, and lays its parent out again
	 */
	public static void setExcluded(Control control, boolean excluded)
	{
		// A disposed control would throw on getLayoutData, so null and disposed controls are
		// ignored.
		if (control == null || control.isDisposed())
		{
			return;
		}
		Object layoutData = control.getLayoutData();
		GridData gridData;
		if (layoutData instanceof GridData)
		{
			gridData = (GridData) layoutData;
		}
		else
		{
			// Any layout data that is not a GridData is replaced by a default GridData.
			gridData = new GridData();
			control.setLayoutData(gridData);
		}
		// Already in the wanted state (excluded and hidden, or included and visible), so no
		// relayout is needed.
		if (gridData.exclude == excluded && control.getVisible() != excluded)
		{
			return;
		}
		gridData.exclude = excluded;
		control.setVisible(!excluded);
		Composite parent = control.getParent();
		if (parent != null)
		{
			// The parent is laid out again so the siblings take or give back the space.
			parent.requestLayout();
		}
	}
}
