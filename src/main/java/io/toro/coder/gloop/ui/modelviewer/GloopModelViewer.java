/*
 * Shows a Gloop model as an editable tree, with read-only JSON and XML views of the same model
 * stacked behind it in one StackLayout. The constructor reads the style flags, creates the tree
 * columns and both source viewers, then binds keys. setGloopModel connects a model, and its change
 * events mark the source text dirty so the text is rebuilt only while a source view is visible or
 * when one is shown. Edits made through the columns, the array actions and cut all run through the
 * current UndoManager. Name search and registered matchers share one match list, which
 * ListBasedViewerFilter applies when the tree refreshes.
 */
package io.toro.coder.gloop.ui.modelviewer;

import com.google.common.base.Objects;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.operation.AddArrayItemOperation;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.CommentToolTip;
import io.toro.coder.gloop.ui.GloopToolTipViewer;
import io.toro.coder.gloop.ui.PaintLabelDecorator;
import io.toro.coder.gloop.ui.dnd.PasteAdapter;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.layout.SingleTreeColumnLayout;
import io.toro.coder.ui.control.tooltip.CoderToolTipUpdater;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.coder.ui.util.listener.KeyPressedListener;
import io.toro.coder.ui.util.listener.KeyReleasedListener;
import io.toro.gloop.Gloop;
import io.toro.gloop.resolver.GloopResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;

/**
 * Composite whose StackLayout switches between the tree's wrapping composite and the two source
 * viewers; the extra style flags below are read by the constructor and also pass through to the
 * TreeViewer style.
 */
public class GloopModelViewer extends Composite
{
    /**
     * Style flag that adds a second, editable "Value" column and switches the tree to a weighted
     * two-column layout.
     */
    public final static int SHOW_VALUES = 1 << 11;

    /**
     * Style flag that starts the property labels with comments shown; setShowComments can change
     * it later.
     */
    public final static int SHOW_COMMENTS = 1 << 12;

    /**
     * Style flag that disables value editing and skips installing the editing key bindings
     * entirely.
     */
    public final static int READ_ONLY = 1 << 13;

    private boolean showValues;

    private boolean showComments;

    private boolean readOnly;

    /**
     * Passed to both asJson and asXml when the source views are rebuilt, so null-valued properties
     * appear in the preview; defaults to true.
     */
    private boolean previewIncludeNulls;

    private StackLayout stackLayout;

    protected TreeViewer viewer;
    
    /**
     * Created with the resolver and kept so setGloopResolver can forward a new resolver to it.
     */
    protected GloopObjectContentProvider contentProvider;

    protected GloopObjectLabelProvider propertyLabelProvider;

    protected TreeViewerColumn propertyNameCol;

    protected TreeViewerColumn valueCol;
    
    protected PropertyEditingSupport propertyEditingSupport;

    /**
     * The tree's only filter; its match list is written by searchProperty, applyMatchers and
     * doFiltering.
     */
    protected ListBasedViewerFilter modelFilter;

    /**
     * Each function maps the current root model to the properties it accepts; doFiltering keeps
     * only properties accepted by every function.
     */
    protected Set<Function<GloopModelObservable, List<GloopPropertyObservable>>> matchers;

    private CoderToolTipUpdater toolTipUpdater;

    protected SourceViewer jsonViewer;

    protected SourceViewer xmlViewer;

    /**
     * Set whenever the model fires a change and cleared only by updateSourceViewers, so a hidden
     * source view is rebuilt once when it is next shown instead of on every edit.
     */
    protected boolean sourceDirty;
    
    /**
     * A single method reference, stored so the same instance can be passed to both the add and the
     * remove listener calls.
     */
    private ModelPropertyChangeListener changeListener;

    private GloopModelObservable modelObservable;

    private GloopResolver gloopResolver;

    /**
     * The manager edits are executed through; it falls back to defaultUndoManager when
     * setUndoManager is given null.
     */
    private UndoManager undoManager;

    /**
     * Owned by this viewer: its history is flushed when the model is replaced and on dispose,
     * which does not happen to an external manager.
     */
    private UndoManager defaultUndoManager;

    /**
     * Only created when values are shown, so it stays null otherwise; code that uses it checks
     * showValues or null first.
     */
    private PropertyValueEditingSupport propertyValueEditingSupport;
    
    private GloopModelViewerToolBar toolBar;

    /**
     * These three items stay null until createMenu is called with the edit group, and the key
     * bindings check for null before running them.
     */
    private ActionContributionItem addArrayItemAction;

    private ActionContributionItem deleteArrayItemAction;

    private ActionContributionItem resetItemAction;

    /**
     * Tried in turn by paste until one handles the clipboard; a HashSet gives no defined order
     * among adapters.
     */
    private Set<PasteAdapter> pasteAdapters;

    private GloopObjectValueLabelProvider valueLabelProvider;

    public GloopModelViewer(Composite parent, GloopResolver gloopResolver, int style)
    {
        // Only SWT.NONE reaches the Composite itself; the custom flags are decoded into the
        // booleans below.
        super(parent, SWT.NONE);

        this.gloopResolver = gloopResolver;
        this.showValues = (style & SHOW_VALUES) != 0;
        this.showComments = (style & SHOW_COMMENTS) != 0;
        this.readOnly = (style & READ_ONLY) != 0;

        previewIncludeNulls = true;
        // Everything up to createArea must be set first, because createColumns hands undoManager
        // and the flags to the editing supports.
        changeListener = this::handleModelChanged;
        pasteAdapters = new HashSet<>();
        matchers = new HashSet<Function<GloopModelObservable, List<GloopPropertyObservable>>>();

        defaultUndoManager = new DefaultUndoManager();
        undoManager = defaultUndoManager;

        createArea(parent, style);
        // Runs after the tree exists because the key listener is attached to it.
        setupKeyBindinds();
    }

