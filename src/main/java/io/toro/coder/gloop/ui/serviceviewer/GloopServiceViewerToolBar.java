/*
 * Builds an SWT composite holding a JFace toolbar for a GloopServiceViewer. The constructor stores
 * a bit-mask style and fills the toolbar with groups: an edit group with a check-box step toggle,
 * collapse/expand actions, a move group, and an additions slot for menu-service contributions at
 * "toolbar:" plus the ID. setGloopServiceViewer moves one shared selection listener onto the new
 * viewer, and each selection change calls updateToolBar. A viewer must be set before any action or
 * update runs, because they all read gloopViewer.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.ActionUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.IMenuService;

public class GloopServiceViewerToolBar extends Composite {
	
	/**
	 * Resolves to "GloopServiceViewer.toolbar"; it prefixes the action IDs and names the
	 * menu-service contribution location.
	 */
	private static String ID = GloopServiceViewer.class.getSimpleName()
			+ ".toolbar";

	private static String ID_GRP_EDIT = "edit";
	private static String ID_GRP_EXPAND_COLLAPSE = "expand_collapse";

	private static String ID_COLLAPSE_ALL = ID + ".collapseAll";
	private static String ID_EXPAND_ALL = ID + ".expandAll";

	private static String ID_GRP_MOVE = "move";
	
	/**
	 * Flags are combined with bitwise OR, e.g. EDIT | EXPAND_COLLAPSE gives 6 and turns on both
	 * groups.
	 */
	public static final int EDIT             = 1<<1;
	public static final int EXPAND_COLLAPSE  = 1<<2;
	
	// fields ==================================================================

	private GloopServiceViewer gloopViewer;
	private ToolBarManager toolBarMngr;
	private IMenuService menuService;
	
	private EnableStepAction enableStepAction;

	private ISelectionChangedListener selectionListener;
	
	private int style;
	
	// constructors ============================================================
	
	public GloopServiceViewerToolBar(Composite parent, int style, IMenuService menuService) {
		super(parent, SWT.NONE);
		
		this.style = style;
		this.menuService = menuService;
		
		// One listener instance is kept so that the exact same object can later be removed from a
		// replaced viewer.
		selectionListener = e -> {
			updateToolBar();
		};
		
		createToolBar();
	}
	
	public GloopServiceViewerToolBar(Composite parent, int style) {
		this(parent, style, 
				PlatformUI.getWorkbench().getService(IMenuService.class));
	}

	// operations ==============================================================

	public GloopServiceViewer getGloopServiceViewer() {
		return gloopViewer;
	}
	
	public void setGloopServiceViewer(GloopServiceViewer gloopViewer) {
		// Detaching first stops the old viewer's selection changes from still driving this
		// toolbar.
		if (this.gloopViewer != null) {
			this.gloopViewer
					.getViewer()
					.removeSelectionChangedListener(selectionListener);
		}
		
		this.gloopViewer = gloopViewer;
		
		// The argument must be non-null, since its viewer is dereferenced right away.
		gloopViewer
				.getViewer()
				.addSelectionChangedListener(selectionListener);
		
		// Syncs the toggle with whatever the new viewer already has selected.
		updateToolBar();
	}

	// helpers =================================================================
	
	private void createToolBar() {
		GridDataFactory
				.fillDefaults()
				.grab(true, false)
				.applyTo(this);
		GridLayoutFactory
				.fillDefaults()
				.numColumns(2)
				.applyTo(this);
		
		toolBarMngr = new ToolBarManager();
		
		if (hasStyle(EDIT)) {
			toolBarMngr.add(new Separator(ID_GRP_EDIT));
			toolBarMngr.appendToGroup(
					ID_GRP_EDIT, 
					enableStepAction = new EnableStepAction());
		}
		
		if (hasStyle(EXPAND_COLLAPSE)) {
			toolBarMngr.add(new Separator(ID_GRP_EXPAND_COLLAPSE));
			toolBarMngr.appendToGroup(
					ID_GRP_EXPAND_COLLAPSE, 
					ActionUtil.createAction(
							ID_COLLAPSE_ALL, 
							"Collapse All",
							CoderUIPlugin.
									getImageDescriptor(Images.COLLAPSE), 
							SWT.NONE, 
							() -> this.gloopViewer.collapseAll()));
			toolBarMngr.appendToGroup(
					ID_GRP_EXPAND_COLLAPSE, 
					ActionUtil.createAction(
							ID_EXPAND_ALL, 
							"Expand All",
							CoderUIPlugin.
									getImageDescriptor(Images.EXPAND), 
							SWT.NONE, 
							() -> this.gloopViewer.expandAll()));
		}

		// The move group comes after expand/collapse and holds nothing of its own; only menu
		// contributions that target "move" fill it.
		if (hasStyle(EDIT)) {
			toolBarMngr.add(new Separator(ID_GRP_MOVE));
		}
		
		toolBarMngr.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		
		// Contributions are added before createControl so the toolbar widget is built with them in
		// place.
		menuService.populateContributionManager(
				toolBarMngr, "toolbar:" + ID);
		
		GridDataFactory
				.swtDefaults()
				.applyTo(toolBarMngr.createControl(this));
	}
	
	public void updateToolBar() {
		// enableStepAction exists only under the EDIT style, so this check keeps it from being
		// used while null.
		if (hasStyle(EDIT)) {
			Object selection = 
					gloopViewer
							.getStructuredSelection()
							.getFirstElement();
			
			if (selection instanceof StepObservable) {
				enableStepAction.setEnabled(true);
				// The check mark mirrors the selected step's current enabled flag.
				enableStepAction.setChecked(((StepObservable) selection).isEnabled());
			} else {
				enableStepAction.setEnabled(false);
			}
		}
	}
	
	@Override
	public void dispose() {
		// Contributions are released before the manager is disposed.
		menuService.releaseContributions(toolBarMngr);
		
		toolBarMngr.dispose();
		
		super.dispose();
	}
	
	private boolean hasStyle(int style) {
		// With style 6, EDIT (2) gives 6 & 2 = 2, so true; with style 4, 4 & 2 = 0, so false.
		if ((this.style & style) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	private class EnableStepAction extends Action {
		
		public EnableStepAction() {
			super("Enable/Disable Step", IAction.AS_CHECK_BOX);
			
			setImageDescriptor(CoderUIPlugin
					.getImageDescriptor(Images.DISABLE_STEP));
		}

		@Override
		public void run() {
			// Toggling is delegated to the EnableStep command through the handler service.
			try {
				
				((IHandlerService)PlatformUI
						.getWorkbench()
						.getService(IHandlerService.class)).executeCommand(
								"io.toro.coder.gloop.ui.commands.EnableStep", 
								null);
				
			} catch (ExecutionException 
					| NotDefinedException 
					| NotEnabledException 
					| NotHandledException e) {
				// throw eclipse exceptions away.
			}
			// Re-reading the selection afterwards keeps the check mark matching the step's actual
			// state, even when the command failed.
			GloopServiceViewerToolBar.this.updateToolBar();
		}
	}
}
