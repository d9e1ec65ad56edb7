/*
 * Builds a composite holding an optional flat toolbar and an optional search field, chosen by bit
 * flags in styles. The actions forward to the GloopModelViewer given to setGloopModelViewer; the
 * toolbar is built in the constructor before any viewer exists, so the actions and updateToolBar
 * depend on a viewer being set first. The menu service contributes extra items at the location
 * "toolbar:" plus ID, and dispose releases those contributions. setGloopModelViewer wires the
 * viewer's tree and the search field together through key listeners, then syncs the checked states
 * of the actions with the viewer.
 */
package io.toro.coder.gloop.ui.modelviewer;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.UpDownFocusKeyListener;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.listener.KeyReleasedListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.IMenuService;

public class GloopModelViewerToolBar extends Composite {

	/**
	 * Base identifier: it prefixes the action ids and names the menu contribution location.
	 */
	private static String ID = GloopModelViewer.class.getSimpleName() + ".toolbar";
	private static String ID_GRP_EDIT = "edit";
	private static String ID_GRP_EXPAND_COLLAPSE = "expand_collapse";
	private static String ID_COLLAPSE_ALL = ID + ".collapseAll";
	private static String ID_EXPAND_ALL = ID + ".expandAll";
	private static String ID_GRP_SHOW = "show";
	private static String ID_GRP_MOVE = "move";
	private static String ID_SHOW_MODEL_TREE = ID + ".showModelTree";
	private static String ID_SHOW_JSON = ID + ".showJson";
	private static String ID_SHOW_XML = ID + ".showXml";

	/**
	 * A constant indicating edit tools
	 */
	public static final int EDIT = 2;
	/**
	 * A constant indicating multi view tools
	 */
	public static final int MULTI_VIEW = 4;
	/**
	 * A constant indicating expand and collapse tools
	 */
	public static final int EXPAND_COLLAPSE = 8;
	/**
	 * A constant indicating comments toggle tool
	 */
	public static final int COMMENTS = 16;
	/**
	 * A constant indicating search tool
	 */
	public static final int SEARCH = 32;
	/**
	 * A constant indicating move tools
	 */
	public static final int MOVE = 64;
	private GloopModelViewer modelViewer;
	private ToolBarManager toolBarMngr;
	private IMenuService menuService;
	private Action showModelTreeAction;
	private Action showJsonAction;
	private Action showXmlAction;
	private Action toggleCommentsAction;
	private Text searchText;
	/**
	 * Bitwise OR of the public flags; EDIT | SEARCH, which is 34, gives only the edit separator
	 * group and the search field.
	 */
	private int styles;
	/**
	 * Attached to the current viewer's tree and moved whenever the viewer changes.
	 */
	private KeyReleasedListener keyListener;
	/**
	 * Recreated for each new viewer so up and down keys in the search field move focus to that
	 * viewer's tree.
	 */
	private UpDownFocusKeyListener upDownKeyListener;

	public GloopModelViewerToolBar(Composite parent, int styles) {
		// Uses the workbench menu service, so this constructor needs a running workbench.
		this(parent, styles,
			PlatformUI.getWorkbench().getService(IMenuService.class));
	}

	public GloopModelViewerToolBar(Composite parent, int styles, IMenuService menuService) {
		super(parent, SWT.NONE);
		this.styles = styles;
		this.menuService = menuService;
		createToolBar();

		this.keyListener = e -> {
            // SWT.MOD1 is Ctrl on most platforms and Command on macOS.
            if ((e.keyCode == 'f') && ((e.stateMask & SWT.MOD1) != 0)) {
                focusSearchText();
			}
		};
	}

	public ToolBar getControl() {
		return toolBarMngr.getControl();
	}

	public GloopModelViewer getGloopModelViewer() {
		return modelViewer;
	}

	public void setGloopModelViewer(GloopModelViewer modelViewer) {
		// Listeners are removed from the old tree and search field before new ones are added, so
		// repeated calls do not stack listeners; the new viewer must not be null.
		if (this.modelViewer != null) {
			this.modelViewer.getTree().removeKeyListener(keyListener);
		}
		if (upDownKeyListener != null && searchText != null) {
			searchText.removeKeyListener(upDownKeyListener);
		}
		this.modelViewer = modelViewer;
		this.modelViewer.getTree().addKeyListener(keyListener);
		if (searchText != null) {
			upDownKeyListener = new UpDownFocusKeyListener(modelViewer.getTree());
			searchText.addKeyListener(upDownKeyListener);
		}
		updateToolBar();
	}

	public void updateToolBar() {
		// Guarded by the same flags that created the actions, because the action fields stay null
		// otherwise.
		if (hasStyle(MULTI_VIEW)) {
			showModelTreeAction.setChecked(modelViewer.isShowModelTree());
			showJsonAction.setChecked(modelViewer.isShowJson());
			showXmlAction.setChecked(modelViewer.isShowXml());
		}
		if (hasStyle(COMMENTS)) {
			toggleCommentsAction.setChecked(modelViewer.isShowComments());
		}
	}