    protected void createArea(Composite parent, int style)
    {
        // The tree composite and both source viewers are children of this composite; only the
        // StackLayout's top control is visible.
        setLayout(stackLayout = new StackLayout());
        createTreeViewer(style);
        createSourceViewers();

        // Starts on the tree; the source viewers are created but stay hidden until showJson or
        // showXml.
        showModelTree();
    }

    protected void createTreeViewer(int style)
    {
        Composite modelViewerComposite = new Composite(this, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(modelViewerComposite);

        // Multi-selection is the default; a caller gets single selection only by passing
        // SWT.SINGLE.
        if ((style & SWT.SINGLE) == 0)
            style |= SWT.MULTI;

        viewer = new TreeViewer(modelViewerComposite, style | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);

        viewer.setContentProvider(contentProvider = new GloopObjectContentProvider(gloopResolver));
        viewer.addFilter(modelFilter = new ListBasedViewerFilter());

        // A click gives the tree keyboard focus, so the key listeners attached to it receive the
        // keys that follow.
        viewer.getTree().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseUp(MouseEvent e)
            {
                viewer.getTree().setFocus();
            }
        });

        getTree().setHeaderVisible(true);
        getTree().setLinesVisible(false);

        // Comments for hovered items appear in a tooltip; the updater is kept so dispose can
        // release it.
        CommentToolTip toolTip = new CommentToolTip(getTree(), new GloopToolTipViewer());
        toolTipUpdater = new CoderToolTipUpdater(toolTip);

        createColumns();

