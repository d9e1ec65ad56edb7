package io.toro.coder.gloop.ui.serviceviewer;

import com.google.common.base.Objects;
import com.google.common.primitives.Ints;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.CommentToolTip;
import io.toro.coder.gloop.ui.GloopToolTipViewer;
import io.toro.coder.gloop.ui.dnd.PasteAdapter;
import io.toro.coder.ui.control.layout.SingleTreeColumnLayout;
import io.toro.coder.ui.control.ruler.RulerColumn;
import io.toro.coder.ui.control.ruler.TreeRuler;
import io.toro.coder.ui.control.tooltip.CoderToolTipUpdater;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.coder.ui.util.listener.KeyPressedListener;
import io.toro.gloop.resolver.GloopResolver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;

public class GloopServiceViewer extends Composite {

    /**
     * Bits combined in the constructor's style argument. They are independent of SWT style bits,
     * since the superclass always gets SWT.NONE.
     */
    public static final int SHOW_COMMENTS = 1 << 1;
    public static final int SHOW_LINE_NUMBERS = 1 << 2;
    public static final int READ_ONLY = 1 << 3;

    protected TreeViewer viewer;
    protected TreeViewerColumn stepColumn;
    protected StepContentProvider stepContentProvider;
    protected StepLabelProvider stepLabelProvider;
    protected Composite viewerComposite;
    private TreeRuler treeRuler;
    private StepLineNumberRuler lineNumberRuler;
    private GloopServiceViewerToolBar toolBar;
    private boolean showComments;
    private boolean showLineNumbers;
    private boolean readOnly;
    private GloopResolver gloopResolver;
    private UndoManager undoManager;
    private UndoManager defaultUndoManager;
    private ModelPropertyChangeListener changeListener;
    private GloopServiceObservable gloopService;
    protected StepEditingSupport stepEditingSupport;
    private CoderToolTipUpdater toolTipUpdater;
    private Set<PasteAdapter> pasteAdapters;

    /**
     * Order matters. undoManager must be set before createArea because StepEditingSupport is built
     * with it, and the key bindings need the tree that createArea creates.
     */
    public GloopServiceViewer(Composite parent, GloopResolver gloopResolver, int style) {
        super(parent, SWT.NONE);
        this.gloopResolver = gloopResolver;
        this.showComments = (style & SHOW_COMMENTS) != 0;
        this.showLineNumbers = (style & SHOW_LINE_NUMBERS) != 0;
        this.readOnly = (style & READ_ONLY) != 0;
        this.pasteAdapters = new LinkedHashSet<>();
        this.defaultUndoManager = new DefaultUndoManager();

        this.undoManager = defaultUndoManager;
        createArea();
        this.changeListener = this::handleModelChanged;
        setupKeyBindinds();
    }

    protected void createArea() {
        GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(2).applyTo(this);

        this.viewerComposite = new Composite(this, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(viewerComposite);

        // The ruler is created first so it comes first in viewerComposite's layout, but it can
        // only be bound to the tree once the viewer exists.
        createTreeRuler();
        createTreeViewer();
        setUpTreeRuler();
    }

    protected void createTreeRuler() {
        this.treeRuler = new TreeRuler(viewerComposite);
        viewerComposite.setLayout(treeRuler.createLayout());
        GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).grab(false, true).applyTo(treeRuler);
    }

    protected void setUpTreeRuler() {
        treeRuler.setTree(viewer);
        // The line-number column exists only with SHOW_LINE_NUMBERS; otherwise lineNumberRuler
        // stays null and later calls skip it.
        if (showLineNumbers) {
            this.lineNumberRuler = new StepLineNumberRuler();
            treeRuler.setRulerColumns(new RulerColumn[] { lineNumberRuler });
        }
    }

