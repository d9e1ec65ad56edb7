/*
 * Draws connection lines on a canvas placed between two tree viewers and lets the user select,
 * reveal and create these connections. Line elements come from a MapperLineProvider. Each one
 * becomes a MapperLine that is attached to the nearest visible tree item on each side and stored
 * in three maps, keyed by input element, output element and line element. The trees' paint
 * listeners draw line starts and ends inside the trees, the canvas paint draws the edges between
 * them, and expand or collapse events mark the lines dirty so the next paint rebuilds them. Canvas
 * mouse handlers hit-test the stored paths to select lines; dragging tree items builds half-open
 * lines, and a drop on the other tree turns them into new line elements through a
 * MapperLineFactory. connect must be called before refreshing, adding lines or installing drop
 * targets, and a line provider must be set before setInput.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.gloop.ui.dnd.CompositeDropAdapter;
import io.toro.coder.ui.util.FontUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * A JFace Viewer whose control is the canvas and whose selection holds line elements rather than
 * tree elements; tree selections are translated into line selections through the element maps.
 */
public class MapperLineViewer extends Viewer {

    /**
     * Default line width
     */
    public static final int DEFAULT_LINE_WIDTH = 2;
    /**
     * Double-buffered canvas that serves as this viewer's control and as the surface for edges,
     * the tip text, dragged lines and the rubber-band rectangle.
     */
    private Canvas canvas;
    /**
     * Left-hand tree whose items every line starts from; it stays null until connect, and most
     * methods dereference it without a check.
     */
    private TreeViewer inputTree;
    private TreeViewer outputTree;
    /**
     * Asked directly by computeMapperLines and addMapperLine, so it must be set before setInput or
     * refresh.
     */
    private MapperLineProvider lineProvider;
    /**
     * Optional; while it is null, drop validation accepts nothing and drops create no line
     * elements.
     */
    private MapperLineFactory lineFactory;
    /**
     * Holds line elements, not tree elements; it starts as the empty selection and only
     * setSelection replaces it, so it is never null inside this class.
     */
    private IStructuredSelection selection;
    private Object input;

    /**
     * Maps each input element to its mapper line.
     */
    private Map<Object, MapperLine> inputToLine;
    /**
     * Maps each output element to its mapper line.
     */
    private Map<Object, MapperLine> outputToLine;
    /**
     * Maps each line element to its mapper line.
     */
    private Map<Object, MapperLine> lineElementToLine;

    // The listeners registered on the trees.
    private ISelectionChangedListener inputSelectionListener;
    private ISelectionChangedListener outputSelectionListener;
    /**
     * The listener instances are created once in the constructor so that unregisterListeners can
     * remove exactly the same objects when connect switches trees.
     */
    private Listener inputTreePaintListener;
    private Listener outputTreePaintListener;
    private Listener treeListener;
    private IDoubleClickListener treeDoubleClickListener;
    private KeyListener treeKeyListener;

    /**
     * Whether the lines must be recomputed and added to the maps.
     */
    private boolean dirtyLines;

    // renderers
    private FancyLineRenderer fancyRenderer;
    private FastLineRenderer fastRenderer;
    /**
     * Always one of the two renderer instances above; setRenderMode switches between them.
     */
    private MapperLineRenderer lineRenderer;

    // bounds of tree items that are not displayed
    private Rectangle emptyBounds = new Rectangle(0, 0, 0, 0);

    /**
     * Stroke width for the rubber-band rectangle and, widened by 2, for click hit-testing; nothing
     * in this class changes it after construction.
     */
    private int lineWidth = DEFAULT_LINE_WIDTH;

    // color settings
    private Color lineColor;
    /**
     * Used for the rubber-band rectangle and passed to both renderers as their collapsed-line
     * color.
     */
    private Color collapsedLineColor;
    private Color selectedLineColor;
    private Color validationMessageColor;

    /**
     * Shown centered on the canvas when no line can be drawn, split into rows at newline
     * characters; setting it to null through setTipMessage hides the tip.
     */
    private String tipMessage = "Drag-and-Drop\nproperties to map";

    // drag and drop
    private MapperDragAdapter inputTreeDragAdapter;
    /**
     * Both drag adapters are created anew on every connect.
     */
    private MapperDragAdapter outputTreeDragAdapter;
    /**
     * Half-open lines built from the tree selection when a drag starts; dragStart appends to it
     * and dragFinished empties it.
     */
    private List<MapperLine> draggedLines;
    /**
     * Pointer position in canvas coordinates with x clamped to the canvas width; the value (0,0)
     * also means "no position", which stops drawCanvas from drawing dragged lines.
     */
    private Point lastMousePos;
    /**
     * Start point of a rubber-band selection on the canvas; it is non-null exactly while such a
     * drag is in progress.
     */
    private Point mouseDragStartPos;