        // With values, the two columns share the width by weight; without values, the single
        // property column is sized to fill the composite.
        if (showValues)
        {
            TreeColumnLayout treeLayout = new TreeColumnLayout();
            modelViewerComposite.setLayout(treeLayout);
            applyColumnLayout(treeLayout);
        }
        else
        {
            modelViewerComposite.setLayout(new FillLayout());
            SingleTreeColumnLayout.layout(propertyNameCol.getColumn(), modelViewerComposite);
        }
    }

    protected void createColumns()
    {
        propertyNameCol = new TreeViewerColumn(viewer, SWT.NONE);
        propertyNameCol.getColumn().setText("Property");
        // The name column can only be resized when a value column shares the width with it.
        propertyNameCol.getColumn().setResizable(showValues);
        // The name editor starts disabled; editPropertyName and editPropertyComment enable it only
        // for the length of one edit.
        propertyNameCol.setEditingSupport(propertyEditingSupport = new PropertyEditingSupport(propertyNameCol.getViewer(), getTree(), undoManager));

        propertyLabelProvider = new GloopObjectLabelProvider();
        propertyNameCol.setLabelProvider(new GloopObjectDecoratingLabelProvider(propertyLabelProvider));
        propertyLabelProvider.setShowComments(showComments);

        if (showValues)
        {
            valueCol = new TreeViewerColumn(viewer, SWT.NONE);
            valueCol.getColumn().setText("Value");
            valueCol.setLabelProvider(new DelegatingStyledCellLabelProvider(valueLabelProvider = new GloopObjectValueLabelProvider()));
            valueCol.setEditingSupport(propertyValueEditingSupport = new PropertyValueEditingSupport(valueCol.getViewer(), getTree(), undoManager));
            // In read-only mode the value column is still shown but edits are switched off.
            propertyValueEditingSupport.setEnabled(!readOnly);
        }
    }

    protected void createSourceViewers()
    {
        // Both viewers are read-only, since their text is always regenerated from the model and
        // never parsed back.
        jsonViewer = SourceViewerFactory.makeJSONSourceViewer(this, true, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        SourceViewerFactory.addBasicReadOnlySourceViewerActions(jsonViewer);

        xmlViewer = SourceViewerFactory.makeXMLSourceViewer(this, true, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        SourceViewerFactory.addBasicReadOnlySourceViewerActions(xmlViewer);
    }

    protected void setupKeyBindinds()
    {
        // A read-only viewer gets no rename, comment, add, delete or reset keys.
        if (readOnly)
            return;

        getTree().addKeyListener((KeyPressedListener) e ->
        {
            // F2 or Enter with no modifier edits the value (column 1) when values are shown, and
            // otherwise renames the first selected property inline.
            if (e.stateMask == SWT.NONE && (e.keyCode == SWT.F2 || e.keyCode == SWT.CR))
            {
                if (showValues)
                {
                    viewer.editElement(getStructuredSelection().getFirstElement(), 1);
                }
                else
                {
                    editPropertyName((GloopPropertyObservable) getStructuredSelection().getFirstElement());
                }
            }
            else if (!showValues && e.stateMask == SWT.NONE && e.keyCode == '/')
            {
                editPropertyComment((GloopPropertyObservable) getStructuredSelection().getFirstElement());
            }
            else if ((e.stateMask & SWT.MOD3) != 0 && e.keyCode == 'a' && addArrayItemAction != null)
            {
                addArrayItemAction.getAction().run();
                e.doit = false;
            }
            else if (e.keyCode == SWT.DEL && deleteArrayItemAction != null)
            {
                deleteArrayItemAction.getAction().run();
            }
            else if (e.keyCode == SWT.BS && resetItemAction != null)
            {
                resetItemAction.getAction().run();
            }
        });
    }

    public void addPasteAdapter(PasteAdapter pasteAdapter)
    {
        pasteAdapters.add(pasteAdapter);
    }

    /**
     * Adds the given groups in order; the array actions are added only when editArrayMenu is set
     * and one group has the id "gloopModelViewer.edit". The accelerators set here only label the
     * menu entries, since the keys themselves are handled by setupKeyBindinds. Returns the manager
     * so callers can add more items.
     */
    public MenuManager createMenu(boolean editArrayMenu, IContributionItem... groups)
    {
        MenuManager menuManager = new MenuManager();

        for (IContributionItem group : groups)
        {
            menuManager.add(group);
        }

        if (editArrayMenu && menuManager.find("gloopModelViewer.edit") != null)
        {
            menuManager.appendToGroup("gloopModelViewer.edit", addArrayItemAction = new ActionContributionItem(new AddGloopArrayItemAction()));
            addArrayItemAction.getAction().setAccelerator(SWT.MOD3 | 'a');

            menuManager.appendToGroup("gloopModelViewer.edit", deleteArrayItemAction = new ActionContributionItem(new DeleteGloopArrayItemAction()));
            deleteArrayItemAction.getAction().setAccelerator(SWT.DEL);

            menuManager.appendToGroup("gloopModelViewer.edit", resetItemAction = new ActionContributionItem(new ResetItemValueAction()));
            resetItemAction.getAction().setAccelerator(SWT.BS);

            // Visibility and enablement are recomputed from the current selection each time the
            // menu opens.
            menuManager.addMenuListener(this::updateMenu);
        }

        Menu menu = menuManager.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);

        return menuManager;
    }

    public GloopModelObservable getGloopModel()
    {
        return modelObservable;
    }

    /**
     * Does nothing if the tree is already disposed or the model is unchanged, so setting the same
     * model again does not reset the input, the expansion or the undo history.
     */
    public void setGloopModel(GloopModelObservable model)
    {
        if (viewer == null || viewer.getTree().isDisposed())
            return;
        
        if (model == modelObservable)
            return;

        if (gloopResolver != null)
        {
            // Installs this viewer's resolver globally before the new input's children are
            // resolved.
            Gloop.setResolver(gloopResolver);
        }

        if (modelObservable != null)
        {
            // Detaches from the old model so its later changes no longer mark this viewer's
            // sources dirty, and blanks both source documents.
            modelObservable.removePropertyChangeListener("changed", changeListener);

            if (jsonViewer != null && jsonViewer.getDocument() != null)
            {
                jsonViewer.getDocument().set("");
            }

            if (xmlViewer != null && xmlViewer.getDocument() != null)
            {
                xmlViewer.getDocument().set("");
            }
        }

        modelObservable = model;

        if (modelObservable != null)
        {
            modelObservable.addModelPropertyChangeListener("changed", changeListener);
            // Built immediately rather than marked dirty, so the source views match the new model
            // even if they are already on top.
            updateSourceViewers();
        }

        // Both label providers keep a reference to the root; dispose sets it back to null.
        propertyLabelProvider.setRootModel(model);

        if (valueLabelProvider != null)
            valueLabelProvider.setRootModel(model);

        viewer.setInput(model);

        // Clears any history recorded against the previous model; an external manager set through
        // setUndoManager keeps its history.
        if (defaultUndoManager != null)
            defaultUndoManager.flushUndoContext();
    }

    public GloopResolver getGloopResolver()
    {
        return gloopResolver;
    }

    public void setGloopResolver(GloopResolver gloopResolver)
    {
        this.gloopResolver = gloopResolver;
        this.contentProvider.setGloopResolver(gloopResolver);
    }

    public TreeViewerColumn getPropertyNameColumn()
    {
        return propertyNameCol;
    }

    public TreeViewerColumn getValueColumn()
    {
        return valueCol;
    }

    public GloopObjectLabelProvider getPropertyLabelProvider()
    {
        return propertyLabelProvider;
    }

    public IStructuredSelection getStructuredSelection()
    {
        return viewer.getStructuredSelection();
    }

    public Tree getTree()
    {
        return viewer.getTree();
    }

    public TreeViewer getViewer()
    {
        return viewer;
    }

    public GloopObjectContentProvider getContentProvider()
    {
        return contentProvider;
    }

    public UndoManager getUndoManager()
    {
        return undoManager;
    }

    /**
     * A null argument restores the built-in manager. The new manager is passed to the editing
     * supports only when not read-only, and the value support only exists with values shown.
     * Listeners added earlier by supportUndo keep the manager they captured.
     */
    public void setUndoManager(UndoManager undoManager)
    {
        this.undoManager = undoManager;

        if (this.undoManager == null)
            this.undoManager = defaultUndoManager;

        if (!readOnly)
        {
            propertyEditingSupport.setUndoManager(this.undoManager);

            if (showValues)
                propertyValueEditingSupport.setUndoManager(this.undoManager);
        }
    }

    public void editPropertyName(GloopPropertyObservable property)
    {
        editPropertyName(property, null);
    }

    /**
     * Switches the shared name-column editor into "name" mode, checks the property can be edited,
     * then opens an inline editor on column 0. The finally block disables the editor again, so
     * ordinary clicks on the column never start an edit. A null property or one that canEdit
     * refuses leaves the editor disabled and does nothing.
     */
    public void editPropertyName(GloopPropertyObservable property, PropertyEditingSupport.RenameHandler renameHandler)
    {
        if (property == null)
            return;

        propertyEditingSupport.setEditableProperty("name");
        propertyEditingSupport.setEnable(true);

        if (!propertyEditingSupport.canEdit(property))
        {
            propertyEditingSupport.setEnable(false);
            return;
        }

        propertyEditingSupport.setRenameHandler(renameHandler);

        try
        {
            // Selecting first makes sure the edited row is the selected row before the editor
            // opens.
            viewer.setSelection(new StructuredSelection(property));
            viewer.editElement(property, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            propertyEditingSupport.setEnable(false);
        }
    }

    /**
     * Uses the same column-0 editor as renaming but in "comments" mode; finally disables it again
     * even if the edit throws.
     */
    public void editPropertyComment(GloopPropertyObservable property)
    {
        if (property == null)
            return;
        
        propertyEditingSupport.setEnable(true);
        propertyEditingSupport.setEditableProperty("comments");

        try
        {
            viewer.editElement(property, 0);
        }
        finally
        {
            propertyEditingSupport.setEnable(false);
        }
    }

    /**
     * Matching is done by GloopUtil.findProperties on the lowercased text; blank text clears the
     * search so every element shows. The result is then narrowed by the registered matchers, the
     * tree refreshed without relabelling, and the first match selected and scrolled into view.
     */
    public void searchProperty(String propertyName)
    {
        propertyName = propertyName.toLowerCase();

        if (StringUtils.isBlank(propertyName))
        {
            modelFilter.matches = null;
        }
        else
        {
            modelFilter.matches = GloopUtil.findProperties(gloopResolver, modelObservable, propertyName);
        }

        doFiltering();

        viewer.refresh(false);

        if (modelFilter.matches != null && !modelFilter.matches.isEmpty())
        {
            viewer.setSelection(new StructuredSelection(modelFilter.matches.get(0)), true);
        }
    }

    /**
     * Drops any text search so that only the matchers decide what is shown; with no matchers
     * registered the match list stays null and the whole tree is shown.
     */
    public void applyMatchers()
    {
        modelFilter.matches = null;
        doFiltering();
        viewer.refresh(false);
    }

    /**
     * Registering or removing a matcher does not refilter; call applyMatchers or searchProperty
     * afterwards.
     */
    public void addMatcherFilter(Function<GloopModelObservable, List<GloopPropertyObservable>> matcher)
    {
        matchers.add(matcher);
    }

    public void removeMatcherFilter(Function<GloopModelObservable, List<GloopPropertyObservable>> matcher)
    {
        matchers.remove(matcher);
    }

    /**
     * Expands every object, array and model-valued array item by building explicit tree paths from
     * the model instead of asking the viewer to expand. Does nothing without a model. Listeners
     * then get one SWT.Expand event with the tree itself as the item, not a TreeItem.
     */
    public void safeExpandAll()
    {
        if (modelObservable == null)
            return;

        List<TreePath> treePaths = new ArrayList<>();

        for (GloopPropertyObservable child : GloopUtil.getChildrenIterator(modelObservable))
        {
            // Each root child starts with its own empty reference list and ancestor list.
            generateExpandAllTreePath(child, new ArrayList<>(), treePaths, new ArrayList<>());
        }

        viewer.setExpandedTreePaths(treePaths.toArray(new TreePath[0]));

        Event event = new Event();
        event.widget = viewer.getTree();
        event.item = viewer.getTree();
        viewer.getTree().notifyListeners(SWT.Expand, event);
    }

    public void expandAll()
    {
        viewer.expandAll();
        fireEvent(SWT.Expand);
    }

    public void collapseAll()
    {
        viewer.collapseAll();
        fireEvent(SWT.Collapse);
    }

    /**
     * Converts each visible expanded element into a TreePath made from GloopUtil.getPath; when
     * those segments are names, expand can resolve them against the model shown later.
     */
    public TreePath[] getExpandedPaths()
    {
        List<TreePath> paths = new ArrayList<>();

        for (Object property : viewer.getVisibleExpandedElements())
        {
            paths.add(new TreePath(GloopUtil.getPath((GloopPropertyObservable) property, false)));
        }

        return paths.toArray(new TreePath[0]);
    }

    /**
     * Paths whose first segments are all Strings are treated as name paths and resolved against
     * the current model with findProperty; otherwise they are taken as element paths and applied
     * directly. An empty array returns before any event is sent.
     */
    public void expand(TreePath[] paths)
    {
        if (paths.length == 0)
            return;

        if (Stream.of(paths).allMatch(path -> path.getFirstSegment() instanceof String))
        {
            for (int i = 0; i < paths.length; i++)
            {
                TreePath path = paths[i];

                // Collects one element per matching name level, e.g. ["order","items"] resolves to
                // [orderProperty, itemsProperty], which then becomes an element path the viewer
                // can expand.
                List<GloopPropertyObservable> toExpand = new LinkedList<>();

                for (GloopPropertyObservable child : GloopUtil.getChildrenIterator(modelObservable))
                {
                    findProperty(child, path, toExpand);
                }

                // Expands just one level at the end of each resolved path; the path's ancestors
                // are expanded to reveal it.
                viewer.expandToLevel(new TreePath(toExpand.toArray()), 1);
            }
        }
        else
        {
            viewer.setExpandedTreePaths(paths);
        }

        Event event = new Event();
        event.widget = viewer.getTree();
        event.item = viewer.getTree();
        viewer.getTree().notifyListeners(SWT.Expand, event);
    }

    public TreePath[] getSelectionPaths()
    {
        List<TreePath> paths = new ArrayList<>();

        IStructuredSelection selection = viewer.getStructuredSelection();

        if (!selection.isEmpty())
        {
            for (Object property : selection.toList())
            {
                paths.add(new TreePath(GloopUtil.getPath((GloopPropertyObservable) property, false)));
            }
        }

        return paths.toArray(new TreePath[0]);
    }

    /**
     * Same name-or-element handling as expand, but all resolved paths are applied as one
     * TreeSelection and revealed.
     */
    public void select(TreePath[] paths)
    {
        if (paths.length == 0)
            return;

        if (Stream.of(paths).allMatch(path -> path.getFirstSegment() instanceof String))
        {
            List<TreePath> newPaths = new ArrayList<>();

            for (int i = 0; i < paths.length; i++)
            {
                TreePath path = paths[i];

                List<GloopPropertyObservable> toSelect = new LinkedList<>();

                for (GloopPropertyObservable child : GloopUtil.getChildrenIterator(modelObservable))
                {
                    findProperty(child, path, toSelect);
                }

                newPaths.add(new TreePath(toSelect.toArray()));
            }
            
            try
            {
                if (!newPaths.isEmpty())
                    viewer.setSelection(new TreeSelection(newPaths.toArray(new TreePath[0])), true);
            }
            catch (Exception e1)
            {
                // failures to restore the selection are ignored
            }
        }
        else
        {
            viewer.setSelection(new TreeSelection(paths));
        }
    }

    /**
     * The tree sits inside its own wrapping composite, so the check compares the top control with
     * the tree's parent rather than with the tree.
     */
    public boolean isShowModelTree()
    {
        if (stackLayout.topControl == viewer.getControl().getParent())
        {
            return true;
        }

        return false;
    }

    public void showModelTree()
    {
        showControl(viewer.getControl().getParent());
    }

    public boolean isShowJson()
    {
        if (stackLayout.topControl == jsonViewer.getControl())
        {
            return true;
        }

        return false;
    }

    public void showJson()
    {
        showControl(jsonViewer.getControl());
    }

    public boolean isShowXml()
    {
        if (stackLayout.topControl == xmlViewer.getControl())
        {
            return true;
        }

        return false;
    }

    public void showXml()
    {
        showControl(xmlViewer.getControl());
    }

    public boolean isShowComments()
    {
        return showComments;
    }

    /**
     * Refreshes with label updates so every row redraws with or without its comment, and updates
     * the toolbar so it reflects the new state.
     */
    public void setShowComments(boolean show)
    {
        showComments = show;
        updateToolBar();

        propertyLabelProvider.setShowComments(showComments);
        viewer.refresh(true);
    }

    public void toggleComments()
    {
        setShowComments(!showComments);
    }

    /**
     * Rebuilds both source texts at once, whichever view is showing.
     */
    public void setPreviewIncludeNulls(boolean previewIncludeNulls)
    {
        this.previewIncludeNulls = previewIncludeNulls;
        updateSourceViewers();
    }

    /**
     * Gives the toolbar a reference back to this viewer; the toolbar is disposed along with it.
     */
    public void setToolBar(GloopModelViewerToolBar toolBar)
    {
        this.toolBar = toolBar;
        this.toolBar.setGloopModelViewer(this);
    }

    /**
     * Puts the selected properties on the clipboard both as a local selection, for pasting inside
     * the application, and as text when the first copy is an object (its marshalled form) or an
     * array item (its value as a string). Only the values returned by
     * GloopUtil.filterByFirstParent are copied, each passed through GloopObservableFactory.clone.
     * With nothing usable selected, the whole root model is copied and cut is ignored.
     */
    public void copy(boolean cut)
    {
        IStructuredSelection selection = getStructuredSelection();

        List<GloopPropertyObservable> selectedProperties =
            GloopUtil.filterByFirstParent(Stream.of(selection.toArray()).filter(GloopPropertyObservable.class::isInstance)
                .map(GloopPropertyObservable.class::cast).collect(Collectors.toList()));

        List<GloopPropertyObservable> copies =
            selectedProperties.stream().map(p -> GloopObservableFactory.clone(gloopResolver, p)).collect(Collectors.toList());

        if (copies.isEmpty())
        {
            copies.add(modelObservable);
            cut = false;
        }

        Clipboard clipboard = new Clipboard(Display.getCurrent());
        List<Object> contents = new ArrayList<>();
        List<Transfer> transferTypes = new ArrayList<>();

        IStructuredSelection copySelection = new StructuredSelection(copies);

        // The selection is also stored on the shared LocalSelectionTransfer instance, which is
        // where in-app paste adapters read it from.
        LocalSelectionTransfer.getTransfer().setSelection(copySelection);
        contents.add(copySelection);
        transferTypes.add(LocalSelectionTransfer.getTransfer());

        GloopPropertyObservable firstProperty = copies.get(0);
        String content;

        if (firstProperty instanceof GloopObjectObservable)
        {
            content = ((GloopObjectObservable<?>)firstProperty).getGloopObject().marshall();
            contents.add(content);
            transferTypes.add(TextTransfer.getInstance());
        }
        else if (firstProperty instanceof GloopArrayItem)
        {
            content = String.valueOf(firstProperty.getValue());
            contents.add(content);
            transferTypes.add(TextTransfer.getInstance());
        }

        ClipboardUtil.setContents(clipboard, contents, transferTypes);

        // The contents are set before the Clipboard handle is disposed.
        clipboard.dispose();

        if (cut)
        {
            // The cut removes the selected properties themselves, not the clipboard copies, and
            // goes through the undo manager so it can be undone.
            undoManager.execute(GloopOperationFactory.createCut(selectedProperties));
        }
    }

    /**
     * Offers the clipboard to each registered adapter until one reports it handled the paste; with
     * no adapters nothing happens.
     */
    public void paste()
    {
        Clipboard clipboard = new Clipboard(Display.getCurrent());

        for (PasteAdapter pasteAdapter : pasteAdapters)
        {
            if (pasteAdapter.paste(clipboard))
                break;
        }

        clipboard.dispose();
    }

    /**
     * Releases what this viewer attached or created: the model listener, the built-in undo
     * history, the toolbar, the tooltip updater and the label providers' root references.
     */
    @Override
    public void dispose()
    {
        if (modelObservable != null)
            modelObservable.removePropertyChangeListener("changed", changeListener);

        if (defaultUndoManager != null)
            defaultUndoManager.flushUndoContext();

        if (toolBar != null)
            toolBar.dispose();

        if (toolTipUpdater != null)
            toolTipUpdater.dispose();

        propertyLabelProvider.setRootModel(null);

        if (valueLabelProvider != null)
            valueLabelProvider.setRootModel(null);

        super.dispose();
    }

    public void supportUndo()
    {
        supportUndo(undoManager);
    }

    /**
     * Binds MOD1+Z to undo and MOD1+MOD2+Z to redo on key release, using the manager passed in at
     * call time. Each call adds another listener, and the no-argument form captures whichever
     * manager is current when it is called.
     */
    public void supportUndo(UndoManager undoManager)
    {
        getViewer().getTree().addKeyListener((KeyReleasedListener) e ->
        {
            if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == 'z')
            {
                if ((e.stateMask & SWT.MOD2) != 0)
                    undoManager.redo();
                else
                    undoManager.undo();
            }
        });
    }

    public void addGloopObjectDecorator(PaintLabelDecorator decorator)
    {
        propertyLabelProvider.addGloopObjectDecorator(decorator);
    }

    public void removeGloopObjectDecorator(PaintLabelDecorator decorator)
    {
        propertyLabelProvider.removeGloopObjectDecorator(decorator);
    }

    /**
     * Runs whenever the context menu opens. Add is enabled for an array that GloopUtil.isArrayFull
     * reports as not full, or for an item whose parent array is not full. Delete is enabled only
     * for array items, and Reset for any selection that is not a GloopModelObservable. Hidden
     * actions are also disabled, so their keys do nothing when run.
     */
    private void updateMenu(IMenuManager menuManager)
    {
        Object selection = getStructuredSelection().getFirstElement();
        boolean addEnabled = false;
        boolean deleteEnabled = false;

        // For GloopObjectObservable, add applies only when isArray is true; a plain non-array
        // object leaves both add and delete off.
        if (selection instanceof GloopObjectObservable)
        {
            GloopObjectObservable<?> object = (GloopObjectObservable<?>) selection;
            addEnabled = object.isArray() && !GloopUtil.isArrayFull(object);
        }
        else if (selection instanceof GloopArrayItem)
        {
            GloopArrayItem item = (GloopArrayItem) selection;
            addEnabled = item.getParent() != null && !GloopUtil.isArrayFull(item.getParent());
            deleteEnabled = true;
        }

        resetItemAction.setVisible(!(selection instanceof GloopModelObservable));
        resetItemAction.getAction().setEnabled(!(selection instanceof GloopModelObservable));

        deleteArrayItemAction.setVisible(deleteEnabled);
        deleteArrayItemAction.getAction().setEnabled(deleteEnabled);
        addArrayItemAction.setVisible(addEnabled);
        addArrayItemAction.getAction().setEnabled(addEnabled);

        menuManager.update(true);
    }

    private void updateToolBar()
    {
        if (toolBar != null)
            toolBar.updateToolBar();
    }

    /**
     * Only the dirty flag is set while the tree is on top; the text is rebuilt later by
     * showControl.
     */
    private void handleModelChanged(ModelPropertyChangeEvent e)
    {
        sourceDirty = true;

        if (isShowJson() || isShowXml())
        {
            updateSourceViewers();
        }
    }

    /**
     * Splits the width 50/50 by weight; the name column is resizable only when values are shown.
     */
    private void applyColumnLayout(TreeColumnLayout treeLayout)
    {
        treeLayout.setColumnData(this.propertyNameCol.getColumn(), new ColumnWeightData(50, showValues));

        if (showValues)
            treeLayout.setColumnData(this.valueCol.getColumn(), new ColumnWeightData(50, true));
    }

    /**
     * Switching to a control regenerates dirty source text before it becomes visible, then updates
     * the toolbar and lays out again so the new top control is shown.
     */
    private void showControl(Control control)
    {
        if (stackLayout.topControl == control)
            return;

        if (control != viewer.getControl() && sourceDirty)
        {
            updateSourceViewers();
        }

        stackLayout.topControl = control;
        updateToolBar();

        layout();
    }

    /**
     * Recursively matches a name path against the model: if the property's name equals the first
     * segment it is added and, for model properties, its children are checked against the
     * remaining segments. Array items are not descended into. Matches are appended in depth order,
     * so the list can become an element TreePath.
     */
    private void findProperty(GloopPropertyObservable property, TreePath path, List<GloopPropertyObservable> matches)
    {
        if (!Objects.equal(property.getName(), path.getFirstSegment()))
            return;

        matches.add(property);

        if (path.getSegmentCount() > 1)
        {
            TreePath subPath = toSubPath(path);

            if (property instanceof GloopModelObservable)
            {
                GloopModelObservable modelObservable = (GloopModelObservable) property;

                for (GloopPropertyObservable child : GloopUtil.getChildrenIterator(modelObservable))
                {
                    findProperty(child, subPath, matches);
                }
            }
        }
    }

    /**
     * Drops the first segment, e.g. ["a","b","c"] becomes ["b","c"]; callers only use it when
     * there are at least two segments.
     */
    private TreePath toSubPath(TreePath path)
    {
        Object[] segments = new Object[path.getSegmentCount() - 1];
        int max = path.getSegmentCount();

        for (int i = 1; i < max; i++)
        {
            segments[i - 1] = path.getSegment(i);
        }

        return new TreePath(segments);
    }

    /**
     * Depth-first walk used by safeExpandAll. toExpand holds the chain of ancestors down to this
     * property, and every expandable node adds that chain plus itself as a path after its children
     * are visited. Each child gets its own copies of both lists, so sibling branches never see
     * each other's entries.
     */
    private void generateExpandAllTreePath(GloopPropertyObservable property, List<String> references, List<TreePath> treePaths, List<GloopPropertyObservable> toExpand)
    {
        if (property instanceof GloopModelObservable || property instanceof GloopArrayItem)
        {
            GloopModelObservable model = null;

            if (property instanceof GloopModelObservable)
            {
                model = (GloopModelObservable) property;
            }
            else if (property instanceof GloopArrayItem)
            {
                GloopArrayItem item = (GloopArrayItem) property;

                // An array item holding a plain value has nothing to expand.
                if (!(item.getRawValue() instanceof GloopModelObservable))
                {
                    return;
                }

                model = (GloopModelObservable) item.getRawValue();
            }

            toExpand.add(property);

            // A reference model whose properties are not loaded yet is loaded once per branch; if
            // the same reference already appears higher up this branch it is not loaded again,
            // which stops the walk from following a type that refers to itself.
            if (model.isReferenceModel() && model.getReferenceProperties().isEmpty() && !references.contains(model.getReference()))
            {
                GloopObservableFactory.loadReferenceProperties(gloopResolver, false, model);
                references.add(model.getReference());
            }

            for (GloopPropertyObservable child : GloopUtil.getChildrenList((GloopObjectObservable<?>) model))
            {
                generateExpandAllTreePath(child, new ArrayList<>(references), treePaths, new ArrayList<>(toExpand));
            }

            treePaths.add(new TreePath(toExpand.toArray()));
        }
        else if (property instanceof GloopObjectObservable)
        {
            GloopObjectObservable<?> object = (GloopObjectObservable<?>) property;

            // Only arrays with at least one item get a path; every item is walked with the array
            // added to the chain.
            if (object.isArray() && !object.getArrayItems().isEmpty())
            {
                toExpand.add(object);

                for (GloopArrayItem item : object.getArrayItems())
                {
                    generateExpandAllTreePath(item, new ArrayList<>(references), treePaths, new ArrayList<>(toExpand));
                }

                treePaths.add(new TreePath(toExpand.toArray()));
            }
        }
    }

    /**
     * Regenerates both texts from the current model. Each format is tried separately, so a JSON
     * failure still lets the XML be built; any exception is shown as its stack trace in that
     * viewer instead of being thrown. The dirty flag is cleared either way.
     */
    private void updateSourceViewers()
    {
        try
        {
            jsonViewer.getDocument().set(modelObservable.getGloopObject().asJson(previewIncludeNulls, false));
        }
        catch (Exception e)
        {
            jsonViewer.getDocument().set(ExceptionUtils.getStackTrace(e));
        }

        try
        {
            xmlViewer.getDocument().set(modelObservable.getGloopObject().asXml(false, Collections.emptyMap(), true, previewIncludeNulls));
        }
        catch (Exception e)
        {
            xmlViewer.getDocument().set(ExceptionUtils.getStackTrace(e));
        }

        sourceDirty = false;
    }

    /**
     * Intersects the match list with every matcher's result; with no text search, the list starts
     * from all properties. For example, all = {a,b,c}, matcher1 gives {a,b} and matcher2 gives
     * {b,c}, which leaves {b}. With no matchers the list is left as it is.
     */
    private void doFiltering()
    {
        if (!matchers.isEmpty())
        {
            if (modelFilter.matches == null)
            {
                modelFilter.matches = GloopUtil.findProperties(gloopResolver, modelObservable, true, o-> true);
            }

            matchers.forEach(matcher ->
            {
                List<GloopPropertyObservable> matches = matcher.apply(modelObservable);
                // retainAll edits the match list in place, so it is narrowed matcher by matcher.
                modelFilter.matches.retainAll(matches);
            });
        }
    }

    private void fireEvent(int eventType)
    {
        Event event = new Event();
        event.widget = viewer.getTree();
        event.item = viewer.getTree();
        viewer.getTree().notifyListeners(eventType, event);
    }

    /**
     * Shows an element when it is in the match list or when any array item or model child below it
     * is shown, checked recursively; so the ancestors of a nested match stay visible. A null list
     * shows everything.
     */
    private class ListBasedViewerFilter extends ViewerFilter
    {
        private List<GloopPropertyObservable> matches;

        public ListBasedViewerFilter()
        {
            super();
        }

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element)
        {
            if (matches == null)
                return true;

            if (matches.contains(element))
                return true;

            // For example, with matches = [x] and x nested two levels under object o, o is kept
            // because the recursive check reaches x through its children.
            if (element instanceof GloopObjectObservable)
            {
                GloopObjectObservable<?> object = (GloopObjectObservable<?>) element;

                for (GloopArrayItem item : object.getArrayItems())
                {
                    if (select(viewer, object, item))
                    {
                        return true;
                    }
                }

                if (object instanceof GloopModelObservable)
                {
                    for (GloopPropertyObservable child : GloopUtil.getChildrenIterator((GloopModelObservable) object))
                    {
                        if (select(viewer, element, child))
                        {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * On an object it adds an element to that object's array; on an array item it inserts after
     * that item in the parent array. The new item then opens in the value column for editing.
     */
    private class AddGloopArrayItemAction extends Action
    {
        public AddGloopArrayItemAction()
        {
            super("Add Element");
            setToolTipText("Add an element to the array");
            setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.ADD));
        }

        @Override
        public void run()
        {
            Object selection = getStructuredSelection().getFirstElement();
            AddArrayItemOperation op = null;

            if (selection instanceof GloopObjectObservable)
            {
                GloopObjectObservable<?> object = (GloopObjectObservable<?>) selection;
                op = GloopOperationFactory.createAddArrayItem(gloopResolver, object);
            }
            else if (selection instanceof GloopArrayItem)
            {
                GloopArrayItem item = (GloopArrayItem) selection;
                GloopObjectObservable<?> parent = item.getParent();

                if (parent != null)
                {
                    // Inserts after the selected item: item at index 2 of 3 gives index 3, the end
                    // of the array; an item not found gives indexOf -1, so index 0. The clamp
                    // keeps the index at most the array's size.
                    int index = parent.getArrayItems().indexOf(item) + 1;
                    index = index > parent.getArrayItems().size() ? parent.getArrayItems().size() : index;

                    op = GloopOperationFactory.createAddArrayItem(gloopResolver, parent, index);
                }
            }

            if (op != null)
            {
                // Runs through the undo manager before the editor opens, so the inserted item
                // exists in the tree when editElement looks for it.
                undoManager.execute(op);

                if (op.getItem() != null)
                    viewer.editElement(op.getItem(), 1);
            }
        }
    }

    /**
     * Deletes every selected array item that has a parent as one batch, so one undo restores them
     * all; other kinds of selection are ignored.
     */
    private class DeleteGloopArrayItemAction extends Action
    {
        public DeleteGloopArrayItemAction()
        {
            super("Delete Element");
            setToolTipText("Delete the element from the array");
            setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.DELETE));
        }

        @Override
        public void run()
        {
            BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("Delete Element");

            for (Object selection : getStructuredSelection().toArray())
            {
                if (selection instanceof GloopArrayItem)
                {
                    GloopArrayItem item = (GloopArrayItem) selection;
                    GloopObjectObservable<?> parent = item.getParent();

                    if (parent != null)
                    {
                        opBuilder.addOperation(GloopOperationFactory.createDeleteArrayItem(parent, item));
                    }
                }
            }

            undoManager.execute(opBuilder.build());
        }
    }

    /**
     * Builds one undoable batch: array items and plain object properties are set to null, arrays
     * are emptied by deleting each of their items, and GloopModelObservable selections are
     * skipped.
     */
    private class ResetItemValueAction extends Action
    {
        public ResetItemValueAction()
        {
            super("Reset");
            setToolTipText("Reset value to null");
        }

        @Override
        public void run()
        {
            BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("Reset value");

            for (Object selection : getStructuredSelection().toArray())
            {
                if (selection instanceof GloopArrayItem)
                {
                    GloopArrayItem item = (GloopArrayItem) selection;
                    opBuilder.addOperation(GloopOperationFactory.createSetProperty(item, "value", null));
                }
                else if (selection instanceof GloopObjectObservable && !(selection instanceof GloopModelObservable))
                {
                    GloopObjectObservable<?> object = (GloopObjectObservable<?>) selection;

                    if (object.isArray())
                    {
                        for (GloopArrayItem item : object.getArrayItems())
                        {
                            opBuilder.addOperation(GloopOperationFactory.createDeleteArrayItem(object, item));
                        }
                    }
                    else
                    {
                        opBuilder.addOperation(GloopOperationFactory.createSetProperty(object, "value", null));
                    }
                }
            }

            undoManager.execute(opBuilder.build());
        }
    }
}
