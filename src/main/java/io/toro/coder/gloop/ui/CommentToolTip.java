/*
 * Shows a tooltip over tree items only while hasModifier accepts the hover event, and hands both
 * the yes-or-no decision and the content to a ToolTipViewer. shouldCreateToolTip stores the
 * hovered item's data in the target field, and createToolTipContentArea later passes that field to
 * the viewer, so the check must run before content is built.
 */
package io.toro.coder.gloop.ui;

import io.toro.coder.ui.control.tooltip.CoderToolTip;
import io.toro.coder.ui.control.tooltip.ToolTipViewer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class CommentToolTip extends CoderToolTip {
	private ToolTipViewer toolTipViewer;
	private Object target;
	private Tree tree;
	
	public CommentToolTip(Tree tree, ToolTipViewer toolTipViewer) {
		super(tree);
		this.tree = tree;
		this.toolTipViewer = toolTipViewer;
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		Composite content = toolTipViewer.createToolTipContentArea(target, parent);
		return content;
	}

	@Override
	protected boolean shouldCreateToolTip(Event event) {
		if (! hasModifier(event)) return false;
		updateTarget(event);
		return toolTipViewer.hasToolTip(target);
	}

	private void updateTarget(Event e) {
		// Reset first so hovering over empty tree space leaves target null instead of the previous
		// item.
		target = null;
		TreeItem hoverItem = tree.getItem(new Point(e.x, e.y));
		if (hoverItem != null) target = hoverItem.getData();
	}
}