    /**
     * Package-private; the viewer cannot draw lines until connect supplies the two trees.
     */
    MapperLineViewer(Composite parent) {
        canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
        canvas.addPaintListener(e -> drawCanvas(e.gc));

        // A single listener instance handles clicks, moves and drag detection, because the
        // skipNextUpEvent flag set on double-click has to be seen by the following mouse-up.
        CanvasMouseListener mouseListener = new CanvasMouseListener();
        canvas.addMouseListener(mouseListener);
        canvas.addMouseMoveListener(mouseListener);
        canvas.addDragDetectListener(mouseListener);

        // setup drop target
        DropTarget dropTarget = new DropTarget(canvas, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
        // Only local selection transfers are accepted, the type the tree drag adapters publish;
        // CanvasDropListener only tracks the pointer and repaints, so a drop on the canvas itself
        // creates no mapping.
        dropTarget.setTransfer(new Transfer[]{LocalSelectionTransfer.getTransfer()});
        dropTarget.addDropListener(new CanvasDropListener());

        lastMousePos = new Point(0, 0);
        draggedLines = new ArrayList<>();
        inputToLine = new LinkedHashMap<>();
        outputToLine = new LinkedHashMap<>();
        lineElementToLine = new LinkedHashMap<>();
        selection = StructuredSelection.EMPTY;
        inputSelectionListener = e -> handleTreeSelectionChanged(inputTree, e);
        outputSelectionListener = e -> handleTreeSelectionChanged(outputTree, e);
        inputTreePaintListener = this::paintInputTree;
        outputTreePaintListener = this::paintOutputTree;
        treeListener = this::handleTreeStructureChanged;
        treeDoubleClickListener = this::handleTreeDoubleClicked;
        treeKeyListener = KeyListener.keyReleasedAdapter(this::handleTreeKeyEvent);
        // Fancy rendering is the default; both renderers get the same width and colors so that
        // setRenderMode can switch without reconfiguring anything.
        lineRenderer = fancyRenderer = new FancyLineRenderer();
        fancyRenderer.setLineWidth(DEFAULT_LINE_WIDTH);
        fastRenderer = new FastLineRenderer();
        fastRenderer.setLineWidth(DEFAULT_LINE_WIDTH);
        // Display.getCurrent is non-null only on the UI thread, so the viewer must be constructed
        // there.
        Display display = Display.getCurrent();
        lineColor = display.getSystemColor(SWT.COLOR_DARK_GRAY);
        collapsedLineColor = display.getSystemColor(SWT.COLOR_GRAY);
        selectedLineColor = display.getSystemColor(SWT.COLOR_DARK_GREEN);
        validationMessageColor = display.getSystemColor(SWT.COLOR_DARK_RED);
        fancyRenderer.setColors(lineColor, selectedLineColor, collapsedLineColor, validationMessageColor);
        fastRenderer.setColors(lineColor, selectedLineColor, collapsedLineColor, validationMessageColor);
    }

    /**
     * Registers listeners on both tree controls.
     */
    public void connect(TreeViewer inputTree, TreeViewer outputTree) {
        // connect may be called more than once; listeners are detached from the previously
        // connected trees first so their events no longer reach this viewer.
        unregisterListeners(); // remove old listeners
        this.inputTree = inputTree;
        this.outputTree = outputTree;
        registerListeners(); // register new listeners
    }

    public void installInputDropTarget(int operations, Set<Transfer> transfeTypes,
                                       Set<ViewerDropAdapter> dropAdapters) {
        // Move, copy, link and default are always added to the caller's operations, so the
        // no-argument variant that passes 0 still enables every mapper drop.
        int ops = operations | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT;
        Set<Transfer> types = new HashSet<Transfer>(transfeTypes);
        types.add(LocalSelectionTransfer.getTransfer());
        // The insertion-ordered set puts the MapperDropAdapter ahead of the caller's adapters;
        // inputTree is read here, so connect must come first.
        Set<ViewerDropAdapter> adapters = new LinkedHashSet<ViewerDropAdapter>();
        adapters.add(new MapperDropAdapter(inputTree));
        adapters.addAll(dropAdapters);
        CompositeDropAdapter.adapt(inputTree, ops, types.toArray(new Transfer[0]), adapters);
    }

    public void installOutputDropTarget(int operations, Set<Transfer> transfeTypes,
                                        Set<ViewerDropAdapter> dropAdapters) {
        int ops = operations | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT;
        Set<Transfer> types = new HashSet<Transfer>(transfeTypes);
        types.add(LocalSelectionTransfer.getTransfer());
        Set<ViewerDropAdapter> adapters = new LinkedHashSet<ViewerDropAdapter>();
        adapters.add(new MapperDropAdapter(outputTree));
        adapters.addAll(dropAdapters);
        CompositeDropAdapter.adapt(outputTree, ops, types.toArray(new Transfer[0]), adapters);
    }

    public void installInputDropTarget() {
        // Convenience form: no extra operations, transfer types or adapters beyond the mapper's
        // own.
        installInputDropTarget(0, Collections.emptySet(), Collections.emptySet());
    }

    public void installOutputDropTarget() {
        installOutputDropTarget(0, Collections.emptySet(), Collections.emptySet());
    }

    /**
     * Sets the content provider used to populate the mapping model. The mapping
     * model must be populated before the viewer can display the mapper lines.
     * The provider is asked for the line elements when this viewer computes
     * the lines (e.g., in <code>refresh</code>).
     *
     * @param lineProvider
     * @see MapperLineProvider
     */
    public void setLineProvider(MapperLineProvider lineProvider) {
        // The previous provider is disposed, and the new one is told about the current input with
        // a null old input; passing null throws a NullPointerException here. No lines are
        // recomputed until the next refresh or dirty paint.
        if (this.lineProvider != null) {
            this.lineProvider.dispose();
        }
        this.lineProvider = lineProvider;
        this.lineProvider.inputChanged(this, null, this.input);
    }

    public void setLineFactory(MapperLineFactory lineFactory) {
        this.lineFactory = lineFactory;
    }

    /**
     * Clear the mapper line cache and recompute the model objects (through
     * MapperLineProvider).
     */
    public void refresh() {
        // A full rebuild: clearMaps disposes the old paths, every line is recreated from the
        // provider, and the canvas repaint is queued instead of run at once.
        clearMaps();
        computeMapperLines();
        drawCanvasAsync();
    }

    /**
     * Rebuilds a single line in place, which re-resolves its tree items, for example after a
     * reveal has expanded or scrolled a tree; an element that had no line before is simply added.
     */
    public void refresh(Object lineElement) {
        // Do not clear the maps, just remove the line of the element and recompute it.
        MapperLine old = this.lineElementToLine.get(lineElement);
        if (old != null) {
            removeStoredMapperLine(old);
        }
        addMapperLine(lineElement);
    }

    /**
     * Compute and add a new mapper line for the given element.
     */
    public void addMapperLine(Object lineElement) {
        // Both trees must use an ITreeContentProvider, or this cast throws. If the provider
        // returns a null input or output element, no line is stored, but the trees and canvas are
        // still redrawn.
        ITreeContentProvider inputTreeContentProvider = (ITreeContentProvider) inputTree.getContentProvider();
        ITreeContentProvider outputTreeContentProvider = (ITreeContentProvider) outputTree.getContentProvider();
        MapperLine line = createMapperLine(lineElement, inputTreeContentProvider, outputTreeContentProvider);
        if (line != null) {
            // Only this path and computeMapperLines ask the provider for the enabled state; the
            // public three-argument createMapperLine leaves it at its default.
            line.enabled = lineProvider.isEnabled(lineElement);
            storeMapperLine(line);
        }
        redraw();
    }

    /**
     * Stores a line for explicitly given ends without asking the provider for the ends or the
     * enabled state; drops use it. When either end is null, nothing is stored or redrawn.
     */
    public void createMapperLine(Object inputElement, Object lineElement, Object outputElement) {
        ITreeContentProvider inputTreeContentProvider = (ITreeContentProvider) inputTree.getContentProvider();
        ITreeContentProvider outputTreeContentProvider = (ITreeContentProvider) outputTree.getContentProvider();
        MapperLine line = createMapperLine(inputElement, lineElement, outputElement, inputTreeContentProvider,
                outputTreeContentProvider);
        if (line != null) {
            storeMapperLine(line);
            redraw();
        }
    }

    /**
     * Remove the given mapper line for the given element.
     */
    public void removeMapperLine(Object lineElement) {
        MapperLine old = this.lineElementToLine.get(lineElement);
        if (old != null) {
            removeStoredMapperLine(old);
        }
        // An identity comparison: the selection is cleared only when its first element is this
        // very object, so selections led by other lines stay as they are.
        if (this.selection.getFirstElement() == lineElement) {
            setSelection(StructuredSelection.EMPTY);
        }
        redraw();
    }

    @Override
    public Control getControl() {
        return canvas;
    }

    @Override
    public Object getInput() {
        return this.input;
    }

    public void setInput(Object input) {
        Object oldInput = this.input;
        this.input = input;
        // The provider learns the old and new input before refresh, so getLineElements already
        // sees the new input; with no provider set, refresh itself fails on the null provider.
        if (this.lineProvider != null) {
            this.lineProvider.inputChanged(this, oldInput, input);
        }
        refresh();
    }

    @Override
    public ISelection getSelection() {
        return this.selection != null ? this.selection : StructuredSelection.EMPTY;
    }

    /**
     * Unlike getSelection, this returns the field without the null fallback.
     */
    public IStructuredSelection getStructureSelection() {
        return this.selection;
    }

    public void setSelection(ISelection selection, boolean reveal) {
        // TODO only support iStructuredSelection for now
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection oldSelection = this.selection;
            IStructuredSelection newSelection = (IStructuredSelection) selection;
            if (!newSelection.isEmpty()) { // not empty
                // Only the first element is looked up; if it has no stored line, the whole
                // selection, including any further elements, becomes empty.
                MapperLine line = lineElementToLine.get(newSelection.getFirstElement());
                if (line == null) { // line does not exist (yet).
                    newSelection = StructuredSelection.EMPTY;
                } else if (reveal) { // reveal corresponding items in the trees
                    // A reveal can expand and scroll both trees, so the line is rebuilt afterwards
                    // to attach it to the now-visible items instead of the parent items it may
                    // have fallen back to.
                    inputTree.reveal(line.inputElement);
                    outputTree.reveal(line.outputElement);
                    refresh(line.lineElement);
                }
            }
            this.selection = newSelection;
            // The event fires even when the selection did not change; only the repaint below is
            // skipped in that case.
            fireSelectionChanged(new SelectionChangedEvent(this, this.selection));

            // oldSelection cannot be null here because the field starts as EMPTY and is only ever
            // set to non-null selections.
            if (!oldSelection.equals(this.selection)) {
                drawCanvasAsync();
                this.inputTree.getTree().redraw();
                this.outputTree.getTree().redraw();
            }
        }
    }

