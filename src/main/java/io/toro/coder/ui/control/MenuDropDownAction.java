package io.toro.coder.ui.control;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * A drop-down action whose menu is filled through its {@link MenuManager}; the menu also shows below a
 * control of the parent composite, e.g. a button, through {@link #showMenu(Rectangle)}.
 */
public class MenuDropDownAction extends Action implements IMenuCreator
{
	private final Composite parent;
	private final MenuManager menuManager = new MenuManager();
	/**
	 * The menu that showMenu opens. It is created on first use and made again after it is
	 * disposed.
	 */
	private Menu parentMenu;

	/**
	 * @param parent the composite that holds the control the menu shows below
	 * @param text the text of the action, may be null
	 * @param toolTipText the tool tip of the action, may be null
	 * @param image the image of the action, may be null
	 */
	public MenuDropDownAction(Composite parent, String text, String toolTipText, ImageDescriptor image)
	{
		// As a drop-down action it gets its menu through getMenu(Control).
		super(text, AS_DROP_DOWN_MENU);
		this.parent = parent;
		setToolTipText(toolTipText);
		setImageDescriptor(image);
		setMenuCreator(this);
		// The menu manager is disposed together with the parent composite.
		parent.addDisposeListener(e -> dispose());
	}

	public MenuManager getMenuManager()
	{
		return menuManager;
	}

	/**
	 * Shows the menu below bounds
	 *
	 * @param bounds bounds in the coordinates of the parent composite, e.g. those of a button in it
	 */
	public void showMenu(Rectangle bounds)
	{
		if (parentMenu == null || parentMenu.isDisposed())
		{
			parentMenu = menuManager.createContextMenu(parent);
		}
		// The menu opens at the bottom-left corner of bounds. For example, bounds of (10, 5, 80,
		// 24) open it at (10, 29) in the parent.
		Point location = parent.toDisplay(bounds.x, bounds.y + bounds.height);
		parentMenu.setLocation(location);
		parentMenu.setVisible(true);
	}

	@Override
	public void run()
	{
		Point cursor = parent.getDisplay().getCursorLocation();
		Point location = parent.toControl(cursor);
		// An empty rectangle at the cursor opens the menu right at the pointer.
		showMenu(new Rectangle(location.x, location.y, 0, 0));
	}

	@Override
	public Menu getMenu(Control control)
	{
		return menuManager.createContextMenu(control);
	}

	@Override
	public Menu getMenu(Menu menu)
	{
		// No cascading menu is given when the action sits inside a menu.
		return null;
	}

	@Override
	public void dispose()
	{
		menuManager.dispose();
		// Clearing this makes the next showMenu create a new menu.
		parentMenu = null;
	}
}
