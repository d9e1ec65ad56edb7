/*
 * Shows a table tooltip only when hasModifier accepts the hover event. On each check it records
 * the data of the row under the pointer, asks the viewer whether that object has a tooltip, and
 * later has the viewer build the content for that same stored object.
 */
package io.toro.coder.gloop.ui;

import io.toro.coder.ui.control.tooltip.CoderToolTip;
import io.toro.coder.ui.control.tooltip.ToolTipViewer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class TableToolTip extends CoderToolTip
{
	private Table table;
	private ToolTipViewer toolTipViewer;
	private Object target;

	public TableToolTip(Table table, ToolTipViewer toolTipViewer)
	{
		super(table);
		this.table = table;
		this.toolTipViewer = toolTipViewer;
	}

	@Override
	protected Composite createToolTipContentArea(Event event,
		Composite parent)
	{
		Composite content = toolTipViewer.createToolTipContentArea(target, parent);

		return content;
	}

	@Override
	protected boolean shouldCreateToolTip(Event event)
	{
		if (!hasModifier(event))
		{
			return false;
		}
		
		updateTarget(event);
		
		return toolTipViewer.hasToolTip(target);
	}

	private void updateTarget(Event e)
	{
		// Cleared first so a hover over empty space, where getItem finds no row, leaves a null
		// target instead of the previous row's data.
		target = null;

		TableItem hoverItem = table.getItem(new Point(e.x, e.y));

		if (hoverItem != null)
		{
			target = hoverItem.getData();
		}
	}
}