    /**
     * Chooses to use fast or fancy line rendering.
     * Fast rendering  uses straight lines while fancy rendering uses curved lines with arrows.
     */
    public void setRenderMode(boolean fancy) {
        boolean redraw = false;
        // Instances are compared, so asking for the mode already in use does nothing and triggers
        // no redraw.
        if (fancy && lineRenderer != fancyRenderer) {
            lineRenderer = fancyRenderer;
            redraw = true;
        } else if (!fancy && lineRenderer != fastRenderer) {
            lineRenderer = fastRenderer;
            redraw = true;
        }

        if (redraw) {
            redraw();
        }
    }

    public void setColors(Color lineColor, Color activeLineColor, Color collapsedLineColor,
                          Color validationMessageColor) {
        this.lineColor = lineColor;
        this.selectedLineColor = activeLineColor;
        this.collapsedLineColor = collapsedLineColor;
        // Both renderers are updated so that a later mode switch keeps the new colors.
        fancyRenderer.setColors(lineColor, activeLineColor, collapsedLineColor, validationMessageColor);
        fastRenderer.setColors(lineColor, activeLineColor, collapsedLineColor, validationMessageColor);
        redraw();
    }

    public void setTipMessage(String message) {
        this.tipMessage = message;
    }

    public void redraw() {
        // The trees are null before the first connect; the canvas always exists.
        if (inputTree != null) {
            inputTree.getTree().redraw();
        }
        if (outputTree != null) {
            outputTree.getTree().redraw();
        }
        canvas.redraw();
    }

    /**
     * Creates default editor menu. Clients may extend to add contributions.
     *
     * @return the generated menu manager
     */
    public MenuManager createMenu() {
        MenuManager menuMgnr = new MenuManager();
        // Each call creates a new context menu and replaces the canvas menu from any earlier call.
        canvas.setMenu(menuMgnr.createContextMenu(this.canvas));
        return menuMgnr;
    }

    /**
     * Updates the locations of mapper lines and populates the given list with
     * the ones that can be drawn (both input and output items are != null).
     */
    private void updateMapperLines(List<MapperLine> collector) {
        ITreeContentProvider inputTreeContentProvider = (ITreeContentProvider) inputTree.getContentProvider();
        ITreeContentProvider outputTreeContentProvider = (ITreeContentProvider) outputTree.getContentProvider();

        // Only lines whose input or output item is missing or disposed are re-resolved; other
        // lines keep their items and collapsed flag until a full rebuild.
        for (MapperLine line : this.lineElementToLine.values()) {
            if (line.inputItem == null || line.inputItem.isDisposed() || line.outputItem == null
                    || line.outputItem.isDisposed()) { // new or disposed
                // collapsed is cleared first and set again if either end has to fall back to a
                // parent item.
                line.collapsed = false;
                if (line.inputItem == null || line.inputItem.isDisposed()) { // new or disposed
                    // testFindItem yields null for elements the viewer has created no item for,
                    // such as children of a node that was never expanded.
                    line.inputItem = (TreeItem) inputTree.testFindItem(line.inputElement);
                    if (line.inputItem == null) { // old item missing
                        // find the visible parent
                        line.inputItem = findVisibleParentItem(inputTree, inputTreeContentProvider,
                                line.inputElement);
                        line.collapsed = true;
                    } else if (!isVisibleItem(line.inputItem)) {
                        line.inputItem = findVisibleParent(line.inputItem);
                        line.collapsed = true;
                    }
                }
                if (line.outputItem == null || line.outputItem.isDisposed()) { // new or disposed
                    line.outputItem = (TreeItem) outputTree.testFindItem(line.outputElement);
                    if (line.outputItem == null) { // old item missing
                        // find the visible parent
                        line.outputItem = findVisibleParentItem(outputTree, outputTreeContentProvider,
                                line.outputElement);
                        line.collapsed = true;
                    } else if (!isVisibleItem(line.outputItem)) {
                        line.outputItem = findVisibleParent(line.outputItem);
                        line.collapsed = true;
                    }
                }
            }
            // check if a valid connection exists
            if (line.inputItem != null && line.outputItem != null) {
                // Lines whose end resolved to no item on either side stay in the maps but are not
                // drawn this time.
                collector.add(line);
            }
        }
    }

    /**
     * Creates a new MapperLine for each model in the mapping model set.
     */
    private void computeMapperLines() {
        // The provider is called with the current input, which is null until setInput.
        List<?> lineElements = lineProvider.getLineElements(input);

        // find the associated nodes for each connection
        ITreeContentProvider inputTreeContentProvider = (ITreeContentProvider) inputTree.getContentProvider();
        ITreeContentProvider outputTreeContentProvider = (ITreeContentProvider) outputTree.getContentProvider();
        // Elements whose input or output element is null are skipped; when two elements share an
        // input element, inputToLine keeps the one stored last.
        for (Object lineElement : lineElements) {
            MapperLine line = createMapperLine(lineElement, inputTreeContentProvider, outputTreeContentProvider);
            if (line != null) {
                line.enabled = lineProvider.isEnabled(lineElement);
                storeMapperLine(line);
            }
        }
        // The flag is cleared only after the rebuild, so the first paint path that sees it
        // rebuilds and later paints reuse the maps.
        dirtyLines = false;
    }

    private MapperLine createMapperLine(Object inputElement, Object lineElement, Object outputElement,
                                        ITreeContentProvider inputTreeContentProvider,
                                        ITreeContentProvider outputTreeContentProvider) {
        MapperLine line = new MapperLine();
        line.lineElement = lineElement;
        line.inputElement = inputElement;
        line.outputElement = outputElement;

        // Both ends must be non-null for a line to exist; otherwise null is returned and callers
        // store nothing.
        if (line.inputElement != null && line.outputElement != null) { // direct mapping
            // Example: with elements root > a > b > c where only a has an item, c has no item, so
            // findVisibleParentItem climbs past b to a and the line is drawn to a, marked
            // collapsed.
            line.inputItem = (TreeItem) inputTree.testFindItem(line.inputElement);
            if (line.inputItem == null) { // missing
                // find the visible parent
                line.inputItem = findVisibleParentItem(inputTree, inputTreeContentProvider, line.inputElement);
                line.collapsed = true;
            } else if (!isVisibleItem(line.inputItem)) {
                line.inputItem = findVisibleParent(line.inputItem);
                line.collapsed = true;
            }
            line.outputItem = (TreeItem) outputTree.testFindItem(line.outputElement);
            if (line.outputItem == null) { // missing
                // find the visible parent
                line.outputItem = findVisibleParentItem(outputTree, outputTreeContentProvider, line.outputElement);
                line.collapsed = true;
            } else if (!isVisibleItem(line.outputItem)) {
                line.outputItem = findVisibleParent(line.outputItem);
                line.collapsed = true;
            }
            return line;
        }
        return null;
    }

    private MapperLine createMapperLine(Object lineElement, ITreeContentProvider inputTreeContentProvider,
                                        ITreeContentProvider outputTreeContentProvider) {
        return createMapperLine(lineProvider.getInputElement(lineElement), lineElement,
                lineProvider.getOutputElement(lineElement), inputTreeContentProvider, outputTreeContentProvider);
    }

    private void storeMapperLine(MapperLine line) {
        // Map.put overwrites, so each map holds at most one line per key; for shared ends the line
        // stored last wins.
        this.inputToLine.put(line.inputElement, line);
        this.outputToLine.put(line.outputElement, line);
        this.lineElementToLine.put(line.lineElement, line);
    }

    private void removeStoredMapperLine(MapperLine line) {
        this.inputToLine.remove(line.inputElement);
        this.outputToLine.remove(line.outputElement);
        this.lineElementToLine.remove(line.lineElement);
        // Paths are operating-system resources, so a removed line's path is disposed here to keep
        // it from leaking.
        if (line.path != null && !line.path.isDisposed()) {
            line.path.dispose();
        }
    }

