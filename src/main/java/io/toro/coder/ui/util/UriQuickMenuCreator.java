package io.toro.coder.ui.util;

import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.QuickMenuCreator;
import org.eclipse.ui.menus.IMenuService;

/**
 * Shows as a quick menu the contributions made to a menu location URI (e.g. {@code menu:some.id}): under the tool
 * item that triggered it, or else at the focus control.
 */
public class UriQuickMenuCreator extends QuickMenuCreator
{
	private final Widget trigger;
	private final String locationUri;

	/**
	 * @param trigger the widget whose event shows the menu, may be null
	 */
	public UriQuickMenuCreator(Widget trigger, String locationUri)
	{
		this.trigger = trigger;
		this.locationUri = locationUri;
	}

	@Override
	protected void fillMenu(IMenuManager menu)
	{
		// populateContributionManager needs a ContributionManager, so any other menu manager stays
		// empty.
		if (menu instanceof ContributionManager manager)
		{
			PlatformUI.getWorkbench().getService(IMenuService.class).populateContributionManager(manager, locationUri);
		}
	}

	@Override
	public void createMenu()
	{
		// Without a live tool item to anchor to, QuickMenuCreator places the menu at the focus
		// control.
		if (!(trigger instanceof ToolItem item) || item.isDisposed())
		{
			super.createMenu();
			return;
		}
		ToolBar toolBar = item.getParent();
		MenuManager menuManager = new MenuManager();
		fillMenu(menuManager);
		// The menu is parented to the tool bar.
		Menu menu = menuManager.createContextMenu(toolBar);
		Rectangle bounds = item.getBounds();
		// Places the menu just below the item, converting from tool bar to display coordinates.
		// For example, an item at (40, 0) that is 22 high anchors at tool bar point (40, 22).
		menu.setLocation(toolBar.toDisplay(bounds.x, bounds.y + bounds.height));
		// Hide can come before the chosen item's selection is handled, so the release is deferred
		// until the contributed actions have run.
		menu.addListener(SWT.Hide, e -> menu.getDisplay().asyncExec(() -> {
			PlatformUI.getWorkbench().getService(IMenuService.class).releaseContributions(menuManager);
			menuManager.dispose();
		}));
		menu.setVisible(true);
	}
}
