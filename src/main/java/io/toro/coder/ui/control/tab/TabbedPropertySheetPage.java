package io.toro.coder.ui.control.tab;

import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.tabbed.ISection;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabContents;

/**
 * The tabbed properties page of a TORO Coder part. When the Properties view gets the focus, the page gives it to
 * the first focusable control of the sections of the selected tab that are {@link TabbedPropertySection}s, so
 * that the user can type at once. Like its base, it takes the undo and redo of the contributor.
 */
public class TabbedPropertySheetPage extends org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage
{
	/**
	 * @param contributor the part whose selection the page shows
	 */
	public TabbedPropertySheetPage(ITabbedPropertySheetPageContributor contributor)
	{
		super(contributor);
	}

	@Override
	public void setFocus()
	{
		TabContents tab = getCurrentTab();
		if (tab != null)
		{
			for (ISection section : tab.getSections())
			{
				// The first section that gives the focus to one of its controls wins; other kinds
				// of section are passed over.
				if (section instanceof TabbedPropertySection && focus((TabbedPropertySection)section))
				{
					return;
				}
			}
		}
		// When no section takes the focus, the base page gets it.
		super.setFocus();
	}

	private static boolean focus(TabbedPropertySection section)
	{
		List<Control> controls = section.getFocusableControls();
		if (controls == null)
		{
			return false;
		}
		for (Control control : controls)
		{
			// Hidden or disposed controls are skipped; setFocus can still refuse, e.g. for a
			// disabled control, and the next one is tried.
			if (control != null && !control.isDisposed() && control.isVisible() && control.setFocus())
			{
				return true;
			}
		}
		return false;
	}
}