    private void drawCanvas(GC gc) {
        // The rebuild is lazy: structure changes only set the flag, and whichever paint path runs
        // first does the work.
        if (dirtyLines) {
            clearMaps();
            computeMapperLines();
        }
        List<MapperLine> lines = new ArrayList<>();
        updateMapperLines(lines);

        // The tip appears when no line is drawable, even if the maps hold lines whose items could
        // not be resolved; the renderer is still called afterwards with the empty list.
        if (lines.isEmpty() && this.tipMessage != null) { // empty model
            drawMapperTip(gc);
        }
        // The renderer draws each edge and stores its path on the line, which selectLine and the
        // rubber-band selection later hit-test.
        lineRenderer.drawLineEdges(lines, inputTree, outputTree, canvas, gc,
                this.selection.toList());

        // Dragged lines are drawn only while a drag is active and a pointer position has been
        // recorded.
        if (!draggedLines.isEmpty() &&
                (lastMousePos.x != 0 || lastMousePos.y != 0)) {
            lineRenderer.drawDraggedLines(draggedLines, inputTree, outputTree, canvas, gc, lastMousePos);
        }

        // The width and height may be negative when the pointer moves up or left of the start
        // point; the rectangle still spans from the start to the current pointer.
        if (isDraggingSelection()) {
            gc.setForeground(collapsedLineColor);
            gc.setLineWidth(lineWidth);
            gc.setLineStyle(SWT.LINE_DASHDOT);
            gc.drawRectangle(mouseDragStartPos.x, mouseDragStartPos.y,
                    lastMousePos.x - mouseDragStartPos.x,
                    lastMousePos.y - mouseDragStartPos.y);
        }
    }

    private void drawMapperTip(GC gc) {
        Color greyColor = canvas.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
        gc.setAntialias(SWT.ON);
        gc.setForeground(greyColor);
        gc.setLineWidth(2);
        Rectangle bounds = canvas.getBounds();
        // Example: on a 400 by 300 canvas the center is (200,150); each text row is centered on
        // its own width and placed one font height below the previous one, starting at the
        // vertical center.
        int centerX = bounds.width / 2;
        int centerY = bounds.height / 2;
        String[] strLines = this.tipMessage.split("\n");
        for (int i = 0; i < strLines.length; i++) {
            String message = strLines[i];
            int width = FontUtil.getWidth(gc, message);
            gc.drawString(message, centerX - width / 2,
                    centerY + i * gc.getFontMetrics().getHeight());
        }
        Path path = new Path(gc.getDevice());
        // The curve runs from (cx-50, cy-5) up to (cx+30, cy-50), which for a 400 by 300 canvas is
        // (150,145) to (230,100), just above the text.
        path.moveTo(centerX - 50, centerY - 5);
        path.cubicTo(centerX, centerY - 5, centerX, centerY - 40,
                centerX + 30, centerY - 50);
        gc.drawPath(path);
        // The path is disposed right after drawing because it is only needed for this paint.
        path.dispose();

        // arrow head at the end of the curve
        int x0 = centerX + 30;
        int y0 = centerY - 50 - 4;
        int x1 = centerX + 30 + 12;
        int y1 = centerY - 50;
        int y2 = centerY - 50 + 4;
        gc.setBackground(greyColor);
        gc.fillPolygon(new int[]{x0, y0, x1, y1, x0, y2});
    }

    private void drawInputTreeLines(GC gc) {
        // Same lazy rebuild as in drawCanvas; the tree paint listeners call this, so lines may be
        // rebuilt from a tree paint before the canvas paints.
        if (dirtyLines) {
            clearMaps();
            computeMapperLines();
        }
        List<MapperLine> lines = new ArrayList<>();
        updateMapperLines(lines);
        // The selected line elements are passed so the renderer can highlight the starts of
        // selected lines.
        lineRenderer.drawLineStarts(lines, inputTree, gc, this.selection.toList());
    }

    private void drawOutputTreeLines(GC gc) {
        if (dirtyLines) {
            clearMaps();
            computeMapperLines();
        }
        List<MapperLine> lines = new ArrayList<>();
        updateMapperLines(lines);
        lineRenderer.drawLineEnds(lines, outputTree, gc, this.selection.toList());
    }

    /**
     * Keeps track of the selection of mapper lines, based on the current tree
     * selection.
     */
    private void handleTreeSelectionChanged(TreeViewer treeViewer, SelectionChangedEvent e) {
        if (treeViewer == this.inputTree) {
            // Only the first selected tree element is used; if several lines share it, the one
            // last stored in inputToLine is selected.
            Object inputSelection = treeViewer.getStructuredSelection().getFirstElement();
            if (inputSelection == null) {
                setSelection(StructuredSelection.EMPTY);
            }
            MapperLine line = this.inputToLine.get(inputSelection);
            if (line == null) {
                setSelection(StructuredSelection.EMPTY);
            } else {
                setSelection(new StructuredSelection(line.lineElement));
            }
            // The opposite tree is repainted so its line ends show the new highlight; the tree
            // that raised the event repaints on its own.
            this.outputTree.getTree().redraw();
        } else if (treeViewer == this.outputTree) {
            Object outputSelection = treeViewer.getStructuredSelection().getFirstElement();
            if (outputSelection == null) {
                setSelection(StructuredSelection.EMPTY);
            }
            MapperLine line = this.outputToLine.get(outputSelection);
            if (line == null) {
                setSelection(StructuredSelection.EMPTY);
            } else {
                setSelection(new StructuredSelection(line.lineElement));
            }
            this.inputTree.getTree().redraw();
        }
    }

    private void handleTreeDoubleClicked(DoubleClickEvent e) {
        revealSelectedLine((TreeViewer) e.getViewer());
    }

    private void handleTreeKeyEvent(KeyEvent e) {
        // The space key, on release, works like a double-click; any source other than the input
        // tree is treated as the output tree.
        if (e.keyCode == ' ') {
            if (e.getSource() == inputTree.getTree()) {
                revealSelectedLine(inputTree);
            } else {
                revealSelectedLine(outputTree);
            }
        }
    }

    private void handleTreeStructureChanged(Event e) {
        // The rebuild waits for the next paint, and the canvas repaint is queued with asyncExec so
        // that it runs after the current expand or collapse event has been handled.
        dirtyLines = true;
        drawCanvasAsync();
        if (e.widget == inputTree.getTree()) {
            outputTree.getTree().redraw();
        } else {
            inputTree.getTree().redraw();
        }
    }

    /**
     * Moves the scroll bar of the opposite tree viewer to reveal the previously
     * selected line side.
     */
    private void revealSelectedLine(TreeViewer treeViewer) {
        if (treeViewer == this.inputTree) {
            // Nothing happens when the tree has no selection or when the selected element has no
            // line.
            Object inputSelection = this.inputTree.getStructuredSelection().getFirstElement();
            if (inputSelection == null) {
                return;
            }
            MapperLine line = this.inputToLine.get(inputSelection);
            if (line != null) {
                // Only the opposite tree is scrolled, since the clicked tree already shows its
                // item; the line is then rebuilt against the revealed item.
                this.outputTree.reveal(line.outputElement);
                refresh(line.lineElement);
                this.outputTree.getTree().redraw();
            }
        } else if (treeViewer == this.outputTree) {
            Object outputSelection = this.outputTree.getStructuredSelection().getFirstElement();
            if (outputSelection == null) {
                return;
            }
            MapperLine line = this.outputToLine.get(outputSelection);
            if (line != null) {
                this.inputTree.reveal(line.inputElement);
                refresh(line.lineElement);
                this.inputTree.getTree().redraw();
            }
        }
    }

    private void paintInputTree(Event e) {
        // The tree paint draws the line starts, and the canvas is then asked to repaint so the
        // edges follow tree scrolling and expansion.
        drawInputTreeLines(e.gc);
        canvas.redraw();
    }

    private void paintOutputTree(Event e) {
        drawOutputTreeLines(e.gc);
        canvas.redraw();
    }

    private void drawCanvasAsync() {
        if (!canvas.isDisposed()) {
            // asyncExec queues the repaint on the UI thread to run after the current event instead
            // of painting right away.
            canvas.getDisplay().asyncExec(canvas::redraw);
        }
    }

