package io.toro.coder.ui.control;

import java.util.Set;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

/**
 * Hides the items of given ids that others contribute to a menu, such as object contributions to a context menu.
 */
public final class MenuFilter
{
	private MenuFilter()
	{
	}

	/**
	 * Hides the items of menuManager and of its sub-menus whose id is one of ids, each time the menu is shown.
	 * Call it after the menu is registered, so that the contributions are made before they are filtered.
	 */
	public static void filter(MenuManager menuManager, String... ids)
	{
		// Set.of throws on null or duplicate ids.
		Set<String> hidden = Set.of(ids);
		// The items are hidden before every showing, so items added since the last showing are
		// hidden as well.
		menuManager.addMenuListener(manager -> hide(manager, hidden));
	}

	private static void hide(IMenuManager manager, Set<String> ids)
	{
		for (IContributionItem item : manager.getItems())
		{
			// A sub-menu whose own id is listed is hidden whole. Any other sub-menu is searched
			// for listed ids.
			if (item.getId() != null && ids.contains(item.getId()))
			{
				item.setVisible(false);
			}
			else if (item instanceof IMenuManager)
			{
				hide((IMenuManager)item, ids);
			}
		}
	}
}
