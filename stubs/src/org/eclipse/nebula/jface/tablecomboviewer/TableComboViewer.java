// Stand-in for Nebula TableCombo (org.eclipse.nebula.jface.tablecomboviewer), written from the plug-in's calls.
package org.eclipse.nebula.jface.tablecomboviewer;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A viewer over a read-only combo: Nebula's is over a table in a drop-down, whose rows show the label provider's
 * images and styled texts; this one shows the texts alone.
 */
public class TableComboViewer extends ComboViewer
{
	public TableComboViewer(Composite parent, int style)
	{
		super(parent, style | SWT.READ_ONLY);
	}

	/** The control of the viewer (Nebula's TableCombo). */
	public Combo getTableCombo()
	{
		return getCombo();
	}

	/** Takes a styled cell label provider too, as Nebula's does, showing its plain texts. */
	@Override
	public void setLabelProvider(IBaseLabelProvider labelProvider)
	{
		if(labelProvider instanceof DelegatingStyledCellLabelProvider styled)
			labelProvider = new StyledTextLabelProvider(styled);

		super.setLabelProvider(labelProvider);
	}

	private static class StyledTextLabelProvider
		extends LabelProvider
	{
		private final DelegatingStyledCellLabelProvider styled;

		StyledTextLabelProvider(DelegatingStyledCellLabelProvider styled)
		{
			this.styled = styled;
		}

		@Override
		public String getText(Object element)
		{
			return styled.getStyledStringProvider().getStyledText(element).getString();
		}

		@Override
		public Image getImage(Object element)
		{
			return styled.getImage(element);
		}

		@Override
		public void dispose()
		{
			styled.dispose();
			super.dispose();
		}
	}
}