    private void registerListeners() {
        // The paint listeners draw the in-tree parts of the lines; Expand and Collapse mark the
        // lines dirty.
        inputTree.getTree().addListener(SWT.Paint, inputTreePaintListener);
        outputTree.getTree().addListener(SWT.Paint, outputTreePaintListener);
        inputTree.getTree().addListener(SWT.Expand, treeListener);
        inputTree.getTree().addListener(SWT.Collapse, treeListener);
        outputTree.getTree().addListener(SWT.Expand, treeListener);
        outputTree.getTree().addListener(SWT.Collapse, treeListener);
        inputTree.addSelectionChangedListener(inputSelectionListener);
        outputTree.addSelectionChangedListener(outputSelectionListener);
        inputTree.addDoubleClickListener(treeDoubleClickListener);
        outputTree.addDoubleClickListener(treeDoubleClickListener);
        inputTree.getTree().addKeyListener(treeKeyListener);
        outputTree.getTree().addKeyListener(treeKeyListener);

        // dnd
        int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK |
                DND.DROP_DEFAULT;
        Transfer[] transferTypes = new Transfer[]{LocalSelectionTransfer.getTransfer()};
        inputTreeDragAdapter = new MapperDragAdapter(inputTree);
        outputTreeDragAdapter = new MapperDragAdapter(outputTree);
        inputTree.addDragSupport(operations, transferTypes,
                inputTreeDragAdapter);
        outputTree.addDragSupport(operations, transferTypes,
                outputTreeDragAdapter);
    }

    private void unregisterListeners() {
        // Both trees are null on the first connect, so there is nothing to remove then.
        if (inputTree != null) {
            inputTree.getTree().removeListener(SWT.Paint, inputTreePaintListener);
            inputTree.getTree().removeListener(SWT.Expand, treeListener);
            inputTree.getTree().removeListener(SWT.Collapse, treeListener);
            inputTree.removeSelectionChangedListener(inputSelectionListener);
            inputTree.removeDoubleClickListener(treeDoubleClickListener);
            inputTree.getTree().removeKeyListener(treeKeyListener);
        }
        if (outputTree != null) {
            outputTree.getTree().removeListener(SWT.Paint, outputTreePaintListener);
            outputTree.getTree().removeListener(SWT.Expand, treeListener);
            outputTree.getTree().removeListener(SWT.Collapse, treeListener);
            outputTree.removeSelectionChangedListener(outputSelectionListener);
            outputTree.removeDoubleClickListener(treeDoubleClickListener);
            outputTree.getTree().removeKeyListener(treeKeyListener);
        }
    }

    private void clearMaps() {
        this.inputToLine.clear();
        this.outputToLine.clear();
        // Paths are disposed before the maps are cleared because the lines are dropped along with
        // them.
        this.lineElementToLine.values().forEach(line -> {
            if (line.path != null && !line.path.isDisposed()) {
                line.path.dispose();
            }
        });
        this.lineElementToLine.clear();
    }

    /**
     * Returns the first parent item that is visible, <code>null</code> otherwise.
     */
    private TreeItem findVisibleParentItem(TreeViewer tree, ITreeContentProvider contentProvider, Object element) {
        // Climbs the content provider's parent chain until an ancestor has a tree item, then goes
        // up the item chain to the first visible item; a null parent yields null.
        Object parent = contentProvider.getParent(element);
        if (parent == null) {
            return null;
        }
        Widget item = tree.testFindItem(parent);
        // The viewer's input maps to the Tree widget itself, so reaching it means no ancestor has
        // an item.
        if (item instanceof Tree) { // root
            return null;
        } else if (item == null) { // not in the expanded tree, get the displayed parent
            return findVisibleParentItem(tree, contentProvider, parent);
        } else {
            // The ancestor's item may itself sit under a collapsed parent, so it is resolved
            // further upward.
            return findVisibleParent((TreeItem) item);
        }
    }

    private TreeItem findVisibleParent(TreeItem item) {
        if (isVisibleItem(item)) {
            return item;
        } else {
            TreeItem parentItem = item.getParentItem();
            // A top-level item is returned even when it is not visible, so for a non-null item
            // this never returns null.
            if (parentItem == null) {
                return item;
            }
            return findVisibleParent(parentItem);
        }
    }

    private boolean isVisibleItem(TreeItem item) {
        Rectangle bounds = item.getBounds();
        // Bounds equal to the all-zero rectangle count as hidden.
        if (bounds.equals(emptyBounds)) {
            return false;
        }
        TreeItem parentItem = item.getParentItem();
        if (parentItem == null) {
            return true;
        }
        // An item counts as visible only when every ancestor is expanded and neither it nor any
        // ancestor has all-zero bounds, which the recursion checks level by level.
        if (!parentItem.getExpanded()) {
            return false;
        } else {
            return isVisibleItem(parentItem);
        }
    }

    /* drag and drop */

    private void setLastMousePosition(Point pos) {
        // constrain the horizontal position to the canvas width
        pos.x = Math.max(Math.min(pos.x, canvas.getBounds().width), 0);
        // Example: with a canvas 200 wide, x of -15 becomes 0 and x of 250 becomes 200; y is kept
        // as given.
        lastMousePos = pos;
    }

    private boolean isDraggingSelection() {
        if (mouseDragStartPos != null) {
            return true;
        }
        return false;
    }

    private void stopDraggingSelection() {
        // Leaves rubber-band mode; lastMousePos keeps its last value.
        mouseDragStartPos = null;
    }

    private class CanvasMouseListener extends MouseAdapter implements DragDetectListener, MouseMoveListener {

        /**
         * Set by a double-click so the mouse-up that follows does not select again without reveal;
         * the finally block in mouseUp clears it after every release.
         */
        private boolean skipNextUpEvent;

        @Override
        public void mouseUp(MouseEvent e) {
            try {
                // A rubber-band drag ends on release by selecting the lines it touched; an
                // ordinary release selects the line under the pointer.
                if (isDraggingSelection()) {
                    selectLinesWithinSelection(e);
                    stopDraggingSelection();
                    MapperLineViewer.this.redraw();
                } else if (!skipNextUpEvent) {
                    selectLine(e, false);
                }
            } finally {
                skipNextUpEvent = false;
            }
        }

        @Override
        public void mouseDown(MouseEvent e) {
            // The right button selects on press so a context menu acts on the line under the
            // pointer.
            if (e.button == 3) { // right-click
                selectLine(e, false);
            }
        }

        @Override
        public void mouseDoubleClick(MouseEvent e) {
            // A double-click selects with reveal, which scrolls both trees to the line's ends.
            selectLine(e, true);
            skipNextUpEvent = true;
        }

        @Override
        public void mouseMove(MouseEvent e) {
            // Only a rubber-band drag updates the pointer here; tree drags update it through the
            // drop listeners.
            if (isDraggingSelection()) {
                MapperLineViewer.this.setLastMousePosition(new Point(e.x, e.y));
                MapperLineViewer.this.redraw();
            }
        }

        @Override
        public void dragDetected(DragDetectEvent e) {
            // Starting a rubber band sets both points to the same place, so the rectangle starts
            // out empty.
            mouseDragStartPos = new Point(e.x, e.y);
            lastMousePos = new Point(e.x, e.y);
            MapperLineViewer.this.redraw();
        }

