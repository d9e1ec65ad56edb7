package io.toro.coder.ui.markdown;

import io.toro.coder.ui.theme.CoderStyleUtil;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Buttons that switch a {@link MarkdownViewer} between its layouts. The layout last chosen is the preferred one
 * of the next viewers.
 */
public class MarkdownViewerToolBar extends Composite
{
	/**
	 * Shared by every tool bar in the workspace session. Only select() changes it, so the layout a
	 * user last picks on any viewer is the one new tool bars start with.
	 */
	private static MarkdownViewer.Layout preferredLayout = MarkdownViewer.Layout.SOURCE_ONLY;

	private final Map<MarkdownViewer.Layout, ToolItem> items = new EnumMap<>(MarkdownViewer.Layout.class);
	private MarkdownViewer markdownViewer;

	/**
	 * @param style the SWT style of the tool bar
	 */
	public MarkdownViewerToolBar(Composite parent, int style)
	{
		super(parent, style);
		GridLayoutFactory.fillDefaults().applyTo(this);
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		CoderStyleUtil.styleFlatButton(toolBar);
		for (MarkdownViewer.Layout layout : MarkdownViewer.Layout.values())
		{
			ToolItem item = new ToolItem(toolBar, SWT.RADIO);
			item.setText(layout.getLabel());
			item.setToolTipText("Show " + layout.getLabel());
			item.setSelection(layout == preferredLayout);
			item.addListener(SWT.Selection, e -> {
				// A RADIO item fires Selection both when it is turned off and when it is turned
				// on. Only the item being turned on switches the layout.
				if (item.getSelection())
				{
					select(layout);
				}
			});
			items.put(layout, item);
		}
	}

	/**
	 * @return the layout the user chose last, to make viewers with
	 */
	public MarkdownViewer.Layout getPreferredLayout()
	{
		return preferredLayout;
	}

	/**
	 * @param markdownViewer the viewer whose layout the buttons switch
	 */
	public void setMarkdownViewer(MarkdownViewer markdownViewer)
	{
		this.markdownViewer = markdownViewer;
		MarkdownViewer.Layout layout = markdownViewer.getViewerLayout();
		// The buttons show the viewer's own layout, which may differ from the preferred one.
		// Attaching a viewer never changes the preferred layout.
		items.forEach((itemLayout, item) -> item.setSelection(itemLayout == layout));
	}

	private void select(MarkdownViewer.Layout layout)
	{
		preferredLayout = layout;
		// The choice is still remembered when no viewer is attached, or when it has been disposed.
		if (markdownViewer != null && !markdownViewer.isDisposed())
		{
			markdownViewer.setViewerLayout(layout);
		}
	}
}
