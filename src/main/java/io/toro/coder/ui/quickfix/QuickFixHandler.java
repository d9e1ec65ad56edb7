package io.toro.coder.ui.quickfix;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolution2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;

/**
 * Quick Fix (Ctrl+1) in a part that offers a {@link QuickFixAdapter}: shows the resolutions of the problem markers of
 * the selected element, those of the marker help registry, at the adapter's insertion point and runs the one chosen.
 */
public class QuickFixHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		QuickFixAdapter adapter = part == null ? null : part.getAdapter(QuickFixAdapter.class);
		// Only the first selected element is fixed. An empty selection yields null and nothing is
		// shown.
		Object target = HandlerUtil.getCurrentStructuredSelection(event).getFirstElement();
		if (adapter == null || target == null)
		{
			return null;
		}
		// Throws ExecutionException when there is no active shell.
		Menu menu = new Menu(HandlerUtil.getActiveShellChecked(event), SWT.POP_UP);
		for (IMarker marker : adapter.getMarkers(target))
		{
			for (IMarkerResolution resolution : IDE.getMarkerHelpRegistry().getResolutions(marker))
			{
				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(resolution.getLabel());
				if (resolution instanceof IMarkerResolution2 resolution2)
				{
					item.setImage(resolution2.getImage());
				}
				// Each item runs its own resolution on its own marker.
				item.addListener(SWT.Selection, e -> resolution.run(marker));
			}
		}
		// With no resolutions, no menu appears and the empty one is released.
		if (menu.getItemCount() == 0)
		{
			menu.dispose();
			return null;
		}
		Point location = adapter.getInsertionPoint(target);
		if (location != null)
		{
			menu.setLocation(location);
		}
		// An item's Selection can arrive after the menu's Hide. Disposing later lets the chosen
		// resolution run before its item is gone.
		menu.addListener(SWT.Hide, e -> menu.getDisplay().asyncExec(menu::dispose));
		menu.setVisible(true);
		return null;
	}
}