        private void selectLinesWithinSelection(MouseEvent e) {
            List<Object> selectedLines = new ArrayList<>();
            // The rectangle is normalized: a start of (100,50) and a pointer at (40,90) give x 40,
            // y 50, width 60 and height 40.
            Rectangle selectionRect = new Rectangle(mouseDragStartPos.x > lastMousePos.x ?
                    lastMousePos.x : mouseDragStartPos.x,
                    mouseDragStartPos.y > lastMousePos.y ?
                            lastMousePos.y : mouseDragStartPos.y,
                    Math.abs(lastMousePos.x - mouseDragStartPos.x),
                    Math.abs(lastMousePos.y - mouseDragStartPos.y));
            for (MapperLine line : lineElementToLine.values()) {
                // Lines without a path have not been drawn yet and cannot be hit.
                if (line.path != null) {
                    Region testRegion = new Region();
                    // The path points, curve control points included, are truncated to ints and
                    // used as a polygon, so the test approximates the drawn curve.
                    float[] pathPoints = line.path.getPathData().points;
                    int[] points = new int[pathPoints.length];
                    for (int i = 0; i < points.length; i++) {
                        points[i] = (int) pathPoints[i];
                    }
                    testRegion.add(points);
                    if (testRegion.intersects(selectionRect)) {
                        selectedLines.add(line.lineElement);
                    }
                    // The region is an operating-system resource and is disposed on every pass.
                    testRegion.dispose();
                }
            }

            if (selectedLines.isEmpty()) {
                setSelection(StructuredSelection.EMPTY);
            } else {
                List<Object> list = new ArrayList<>(selection.toList());
                // With the primary modifier, each touched line is toggled in or out of the current
                // selection; without it, the touched lines replace the selection.
                boolean addToSelection = (e.stateMask & SWT.MOD1) != 0;
                if (addToSelection) { // keep the current selection and update with new items
                    for (Object lineElement : selectedLines) {
                        // remove selected items, add unselected ones
                        if (list.contains(lineElement)) {
                            list.remove(lineElement);
                        } else {
                            list.add(lineElement);
                        }
                    }
                } else { // replace the selection
                    list.clear();
                    list.addAll(selectedLines);
                }
                // setSelection keeps this list only if its first element still has a stored line.
                setSelection(new StructuredSelection(list));
            }
        }

        private void selectLine(MouseEvent e, boolean reveal) {
            boolean touchedLine = false;
            // A temporary GC is needed because Path.contains with outline true tests against the
            // GC's line width; it is disposed at the end.
            GC gc = new GC(canvas);
            // hide out of bounds
            int yLeft = canvas.getBounds().height - inputTree.getTree().getBounds().height;
            gc.setClipping(0, yLeft, canvas.getBounds().height, canvas.getBounds().height);
            gc.setLineStyle(SWT.LINE_SOLID);
            // The wider stroke makes thin lines easier to click: 2 + 2 = 4 pixels with the default
            // width.
            gc.setLineWidth(lineWidth + 2); // increase touchable area a bit
            // Modifier toggling is ignored for double-clicks, which always select a single line
            // with reveal.
            boolean addToSelection = ((e.stateMask & SWT.MOD1) != 0) && !reveal;
            boolean rightClick = e.button == 3;
            // Lines are tested in insertion order and the loop stops at the first hit, so where
            // lines overlap, the one stored earliest wins.
            for (MapperLine line : lineElementToLine.values()) {
                if (line.path != null && line.path.contains(e.x, e.y, gc, true)) {
                    if (addToSelection) {
                        List<Object> list = new ArrayList<>(selection.toList());
                        if (list.contains(line.lineElement)) {
                            if (!rightClick) {
                                list.remove(line.lineElement);
                            }
                        } else {
                            list.add(line.lineElement);
                        }
                        setSelection(new StructuredSelection(list));
                    } else {
                        List<Object> list = new ArrayList<>(selection.toList());
                        // A right-click on a line that is already selected keeps the whole
                        // selection, so a context menu applies to all selected lines.
                        if (!(list.contains(line.lineElement) && rightClick)) {
                            setSelection(new StructuredSelection(line.lineElement), reveal);
                        }
                    }
                    touchedLine = true;
                    break;
                }
            }
            // A left click on empty canvas clears the selection; a right click there keeps it.
            if (!touchedLine && !rightClick) {
                setSelection(StructuredSelection.EMPTY);
            }
            gc.dispose();
        }
    }

    /**
     * Draws curved edges, gradient line starts and arrow heads; each edge path it creates is kept
     * on its line for hit-testing.
     */
    private class FancyLineRenderer extends AbstractMapperLineRenderer {

        /**
         * Upper bound, in pixels, for the gradient at the start of a line.
         */
        protected static final int MAX_GRADIENT_WIDTH = 100;
        protected static final int ARROW_WIDTH = 12;
        protected static final int ARROW_HEIGHT = 4;
        protected static final int ARROW_OFFSET_X = 10;

        private FancyLineRenderer() {
        }

        @Override
        protected void drawLineStart(MapperLine line, GC gc, int treeWidth) {
            Rectangle inputBounds = line.inputItem.getBounds();
            int inputHeight = inputBounds.height;
            gc.setBackground(line.inputItem.getBackground());
            // The space between the end of the item and the tree's right edge.
            int remainingWidth = treeWidth - (inputBounds.x + inputBounds.width);
            int gradientWidth = MAX_GRADIENT_WIDTH;
            // Example: tree 300 wide, item ending at 250: remaining is 50 and |50 - 10| = 40 <
            // 100, so the gradient becomes 50 - 12 = 38; with 400 remaining it stays at 100.
            if (gradientWidth > Math.abs(remainingWidth - ARROW_OFFSET_X)) { // if width is not enough
                gradientWidth = remainingWidth - remainingWidth / 4;
            }
            int lineWidth = gc.getLineWidth();
            // The negative width makes the gradient run leftward from just past its end toward the
            // item. It is lineWidth tall and centered on the row middle, e.g. y 40 and height 20
            // give 40 - 10 + 20 = 50.
            gc.fillGradientRectangle(inputBounds.x + inputBounds.width + gradientWidth + 1,
                    inputBounds.y - inputHeight / 2 + inputHeight - lineWidth / 2,
                    -gradientWidth, lineWidth, false);
            // The straight part runs from the gradient's end to the tree's right edge, where the
            // canvas edge takes over.
            gc.drawLine(inputBounds.x + inputBounds.width + gradientWidth, inputBounds.y - inputHeight / 2 + inputHeight,
                    treeWidth, inputBounds.y - inputHeight / 2 + inputHeight);
        }

        @Override
        protected void drawLineEnd(MapperLine line, GC gc) {
            Rectangle outputBounds = line.outputItem.getBounds();
            int outputHeight = outputBounds.height;
            Rectangle imgBounds = line.outputItem.getImageBounds(0);
            // initialize for the arrow
            int x0 = outputBounds.x - ARROW_WIDTH - imgBounds.width;
            boolean offset = false;
            if (line.outputItem.getItems().length != 0) { // has children, need more space
                x0 -= ARROW_OFFSET_X;
                offset = true;
            }
            // With no room on the left, nothing is drawn here; drawLineEdge makes the same test
            // and draws the arrow on the canvas instead.
            if (x0 < 0) { // not enough space
                return;
            } else {
                int y1 = outputBounds.y - outputHeight / 2 + outputHeight;
                int y0 = y1 - ARROW_HEIGHT;
                int x1 = outputBounds.x - imgBounds.width - (offset ? ARROW_OFFSET_X : 0);
                int y2 = y1 + ARROW_HEIGHT;
                // The line starts at -10, left of the tree's client area, so it joins the canvas
                // edge without a gap.
                gc.drawLine(-ARROW_OFFSET_X, y1,
                        outputBounds.x - imgBounds.width - ARROW_WIDTH, y1);
                gc.fillPolygon(new int[]{x0, y0, x1, y1, x0, y2});
            }
        }