	@Override
	public void dispose() {
		// Contributions are released before the manager they were added to is disposed.
		menuService.releaseContributions(toolBarMngr);
		toolBarMngr.dispose();
		super.dispose();
	}

	private void createToolBar() {
		// Two columns: the toolbar on the left, with the search field taking the remaining width.
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(this);

		toolBarMngr = new ToolBarManager();
		// EDIT only reserves an empty group separator where contributed items can go.
		if (hasStyle(EDIT)) {
			toolBarMngr.add(new Separator(ID_GRP_EDIT));
		}
		if (hasStyle(MULTI_VIEW)) {
			toolBarMngr.add(new Separator(ID_GRP_SHOW));
			toolBarMngr.appendToGroup(ID_GRP_SHOW,
				showModelTreeAction = ActionUtil.createAction(ID_SHOW_MODEL_TREE, "Show Model Tree",
					CoderUIPlugin.getImageDescriptor(Images.TREE), IAction.AS_RADIO_BUTTON,
					() -> modelViewer.showModelTree()));
			toolBarMngr.appendToGroup(ID_GRP_SHOW,
				showJsonAction = ActionUtil.createAction(ID_SHOW_JSON, "Show JSON",
					CoderUIPlugin.getImageDescriptor(Images.JSON), IAction.AS_RADIO_BUTTON,
					() -> modelViewer.showJson()));
			toolBarMngr.appendToGroup(ID_GRP_SHOW,
				showXmlAction = ActionUtil.createAction(ID_SHOW_XML, "Show XML",
					CoderUIPlugin.getImageDescriptor(Images.XML), IAction.AS_RADIO_BUTTON,
					() -> modelViewer.showXml()));
		}
		if (hasStyle(EXPAND_COLLAPSE)) {
			toolBarMngr.add(new Separator(ID_GRP_EXPAND_COLLAPSE));
			toolBarMngr.appendToGroup(ID_GRP_EXPAND_COLLAPSE,
				ActionUtil.createAction(ID_COLLAPSE_ALL, "Collapse All",
					CoderUIPlugin.getImageDescriptor(Images.COLLAPSE), SWT.NONE,
					() -> modelViewer.collapseAll()));
			toolBarMngr.appendToGroup(ID_GRP_EXPAND_COLLAPSE,
				ActionUtil.createAction(ID_EXPAND_ALL, "Expand All",
					CoderUIPlugin.getImageDescriptor(Images.EXPAND), SWT.NONE,
					() -> modelViewer.safeExpandAll()));
		}
		// The move group is reserved when either EDIT or MOVE is set.
		if (hasStyle(EDIT) || hasStyle(MOVE)) {
			toolBarMngr.add(new Separator(ID_GRP_MOVE));
		}
		// The "additions" group has to exist before the menu service populates the manager and
		// before the comments toggle is appended to it.
		toolBarMngr.add(new Separator("additions"));
		menuService.populateContributionManager(toolBarMngr, "toolbar:" + ID);
		if (hasStyle(COMMENTS)) {
			toolBarMngr.appendToGroup("additions",
				toggleCommentsAction = ActionUtil.createAction("additions", "Toggle Comments",
					CoderUIPlugin.getImageDescriptor(Images.COMMENTS), IAction.AS_CHECK_BOX,
					() -> modelViewer.toggleComments()));
		}
		if (toolBarMngr.getSize() > 0) {
			// createControl builds the SWT toolbar inside this composite; getControl returns
			// nothing useful until this has run.
			GridDataFactory.swtDefaults().applyTo(toolBarMngr.createControl(this));
			CoderStyleUtil.styleFlatButton(toolBarMngr.getControl());
		}
		if ((styles & SEARCH) != 0) {
			searchText = new Text(this, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
			searchText.setMessage(KeyStroke.getInstance(SWT.MOD1, 'F').format() + " to search a property...");
			// observeDelayed waits until typing pauses for 300 ms before searching, so a quick
			// word triggers one search rather than one per key.
			WidgetProperties.text(SWT.Modify)
				.observeDelayed(300, searchText)
				.addValueChangeListener(
						e -> modelViewer.searchProperty(searchText.getText()));
			GridDataFactory.fillDefaults().grab(true, false).applyTo(searchText);
		}
	}

	private void focusSearchText() {
		if (hasStyle(SEARCH)) {
			// The style check keeps this away from a search field that was never created.
			searchText.setFocus();
		}
	}

	/**
	 * True if any bit of the given flag is set in styles.
	 */
	private boolean hasStyle(int style) {
		if ((styles & style) != 0) {
			return true;
		}
		return false;
	}
}