    protected void createTreeViewer() {
        Composite stepViewerComposite = new Composite(viewerComposite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(stepViewerComposite);
        stepViewerComposite.setLayout(new FillLayout());

        viewer = new TreeViewer(stepViewerComposite, SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        getTree().setHeaderVisible(false);
        getTree().setLinesVisible(false);

        // A click gives the tree keyboard focus, so the key bindings work right after a mouse
        // selection.
        viewer.getTree().addMouseListener(new MouseAdapter() {
            public void mouseUp(MouseEvent e) {
                viewer.getTree().setFocus();
            }
        });

        CommentToolTip toolTip = new CommentToolTip(getTree(), new GloopToolTipViewer());
        this.toolTipUpdater = new CoderToolTipUpdater(toolTip);

        this.stepContentProvider = new StepContentProvider();
        viewer.setContentProvider(stepContentProvider);

        stepColumn = new TreeViewerColumn(viewer, SWT.NONE);
        stepColumn.getColumn().setText("Steps");
        stepLabelProvider = new StepLabelProvider();
        stepLabelProvider.setShowComments(showComments);
        stepColumn.setLabelProvider(new DecoratingStyledCellLabelProvider(stepLabelProvider, stepLabelProvider, null));
        stepColumn.setEditingSupport(
                stepEditingSupport = new StepEditingSupport(stepColumn.getViewer(), getTree(), undoManager));

        SingleTreeColumnLayout.layout(stepColumn.getColumn(), stepViewerComposite);
    }

    protected void setupKeyBindinds() {
        if (readOnly) {
            return;
        }

        // 'l' edits the label and '/' edits the comment of the first selected step; maplines are
        // excluded from label editing. Setting doit to false keeps the key from reaching the tree.
        // None of this is installed in read-only mode.
        getTree().addKeyListener((KeyPressedListener) e -> {
            Object s = getStructuredSelection().getFirstElement();
            if (s instanceof StepObservable) {
                if (e.keyCode == 'l' && !(s instanceof MaplineStepObservable)) {
                    e.doit = false;
                    editStepLabel((StepObservable<?>) s);
                } else if (e.keyCode == '/') {
                    e.doit = false;
                    editStepComment((StepObservable<?>) s);
                }
            }
        });
    }

    public Tree getTree() {
        return viewer.getTree();
    }

    public TreeRuler getTreeRuler() {
        return treeRuler;
    }

    public TreeViewer getViewer() {
        return viewer;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    /**
     * Null restores the default manager. The editing support is updated only when the viewer is
     * not read-only.
     */
    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
        if (this.undoManager == null) {
            this.undoManager = defaultUndoManager;
        }
        if (!readOnly) {
            stepEditingSupport.setUndoManager(this.undoManager);
        }
    }

    public IStructuredSelection getStructuredSelection() {
        return viewer.getStructuredSelection();
    }

    /**
     * The "changed" listener moves from the old service to the new one, so only the current
     * service drives ruler and toolbar updates. Passing null clears the viewer.
     */
    public void setGloopService(GloopServiceObservable gloopService) {
        if (this.gloopService != null) {
            this.gloopService.removePropertyChangeListener(
                    "changed",
                    changeListener);
        }
        this.gloopService = gloopService;
        if (this.gloopService != null) {
            this.gloopService.addModelPropertyChangeListener(
                    "changed",
                    changeListener);
        }
        stepLabelProvider.setRootModel(gloopService);
        viewer.setInput(gloopService);
        if (lineNumberRuler != null) {
            lineNumberRuler.setGloopService(gloopService);
        }
        // Only the default undo manager is flushed when the service changes; a manager passed to
        // setUndoManager keeps its history.
        if (defaultUndoManager != null) {
            defaultUndoManager.flushUndoContext();
        }
        treeRuler.updateRulers();
    }

    public GloopServiceObservable getGloopService() {
        return gloopService;
    }

    public GloopResolver getGloopResolver() {
        return gloopResolver;
    }

    public void addPasteAdapter(PasteAdapter pasteAdapter) {
        pasteAdapters.add(pasteAdapter);
    }

    public MenuManager createMenu(IContributionItem... groups) {
        MenuManager menuManager = new MenuManager();
        for (IContributionItem contributionItem : groups) {
            menuManager.add(contributionItem);
        }
        Menu menu = menuManager.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        return menuManager;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    // View menu items
    public boolean isShowComments() {
        return showComments;
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
        // The toolbar is updated before the refresh; refresh(true) also updates the labels of
        // existing items.
        updateToolBar();
        stepLabelProvider.setShowComments(showComments);
        viewer.refresh(true);
    }

    public void toggleComments() {
        setShowComments(!showComments);
    }

    public boolean isShowMethodSignature() {
        return stepLabelProvider.isShowMethodSignatures();
    }

    public void setShowMethodSignatures(boolean showMethodSignatures) {
        stepLabelProvider.setShowMethodSignatures(showMethodSignatures);
        viewer.refresh(true);
    }

    public boolean isShowNamedParameters() {
        return stepLabelProvider.isShowNamedParameters();
    }

    public void setShowNamedParameters(boolean showNamedParameters) {
        stepLabelProvider.setShowNamedParameters(showNamedParameters);
        viewer.refresh(true);
    }

    public boolean isShowGloovyScriptLines() {
        return stepContentProvider.isShowGloovyScriptLines();
    }

    /**
     * Showing or hiding script lines changes which rows exist, so the rulers are redrawn after the
     * refresh.
     */
    public void setShowGloovyScriptLines(boolean showGloovyScriptLines) {
        stepContentProvider.setShowGloovyScriptLines(showGloovyScriptLines);
        viewer.refresh(true);
        updateTreeRuler();
    }

    public boolean isShowMaplines() {
        return stepContentProvider.isShowMaplines();
    }

    public void setShowMaplines(boolean showMaplines) {
        stepContentProvider.setShowMaplines(showMaplines);
        viewer.refresh(true);
        updateTreeRuler();
    }

    public void setToolBar(GloopServiceViewerToolBar toolBar) {
        this.toolBar = toolBar;
        this.toolBar.setGloopServiceViewer(this);
    }

    /**
     * Steps whose first parent is also selected are dropped, and distinct removes duplicates.
     * Block-step children are not cloned, but they stay in selectedSteps, so a cut still passes
     * them to the cut operation.
     */
    @SuppressWarnings("unchecked")
    public void copy(boolean cut) {
        IStructuredSelection selection = getStructuredSelection();

        List<StepObservable<?>> selectedSteps = GloopUtil
                .filterStepsByFirstParent(Stream.of(selection.toArray())
                        .filter(StepObservable.class::isInstance)
                        .map(StepObservable.class::cast)
                        .distinct()
                        .collect(Collectors.toList()),
                        false);

        List<StepObservable<?>> copies = selectedSteps.stream()
                // don't copy internal step of block steps.
                .filter(s -> !BlockStepChildObservable.class.isInstance(s))
                .map(step -> GloopObservableFactory.clone(step, gloopResolver))
                .collect(Collectors.toList());
        // A clipboard is created per call and disposed right after use. Display.getCurrent() means
        // this must run on the UI thread.
        Clipboard clipboard = new Clipboard(Display.getCurrent());

        List<Object> contents = new ArrayList<>();
        List<Transfer> transferTypes = new ArrayList<>();
        // Cloned steps go on the clipboard in two forms: a local selection for pasting inside the
        // application, and text. Two steps marshalled as A and B give the text "[A,B]".
        if (!copies.isEmpty()) {
            // local selection of the cloned steps
            IStructuredSelection copySelection = new StructuredSelection(copies);
            LocalSelectionTransfer.getTransfer().setSelection(copySelection);
            contents.add(copySelection);
            transferTypes.add(LocalSelectionTransfer.getTransfer());

            // text clipboard (array of marshalled steps)
            List<String> textContents = copies.stream()
                    .map(step -> step.getStep().marshall()).collect(Collectors.toList());
            contents.add("[" + String.join(",", textContents) + "]");
            transferTypes.add(TextTransfer.getInstance());
        } else {
            // No steps to copy; copy the selected gloovy script lines as text
            String content = Stream.of(selection.toArray())
                    .filter(GloovyStepObservable.GloovyScriptLine.class::isInstance)
                    .map(GloovyStepObservable.GloovyScriptLine.class::cast)
                    .map(GloovyStepObservable.GloovyScriptLine::getLine).collect(Collectors.joining("\n"));
            // When neither steps nor script lines are selected, contents stays empty.
            if (!content.isEmpty()) {
                contents.add(content);
                transferTypes.add(TextTransfer.getInstance());
            }
        }
        ClipboardUtil.setContents(clipboard, contents, transferTypes);
        clipboard.dispose();

        // The cut runs only after the clipboard is filled, and it goes through the undo manager so
        // it can be undone.
        if (cut) {
            undoManager.execute(GloopOperationFactory.createCutSteps(selectedSteps));
        }
    }

    public void paste() {
        if (gloopService.isReadOnly()) {
            return;
        }
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        // Adapters are tried in the order they were added, and the first one that returns true
        // ends the loop. A service must be set before calling this.
        for (PasteAdapter pasteAdapter : pasteAdapters) {
            if (pasteAdapter.paste(clipboard)) {
                break;
            }
        }
        clipboard.dispose();
    }

    public void editStepComment(StepObservable<?> step) {
        if (step == null) {
            return;
        }
        // Editing support is enabled only around editElement, and the finally block turns it off
        // again even if the call throws. Column 0 is the only column.
        stepEditingSupport.setEnable(true);
        stepEditingSupport.setEditableProperty("comments");
        try {
            viewer.editElement(step, 0);
        } finally {
            stepEditingSupport.setEnable(false);

        }
    }

    public void editStepLabel(StepObservable<?> step) {
        if (step == null) {
            return;
        }
        stepEditingSupport.setEnable(true);
        stepEditingSupport.setEditableProperty("label");
        try {
            viewer.editElement(step, 0);
        } finally {
            stepEditingSupport.setEnable(false);

        }
    }

    /**
     * Only InvokeableObservable elements are included; each is turned into a path built from its
     * model path.
     */
    public TreePath[] getExpandedPaths() {
        List<TreePath> paths = new ArrayList<>();
        for (Object step : viewer.getVisibleExpandedElements()) {
            if (step instanceof InvokeableObservable) {
                paths.add(new TreePath(GloopUtil.getPath((InvokeableObservable) step, false)));
            }
        }
        return paths.toArray(new TreePath[0]);
    }

    public String[] getExpandedPathsString() {
        List<String> paths = new ArrayList<>();
        for (Object step : viewer.getVisibleExpandedElements()) {
            if (step instanceof InvokeableObservable) {
                paths.add(((InvokeableObservable) step).getPath(false));
            }
        }
        return paths.toArray(new String[0]);
    }

    public void expand(TreePath[] paths) {
        if (paths.length == 0) {
            return;
        }
        // Two path forms are accepted. If every path starts with a String, the segments are line
        // numbers resolved against the current service; otherwise the paths are element paths and
        // go straight to the viewer. A mixed array takes the element branch.
        if (Stream.of(paths).allMatch(p -> p.getFirstSegment() instanceof String)) {
            for (int i = 0; i < paths.length; i++) {
                TreePath path = paths[i];
                List<StepObservable<?>> toExpand = new LinkedList<>();
                for (StepObservable<?> child : gloopService.getSteps()) {
                    findSteps(child, path, toExpand);
                }
                // The matched steps, in the order they were found, form the path to expand one
                // level.
                viewer.expandToLevel(new TreePath(toExpand.toArray()), 1);
            }
        } else {
            viewer.setExpandedTreePaths(paths);
        }
        // Programmatic expansion does not raise SWT.Expand itself, so it is fired here for
        // listeners on the tree.
        fireEvent(SWT.Expand);
    }

    public void expandAll() {
        viewer.expandAll();
        fireEvent(SWT.Expand);
    }

    public void collapseAll() {
        viewer.collapseAll();
        fireEvent(SWT.Collapse);
    }

    public TreePath[] getSelectionPaths() {
        List<TreePath> paths = new ArrayList<>();
        IStructuredSelection selection = viewer.getStructuredSelection();
        if (!selection.isEmpty()) {
            for (Object step : selection.toList()) {
                if (step instanceof InvokeableObservable) {
                    paths.add(new TreePath(GloopUtil.getPath((InvokeableObservable) step, false)));
                }
            }
        }
        return paths.toArray(new TreePath[0]);
    }

    public void select(TreePath[] paths) {
        if (paths.length == 0) {
            return;
        }
        // Same two path forms as expand.
        if (Stream.of(paths).allMatch(p -> p.getFirstSegment() instanceof String)) {
            List<TreePath> newPaths = new ArrayList<>();
            for (int i = 0; i < paths.length; i++) {
                TreePath path = paths[i];
                List<StepObservable<?>> toSelect = new LinkedList<>();
                for (StepObservable<?> child : gloopService.getSteps()) {
                    findSteps(child, path, toSelect);
                }
                newPaths.add(new TreePath(toSelect.toArray()));
            }
            // Failures while selecting paths built from line numbers are swallowed; the reveal
            // flag scrolls the selection into view.
            try {
                if (!newPaths.isEmpty()) {
                    viewer.setSelection(new TreeSelection(newPaths.toArray(new TreePath[0])), true);
                }
            } catch (Exception e) {
                // selection failures are ignored
            }
        } else {
            viewer.setSelection(new TreeSelection(paths));
        }
    }

    /**
     * The listener is removed and the label provider's root model cleared before the widget is
     * disposed, so the service holds no reference into this viewer afterwards.
     */
    @Override
    public void dispose() {
        if (defaultUndoManager != null) {
            defaultUndoManager.flushUndoContext();
        }
        if (toolBar != null) {
            toolBar.dispose();
        }
        if (treeRuler != null) {
            treeRuler.dispose();
        }
        if (toolTipUpdater != null) {
            toolTipUpdater.dispose();
        }
        if (gloopService != null) {
            gloopService.removePropertyChangeListener(
                    "changed",
                    changeListener);
        }
        stepLabelProvider.setRootModel(null);
        super.dispose();
    }

    // internal methods
    private void handleModelChanged(ModelPropertyChangeEvent e) {
        // Only changes to children, gloovyScript or lines refresh the ruler and toolbar; all other
        // property names are ignored.
        String sourcePropertyName = e.getSourcePropertyName();
        if ("children".equals(sourcePropertyName)
                || "gloovyScript".equals(sourcePropertyName)
                || "lines".equals(sourcePropertyName)) {
            updateTreeRuler();
            updateToolBar();
        }
    }

    private void updateToolBar() {
        if (toolBar != null) {
            toolBar.updateToolBar();
        }

    }

    private void updateTreeRuler() {
        if (treeRuler != null) {
            treeRuler.updateRulers();
        }
    }

    private void findSteps(StepObservable<?> step, TreePath path, List<StepObservable<?>> matches) {
        boolean match = Objects.equal(step.getLineNumber(),
                Ints.tryParse((String) path.getFirstSegment()));
        if (match) {
            matches.add(step);
        }

        if (path.getSegmentCount() > 1) {
            TreePath subPath = toSubPath(path);
            for (StepObservable<?> child : GloopUtil.getSteps(step)) {
                findSteps(child, subPath, matches);
            }
        }
    }

    /**
     * Drops the first segment, so [a, b, c] becomes [b, c]. It is only called when there are at
     * least two segments, so the result is never empty.
     */
    private TreePath toSubPath(TreePath path) {
        Object[] segments = new Object[path.getSegmentCount() - 1];
        for (int i = 1, max = path.getSegmentCount(); i < max; i++) {
            segments[i - 1] = path.getSegment(i);
        }
        return new TreePath(segments);
    }

    /**
     * Both widget and item are the tree itself; no single TreeItem is reported.
     */
    private void fireEvent(int eventType) {
        Event event = new Event();
        event.widget = viewer.getTree();
        event.item = viewer.getTree();
        viewer.getTree().notifyListeners(eventType, event);
    }
}