        @Override
        protected void drawLineEdge(MapperLine line, GC gc, Rectangle inputTreeBounds, Rectangle outputTreeBounds,
                                    Rectangle canvasBounds, int yLeftOffset, int yRightOffset, int inputScrollY,
                                    int outputScrollY) {
            Rectangle inputBounds = line.inputItem.getBounds();
            Rectangle outputBounds = line.outputItem.getBounds();
            int inputHeight = inputBounds.height;
            int outputHeight = outputBounds.height;

            int x1 = 0;
            // The row middle is shifted by the given offsets and scroll values into canvas
            // coordinates.
            int y1 = inputBounds.y - inputHeight / 2 + inputHeight + yLeftOffset - inputScrollY;
            int x2 = canvasBounds.width;
            int y2 = outputBounds.y - outputHeight / 2 + outputHeight + yRightOffset - outputScrollY;

            // Lines with both ends above the canvas or both below it are skipped and keep their
            // previous path.
            if ((y1 < 0 && y2 < 0) || ((y1 > canvasBounds.height) && (y2 > canvasBounds.height))) {
                return;
            }

            boolean drawArrow = false;
            Rectangle imgBounds = line.outputItem.getImageBounds(0);
            // initialize for the arrow
            int aX0 = outputBounds.x - ARROW_WIDTH - imgBounds.width;
            if (line.outputItem.getItems().length != 0) { // has children, need more space
                aX0 -= ARROW_OFFSET_X;
            }
            // Same space test as drawLineEnd; here x2 is pulled in by 12 so the curve ends at the
            // base of the arrow drawn on the canvas.
            if (aX0 < 0) {
                // not enough space in the output tree, draw the arrow on the canvas
                drawArrow = true;
                x2 -= ARROW_WIDTH;
            }

            Path path = new Path(gc.getDevice());
            if (y1 != y2) {
                path.moveTo(x1, y1);
                // Both control points sit at the canvas's horizontal center, at the start and end
                // heights, which gives an S curve; on a canvas 200 wide they are at x 100.
                int c1X = x1 + (canvasBounds.width / 2);
                int c2X = x1 + (canvasBounds.width / 2);
                int c1Y = y1;
                int c2Y = y2;
                path.cubicTo(c1X, c1Y, c2X, c2Y, x2, y2);
            } else {
                // Equal heights need no curve, so a straight segment is used.
                path.moveTo(x1, y1);
                path.lineTo(x2, y2);
            }
            gc.drawPath(path);

            // The old path is disposed and replaced, so each line owns one path and hit tests
            // follow the most recent drawing.
            if (line.path != null && !line.path.isDisposed()) {
                line.path.dispose();
            }

            line.path = path;

            if (drawArrow) {
                // Example: canvas 200 wide, y2 80: the triangle is (188,76), (200,80), (188,84),
                // pointing into the output tree.
                aX0 = canvasBounds.width - ARROW_WIDTH;
                int aY0 = y2 - ARROW_HEIGHT;
                int aX1 = canvasBounds.width;
                int aY2 = y2 + ARROW_HEIGHT;
                gc.fillPolygon(new int[]{aX0, aY0, aX1, y2, aX0, aY2});
            }

        }

        @Override
        protected void drawDraggedLine(MapperLine line, GC gc, Rectangle inputTreeBounds, Rectangle outputTreeBounds,
                                       Rectangle canvasBounds, int yLeftOffset, int yRightOffset, int inputScrollY,
                                       int outputScrollY, Point mousePos) {
            // A line dragged from the input side starts at the left canvas edge on the item's row
            // and ends at the pointer; one dragged from the output side starts at the right edge.
            int x1 = 0;
            int y1 = 0;
            int x2 = mousePos.x;
            int y2 = mousePos.y + yLeftOffset;
            // from the left hand side
            if (line.inputItem != null) {
                Rectangle inputBounds = line.inputItem.getBounds();
                int inputHeight = inputBounds.height;
                y1 = inputBounds.y - inputHeight / 2 + inputHeight + yLeftOffset - inputScrollY;
            }
            // from the right
            else if (line.outputItem != null) {
                Rectangle outputBounds = line.outputItem.getBounds();
                int outputHeight = outputBounds.height;
                x1 = canvasBounds.width;
                y1 = outputBounds.y - outputHeight / 2 + outputHeight + yRightOffset - outputScrollY;
            }
            if ((y1 < 0 && y2 < 0) || ((y1 > canvasBounds.height) && (y2 > canvasBounds.height))) {
                return;
            }
            // A zero horizontal span, such as the pointer clamped to the edge the line starts
            // from, draws nothing.
            if (x1 == x2) {
                return;
            }

            Path path = new Path(gc.getDevice());
            if (y1 != y2) {
                path.moveTo(x1, y1);
                int c1X = 0;
                int c2X = 0;
                int c1Y = y1;
                int c2Y = y2;
                // Example on a canvas 200 wide with the pointer at x 80: from the left, half is 40
                // and the control points sit at x 40; from the right, half is 60 and they sit at x
                // 140.
                int half = Math.abs(x1 - x2) / 2;
                if (x1 > x2) { // starting from the right
                    c1X = canvasBounds.width - half;
                    c2X = canvasBounds.width - half;
                } else {
                    c1X = half;
                    c2X = half;
                }
                path.cubicTo(c1X, c1Y, c2X, c2Y, x2, y2);
            } else {
                path.moveTo(x1, y1);
                path.lineTo(x2, y2);
            }
            gc.drawPath(path);

            // draw the arrow head
            if (x1 > x2) { // from the right
                gc.fillPolygon(new int[]{x1 - ARROW_OFFSET_X, y1 - 5,
                        x1 + 5 - 2, y1, x1 - ARROW_OFFSET_X, y1 + 5});
            } else { // from the left
                gc.fillPolygon(new int[]{x2 - ARROW_WIDTH + 4, y2 - 5,
                        x2 + 5, y2, x2 - ARROW_WIDTH + 4, y2 + 5});
            }
            // Dragged-line paths are not stored for hit-testing, so they are disposed at once.
            path.dispose();
        }
    }

    /**
     * Inherits the fancy renderer's drawLineEnd arrows but draws straight starts, edges and
     * dragged lines with no gradient or curve.
     */
    private class FastLineRenderer extends FancyLineRenderer {

        private FastLineRenderer() {
        }

        @Override
        protected void drawLineStart(MapperLine line, GC gc, int treeWidth) {
            Rectangle inputBounds = line.inputItem.getBounds();
            int inputHeight = inputBounds.height;
            gc.setBackground(line.inputItem.getBackground());
            // A plain line from the end of the item to the tree's right edge, with no gradient.
            gc.drawLine(inputBounds.x + inputBounds.width, inputBounds.y - inputHeight / 2 + inputHeight,
                    treeWidth, inputBounds.y - inputHeight / 2 + inputHeight);
        }

        @Override
        protected void drawLineEdge(MapperLine line, GC gc, Rectangle inputTreeBounds, Rectangle outputTreeBounds,
                                    Rectangle canvasBounds, int yLeftOffset, int yRightOffset, int inputScrollY,
                                    int outputScrollY) {
            Rectangle inputBounds = line.inputItem.getBounds();
            Rectangle outputBounds = line.outputItem.getBounds();
            int inputHeight = inputBounds.height;
            int outputHeight = outputBounds.height;

            int x1 = -1;
            int y1 = inputBounds.y - inputHeight / 2 + inputHeight + yLeftOffset - inputScrollY;
            int x2 = canvasBounds.width;
            int y2 = outputBounds.y - outputHeight / 2 + outputHeight + yRightOffset - outputScrollY;

            if ((y1 < 0 && y2 < 0) || ((y1 > canvasBounds.height) && (y2 > canvasBounds.height))) {
                return;
            }

            // Always straight; unlike the fancy renderer, no arrow is drawn on the canvas when the
            // output tree lacks room.
            Path path = new Path(gc.getDevice());
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);

            gc.drawPath(path);
            if (line.path != null && !line.path.isDisposed()) {
                line.path.dispose();
            }
            // Stored like the fancy path so that click and rubber-band selection work in both
            // modes.
            line.path = path;
        }

        @Override
        protected void drawDraggedLine(MapperLine line, GC gc, Rectangle inputTreeBounds, Rectangle outputTreeBounds,
                                       Rectangle canvasBounds, int yLeftOffset, int yRightOffset, int inputScrollY,
                                       int outputScrollY, Point mousePos) {
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            // from the left hand side
            if (line.inputItem != null) {
                Rectangle inputBounds = line.inputItem.getBounds();
                int inputHeight = inputBounds.height;
                x1 = 0;
                y1 = inputBounds.y - inputHeight / 2 + inputHeight + yLeftOffset - inputScrollY;
                x2 = mousePos.x;
                y2 = mousePos.y + yRightOffset;
            }
            // from the right
            else if (line.outputItem != null) {
                Rectangle outputBounds = line.outputItem.getBounds();
                int outputHeight = outputBounds.height;
                x1 = mousePos.x;
                y1 = mousePos.y + yLeftOffset;
                x2 = canvasBounds.width;
                y2 = outputBounds.y - outputHeight / 2 + outputHeight + yRightOffset - outputScrollY;
            }
            if ((y1 < 0 && y2 < 0) || ((y1 > canvasBounds.height) && (y2 > canvasBounds.height))) {
                return;
            }
            gc.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * The drag adapter for the tree viewers.
     */
    private class MapperDragAdapter extends DragSourceAdapter {

        private TreeViewer treeViewer;

        public MapperDragAdapter(TreeViewer treeViewer) {
            this.treeViewer = treeViewer;
        }

        @Override
        public void dragStart(DragSourceEvent event) {
            // A drag with an empty tree selection is cancelled.
            if (this.treeViewer.getSelection().isEmpty()) {
                event.doit = false; // cancel the drag event
                return;
            }

            // One half-open line per selected element; only the dragged side is set, and the drop
            // adapter uses the missing side to tell the direction.
            for (Object element : this.treeViewer.getStructuredSelection().toList()) {
                MapperLine line = new MapperLine();
                if (treeViewer == inputTree) {
                    line.inputElement = element;
                    line.inputItem = (TreeItem) this.treeViewer.testFindItem(element);
                } else {
                    line.outputElement = element;
                    line.outputItem = (TreeItem) this.treeViewer.testFindItem(element);
                }
                draggedLines.add(line);
            }

            // The list of half-open lines becomes the transfer selection that validateDrop and
            // performDrop read.
            LocalSelectionTransfer.getTransfer()
                    .setSelection(new StructuredSelection(draggedLines));
        }

        @Override
        public void dragFinished(DragSourceEvent event) {
            // Resetting the pointer to (0,0) also stops drawCanvas from drawing dragged lines.
            draggedLines.clear();
            setLastMousePosition(new Point(0, 0));
            canvas.redraw();
        }
    }

    /**
     * Tree drop handler that checks dragged half-open lines with the line factory and creates the
     * resulting line elements.
     */
    private class MapperDropAdapter extends ViewerDropAdapter {

        // The drop target element
        private Object target;

        protected MapperDropAdapter(TreeViewer treeViewer) {
            super(treeViewer);

        }

        @Override
        public void dragLeave(DropTargetEvent event) {
            // Messages set by validateDrop are cleared when the pointer leaves this tree, so a
            // message about this target does not stay on the line.
            super.dragLeave(event);
            // clear any message
            for (Object selection : ((IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection())
                    .toList()) {
                if (selection instanceof MapperLine) {
                    MapperLine line = (MapperLine) selection;
                    line.validationMessage = null;
                }
            }
        }

        @Override
        public void dragOver(DropTargetEvent event) {
            super.dragOver(event);
            // Drop event coordinates are display-relative; converting them to the canvas and
            // clamping x keeps the dragged line's free end at the canvas edge while the pointer is
            // over the tree.
            setLastMousePosition(canvas.toControl(new Point(event.x, event.y)));
            canvas.redraw();
        }

        @Override
        public boolean performDrop(Object data) {
            // A drop on empty tree space targets the viewer's input.
            if (this.target == null) {
                this.target = this.getViewer().getInput();
            }

            // dragging selection
            if (data instanceof IStructuredSelection) {
                boolean valid = false;
                // Copy counts only for drops on the output tree; link counts on either tree.
                boolean copy = ((this.getCurrentOperation() == DND.DROP_COPY)
                        && this.getViewer() == outputTree);
                boolean link = this.getCurrentOperation() == DND.DROP_LINK;

                for (Object selection : ((IStructuredSelection) data).toList()) {
                    if (selection instanceof MapperLine) { // validation
                        MapperLine line = (MapperLine) selection;
                        Object inputElement = line.inputElement;
                        Object outputElement = line.outputElement;
                        // A line dragged from the input tree has no output element, so leftToRight
                        // is true and the target fills the output side, and the other way round.
                        boolean leftToRight = line.outputElement == null;
                        // only update the broken side of the connection
                        if (line.outputElement == null) {
                            outputElement = this.target;
                        } else if (line.inputElement == null) {
                            inputElement = this.target;
                        }
                        // model change
                        if (lineFactory != null) {
                            line.validationMessage = lineFactory.validate(inputElement,
                                    outputElement, leftToRight, copy, link);
                            if (line.validationMessage != null) {
                                // A line that fails validation is skipped, but the other lines in
                                // the same drop are still processed.
                                continue;
                            }
                            Object editedLine = lineFactory.makeLineElement(inputElement,
                                    outputElement, leftToRight, copy, link);
                            if (editedLine != null) {
                                // The new line's ends are read back from the provider for the
                                // returned element, not taken from the dragged elements.
                                createMapperLine(lineProvider.getInputElement(editedLine),
                                        editedLine, lineProvider.getOutputElement(editedLine));
                                valid = true;
                            }
                        }
                    }
                }
                // True when at least one line element was created; always false without a line
                // factory.
                return valid;
            }
            return false;
        }

        @Override
        public boolean validateDrop(Object target, int operation, TransferData transferType) {
            if (target == null) {
                // Dropping on empty space validates against the viewer's input, the same fallback
                // performDrop uses.
                target = this.getViewer().getInput();
            }
            boolean valid = false;
            LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
            if (transfer.isSupportedType(transferType)) {
                ISelection selection = transfer.getSelection();
                if (selection instanceof IStructuredSelection) {
                    boolean copy = ((operation == DND.DROP_COPY)
                            && this.getViewer() == outputTree);
                    boolean link = operation == DND.DROP_LINK;
                    for (Object object : ((IStructuredSelection) selection).toList()) {
                        if (object instanceof MapperLine) { // validation
                            MapperLine line = (MapperLine) object;
                            // Remembered for performDrop, which uses it as the element filling the
                            // missing side.
                            this.target = target;
                            // If the dragged item comes from the same tree, then invalid
                            if ((line.inputItem != null
                                    && line.inputItem.getParent() == this.getViewer().getControl())) {
                                valid = false;
                                break;
                            }
                            if ((line.outputItem != null
                                    && line.outputItem.getParent() == this.getViewer().getControl())) {
                                valid = false;
                                break;
                            }
                            if (lineFactory != null) {
                                // Incomplete mapping.
                                // only check for the broken side
                                if (line.outputElement == null && ((line.validationMessage = lineFactory
                                        .validate(line.inputElement, target, true, copy, link)) == null)) {
                                    valid = true;
                                } else if (line.inputElement == null && ((line.validationMessage = lineFactory
                                        .validate(target, line.outputElement, false, copy, link)) == null)) {
                                    valid = true;
                                }
                            }
                        }
                    }
                }
            }
            return valid;
        }
    }

    /**
     * Canvas drop handler that only tracks the pointer and repaints, so dragged lines follow the
     * pointer across the canvas.
     */
    private class CanvasDropListener extends DropTargetAdapter {

        @Override
        public void dragOver(DropTargetEvent event) {
            // The converted, clamped position drives drawDraggedLines on the next canvas paint.
            setLastMousePosition(canvas.toControl(new Point(event.x, event.y)));
            canvas.redraw();
        }

        @Override
        public void dragLeave(DropTargetEvent event) {
            canvas.redraw();
        }

        @Override
        public void drop(DropTargetEvent event) {
            // A drop on the canvas makes no mapping; the repaint removes the dragged lines once
            // dragFinished has cleared them.
            canvas.redraw();
        }
    }
}
