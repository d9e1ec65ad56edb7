/*
 * Shows the input and output Gloop models of the active editor in two GloopModelViewers inside an
 * Eclipse view. A part listener passes each activated editor to setActivePart. If the editor
 * adapts to a GloopInputOutputProvider and a GloopResolver, the view registers a change listener
 * on that provider and pushes the models, resolver and undo manager into both viewers.
 * handleIOChanged keeps the viewers in step with later provider changes, preserving selection and
 * expansion. A StackLayout switches between a logo placeholder and the viewers composite. That
 * composite is a SashForm or a TabFolder, chosen by the layout type that init reads from the
 * memento, so init must run before createPartControl.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewerToolBar;
import io.toro.coder.gloop.ui.modelviewer.contentassist.GloopModelReferenceContentProposalProvider;
import io.toro.coder.gloop.ui.modelviewer.contentassist.GloopModelTemplateProposalProvider;
import io.toro.coder.gloop.ui.modelviewer.contentassist.GloopModelViewerContentAssistControlAdapter;
import io.toro.coder.gloop.ui.modelviewer.contentassist.GloopObjectContentProposalProvider;
import io.toro.coder.gloop.ui.modelviewer.dnd.GloopObjectDropAdapter;
import io.toro.coder.gloop.ui.modelviewer.dnd.GloopObjectPasteAdapter;
import io.toro.coder.gloop.ui.modelviewer.dnd.GloopPropertyDragAdapter;
import io.toro.coder.gloop.ui.util.ContextActivatingFocusListener;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentAssistAdapter;
import io.toro.coder.ui.contentassist.ContentProposalCategory;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.control.tab.TabbedPropertySheetPage;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.coder.ui.util.listener.PartListener;
import io.toro.coder.ui.util.listener.SelectionProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;

public class IOView extends ViewPart implements ITabbedPropertySheetPageContributor {

  public IOView() {}

  /**
   * AUTO picks horizontal or vertical from the sash size on every resize; TABBED puts each viewer
   * on its own tab instead of a sash.
   */
  public static enum ViewLayout {
    VERTICAL, HORIZONTAL, AUTO, TABBED;
    
    /**
     * createModelViewersPart tests membership in this set, so any layout outside it, currently
     * only TABBED, takes the TabFolder branch.
     */
    public static final EnumSet<ViewLayout> SASH_LAYOUTS = EnumSet.of(ViewLayout.VERTICAL, ViewLayout.HORIZONTAL, ViewLayout.AUTO);
  }
  
  /**
   * Memento key holding the enum constant name; getLayoutType reads it back with valueOf.
   */
  private static final String KEY_LAYOUT_TYPE = "layoutType";

  private GloopModelViewer inputModelViewer;
  private GloopModelViewer outputModelViewer;
  /**
   * The viewer last clicked or restored; setFocus, getAdapter and the empty-selection fallback in
   * setSelection all read it.
   */
  private GloopModelViewer activeModelViewer;

  /**
   * topControl is either noActivePartComposite or viewersComposite; setModelViewersVisible
   * switches it.
   */
  private StackLayout stackLayout;
  private Composite noActivePartComposite;
  private Composite partComposite;
  /**
   * Replaced, and the old one disposed, whenever createModelViewersPart runs again on a layout
   * change.
   */
  private Composite viewersComposite;

  private ViewLayout layoutType;

  private IOPartListener partListener;

  /**
   * The editor whose IO is shown; setActivePart uses it to skip repeated activation of the same
   * part, and partClosed uses it to detect closing that editor.
   */
  private IWorkbenchPart lastActivePart;

  private SelectionProvider selectionProvider;

  private GloopInputOutputProvider ioProvider;
  /**
   * Built once in init so the same reference can later be removed from the provider by
   * registerIOProvider.
   */
  private GloopInputOutputProvider.InputOutputChangedListener ioListener;

  private GloopResolver gloopResolver;
  private UndoManager undoManager;

  private ContentAssistAdapter inputContentAssistAdapter;
  private ContentAssistAdapter outputContentAssistAdapter;
  
  /**
   * Recreated by every createModelViewersPart call, so the instance project must be set again
   * after a layout change.
   */
  private GloopModelReferenceContentProposalProvider referenceContentProposalProvider;

  /**
   * The first setFocus pulls in the editor that is already active, since the part listener only
   * reacts to activations after init registered it.
   */
  private boolean activated;
  
  /**
   * Registers the part listener and site selection provider, and reads the layout before
   * createPartControl needs it.
   */
  public void init(IViewSite site, IMemento memento) throws PartInitException {
    super.init(site, memento);

    IPartService partService = site.getService(IPartService.class);
    partService.addPartListener(partListener = new IOPartListener());

    site.setSelectionProvider(selectionProvider = new SelectionProvider());

    ioListener = this::handleIOChanged;

    layoutType = getLayoutType(memento);
  }

  /**
   * Stores the enum name, e.g. "TABBED", which getLayoutType turns back into the constant.
   */
  public void saveState(IMemento memento) {
    memento.putString(KEY_LAYOUT_TYPE, layoutType.toString());
  }

  /**
   * registerIOProvider(null) detaches ioListener from the current provider so it no longer calls
   * into this disposed view.
   */
  public void dispose() {
    IPartService partService = getViewSite().getService(IPartService.class);
    partService.removePartListener(partListener);
    
    if (inputModelViewer != null) {
      inputModelViewer.dispose();
    }
    
    if (outputModelViewer != null) {
      outputModelViewer.dispose();
    }

    registerIOProvider(null);

    super.dispose();
  }

  /**
   * The placeholder is placed on top first; the viewers are built but stay hidden until
   * setActiveIO or handleIOChanged finds a model to show.
   */
  public void createPartControl(Composite parent) {
    GridLayoutFactory.fillDefaults().applyTo(parent);
    
    partComposite = new Composite(parent, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(partComposite);
    
    partComposite.setLayout(stackLayout = new StackLayout());

    noActivePartComposite = new Composite(partComposite, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(noActivePartComposite);
    GridLayoutFactory.fillDefaults().applyTo(noActivePartComposite);
    stackLayout.topControl = noActivePartComposite;
    
    Composite logoComposite = new Composite(noActivePartComposite, SWT.NONE);
    GridLayoutFactory.fillDefaults().applyTo(logoComposite);
    GridDataFactory.swtDefaults().grab(true, true).align(SWT.CENTER, SWT.CENTER).applyTo(logoComposite);
    
    Label modelLogo = new Label(logoComposite, SWT.NONE);
    GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(modelLogo);
    modelLogo.setImage(CoderUIPlugin.getImage(Images.MODEL_BIG));

    createModelViewersPart(partComposite, layoutType);

    // Gives activeModelViewer a value before any selection event, because setSelection
    // dereferences it.
    setActiveModelViewer(inputModelViewer);
  }

  /**
   * Activates the current editor once, then gives keyboard focus to the active viewer's tree, or
   * the input tree if none is active.
   */
  public void setFocus() {
    if (!activated) {
      WorkbenchUtil.getActiveEditor().ifPresent(editor -> {
        setActivePart(editor);
      });
      
      activated = true;
    }

    if (activeModelViewer != null) {
      activeModelViewer.getTree().setFocus();
    } else {
      inputModelViewer.getTree().setFocus();
    }
  }

  public String getContributorId() {
    return "io.toro.coder.gloop.ui.property.GloopPropertyContributor";
  }

  /**
   * Each request for IPropertySheetPage builds a new page; the resolver and undo manager stay null
   * until an editor with an IO provider has been shown.
   */
  @SuppressWarnings("unchecked")
  public <T> T getAdapter(Class<T> adapter) {
    if (adapter == IPropertySheetPage.class) {
      return (T) new TabbedPropertySheetPage(this);
    } else if (adapter == GloopResolver.class) {
      return (T) gloopResolver;
    } else if (adapter == UndoManager.class) {
      return (T) undoManager;
    } else if (adapter == GloopModelViewer.class) {
      return (T) activeModelViewer;
    }
    return super.getAdapter(adapter);
  }

  public GloopModelViewer getInputViewer() {
    return inputModelViewer;
  }

  public GloopModelViewer getOutputViewer() {
    return outputModelViewer;
  }

  /**
   * Rebuilds both viewers in the new layout while carrying over their models, selection,
   * expansion, visibility and which one was active; setting the same layout returns at once.
   */
  public void setLayoutType(ViewLayout layoutType) {
    if (this.layoutType == layoutType) {
      return;
    }
    
    this.layoutType = layoutType;

    // All state is read before createModelViewersPart disposes the old viewers, since it cannot be
    // read afterwards.
    boolean modelViewersVisible = stackLayout.topControl == viewersComposite;
    boolean inputFocused = activeModelViewer == inputModelViewer;
    GloopModelObservable oldInput = inputModelViewer.getGloopModel();
    GloopModelObservable oldOutput = outputModelViewer.getGloopModel();
    TreePath[] oldInputSelection = inputModelViewer.getSelectionPaths();
    TreePath[] oldInputExpanded = inputModelViewer.getExpandedPaths();
    TreePath[] oldOutputSelection = outputModelViewer.getSelectionPaths();
    TreePath[] oldOutputExpanded = outputModelViewer.getExpandedPaths();

    createModelViewersPart(partComposite, layoutType);

    // New viewers start with an empty resolver and fresh undo managers, so the editor's ones are
    // applied again when an IO has been set.
    if (gloopResolver != null) {
      inputModelViewer.setGloopResolver(gloopResolver);
      inputModelViewer.setUndoManager(undoManager);
      outputModelViewer.setGloopResolver(gloopResolver);
      outputModelViewer.setUndoManager(undoManager);
      inputContentAssistAdapter.setUndoManager(undoManager);
      outputContentAssistAdapter.setUndoManager(undoManager);
      inputContentAssistAdapter.setEnabled(oldInput != null);
      outputContentAssistAdapter.setEnabled(oldOutput != null);
    }
    // The reference proposal provider was just recreated without a project, so the last editor's
    // project is set on it again.
    if (lastActivePart != null) {
      IProject project = lastActivePart.getAdapter(IProject.class);
      if (project != null) {
        referenceContentProposalProvider.setInstanceProject(project);
      }
    }

    inputModelViewer.setGloopModel(oldInput);
    inputModelViewer.select(oldInputSelection);
    inputModelViewer.expand(oldInputExpanded);
    
    outputModelViewer.setGloopModel(oldOutput);
    outputModelViewer.select(oldOutputSelection);
    outputModelViewer.expand(oldOutputExpanded);

    // If the viewers were on top, topControl still points at the disposed old composite and must
    // be moved to the new one; otherwise the placeholder stays.
    if (modelViewersVisible) {
      setModelViewersVisible(modelViewersVisible);
    }
    // Restores the active viewer, which also republishes its selection to the site.
    if (inputFocused) {
      setActiveModelViewer(inputModelViewer);
    } else {
      setActiveModelViewer(outputModelViewer);
    }
  }

  /**
   * Disposes any previous viewers first, then builds the container, both viewers and their content
   * assist adapters in one pass.
   */
  private void createModelViewersPart(Composite parent, ViewLayout layoutType) {
    if (viewersComposite != null) {
      viewersComposite.dispose();
      inputModelViewer.dispose();
      outputModelViewer.dispose();
    }
    
    if (ViewLayout.SASH_LAYOUTS.contains(layoutType)) {
      // HORIZONTAL maps to SWT.HORIZONTAL; VERTICAL and AUTO both start as SWT.VERTICAL, and AUTO
      // corrects it below.
      SashForm modelViewersSash =
          new SashForm(parent, (layoutType == ViewLayout.HORIZONTAL ? SWT.HORIZONTAL : SWT.VERTICAL));
      GridDataFactory.fillDefaults().grab(true, true).applyTo(modelViewersSash);

      
      inputModelViewer = createModelViewer(modelViewersSash, "Input", "input");
      outputModelViewer = createModelViewer(modelViewersSash, "Output", "output");
  
      // On first creation the size is usually 0x0, so computeBestOrientation returns vertical (0 /
      // 2 > 0 is false) until the first resize event corrects it.
      if (layoutType == ViewLayout.AUTO) {
        modelViewersSash.addControlListener(new ControlAdapter() {
          @Override
          public void controlResized(ControlEvent e) {
            Point size = modelViewersSash.getSize();
            
            modelViewersSash.setOrientation(computeBestOrientation(size));
            modelViewersSash.requestLayout();
          }
        });
        
        Point size = modelViewersSash.getSize();
        modelViewersSash.setOrientation(computeBestOrientation(size));
        modelViewersSash.requestLayout();
      }
      
      // Splits the sash evenly between input and output.
      modelViewersSash.setWeights(new int[] { 50, 50 });

      viewersComposite = modelViewersSash;
    } else {
      // Tabbed viewers get no header label (null icon), since the tab text already names them.
      TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
      
      TabItem inputTab = new TabItem(tabFolder, SWT.NONE);
      inputTab.setText("Input");
      inputModelViewer = createModelViewer(tabFolder, "Input", null);
      // The viewer's parent is viewerComposite and its grandparent is the outer composite, which
      // is the direct child of the TabFolder that a tab item can hold.
      inputTab.setControl(inputModelViewer.getParent().getParent());
      
      TabItem outputTab = new TabItem(tabFolder, SWT.NONE);
      outputTab.setText("Output");
      outputModelViewer = createModelViewer(tabFolder, "Output", null);
      outputTab.setControl(outputModelViewer.getParent().getParent());

      viewersComposite = tabFolder;
    }
    
    // Both adapters share these provider instances, so setInstanceProject on the reference
    // provider affects input and output completion alike.
    @SuppressWarnings("unchecked")
    Set<ContentProposalProvider> providers =
        ImmutableSet.of(new GloopObjectContentProposalProvider(0),
            new GloopModelTemplateProposalProvider(1),
            referenceContentProposalProvider = new GloopModelReferenceContentProposalProvider(null, 2));

    Set<ContentProposalCategory> categories =
        ImmutableSet.of(
            new ContentProposalCategory("gloopObject", "Gloop Object Proposals",
                CoderUIPlugin.getImage(Images.STRING)),
            new ContentProposalCategory("modelTemplate", "Gloop Model Template Proposals",
                CoderUIPlugin.getImage(Images.MODEL_TYPE)),
            new ContentProposalCategory("modelReference", "Gloop Model Reference Proposals",
                CoderUIPlugin.getImage(Images.MODEL)));

    // content assist is triggered by the '.' key
    inputContentAssistAdapter =
        new ContentAssistAdapter(inputModelViewer.getTree(), new DefaultUndoManager(),
            new GloopModelViewerContentAssistControlAdapter(inputModelViewer),
            providers, KeyStroke.getInstance('.'));
    // Each adapter starts with its own DefaultUndoManager; setActiveIO and setLayoutType replace
    // it with the editor's undo manager.
    outputContentAssistAdapter =
        new ContentAssistAdapter(outputModelViewer.getTree(), new DefaultUndoManager(),
            new GloopModelViewerContentAssistControlAdapter(outputModelViewer),
            providers, KeyStroke.getInstance('.'));

    // Both adapters get the same three categories, so proposals are grouped the same way in either
    // viewer.
    categories.forEach(category -> {
      inputContentAssistAdapter
          .addCategory(category);
      outputContentAssistAdapter
          .addCategory(category);
      });
  }

  /**
   * Builds composite → optional CLabel header → viewerComposite → toolbar plus viewer, and wires
   * activation, focus contexts, selection, drag, drop, paste and context menu.
   */
  private GloopModelViewer createModelViewer(Composite parent, String title, String iconName) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().applyTo(composite);
    
    if (iconName != null) {
      CLabel label = new CLabel(composite, SWT.NONE);
      label.setText(title);
      // iconName doubles as the image key passed to CoderUIPlugin.getImage.
      label.setImage(CoderUIPlugin.getImage(iconName));
      GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(label);
    }

    Composite viewerComposite = new Composite(composite, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(viewerComposite);
    GridLayoutFactory.fillDefaults().margins(0, 0).spacing(0, 0).applyTo(viewerComposite);

    GloopModelViewerToolBar toolBar =
        new GloopModelViewerToolBar(viewerComposite, 62,
            getSite().getService(IMenuService.class));
    GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(toolBar);

    GloopModelViewer modelViewer =
        new GloopModelViewer(viewerComposite, CoderGloopResolver.empty(), 4096);
    // Tags the widget with a name such as "Input_modelViewer".
    modelViewer.setData(title + "_modelViewer");
    GridDataFactory.fillDefaults().grab(true, true).applyTo(modelViewer);
    modelViewer.setToolBar(toolBar);

    // A mouse down on either the toolbar or the tree makes this viewer the active one.
    MouseListener mouseListener = MouseListener.mouseDownAdapter(e -> {
      setActiveModelViewer(modelViewer);
    });

    toolBar.getControl().addMouseListener(mouseListener);
    modelViewer.getTree().addMouseListener(mouseListener);
    
    // While the tree has focus, the listener activates the three context ids given here.
    modelViewer.getTree().addFocusListener(new ContextActivatingFocusListener(
        getSite().getService(IContextService.class),
        "io.toro.coder.ui.contexts.CoderContext",
        "io.toro.coder.gloop.ui.contexts.GloopContext",
        "io.toro.coder.gloop.ui.contexts.EditingGloopModelContext"));

    // Every selection change is republished through setSelection; when the selection is empty, the
    // fallback uses the active viewer's model.
    modelViewer.getViewer().addSelectionChangedListener(e -> {
      setSelection(modelViewer.getStructuredSelection());
    });

    GloopPropertyDragAdapter.support(modelViewer);
    GloopObjectDropAdapter.support(modelViewer, false);
    modelViewer.addPasteAdapter(new GloopObjectPasteAdapter(modelViewer, false));

    MenuManager menuManager = modelViewer.createMenu(false, new Separator("gloopModelViewer.edit"),
        new Separator("gloopModelViewer.copy"), new Separator("reference"),
        new Separator("additions"));
    // The menu is registered under the editor's id, so menu contributions aimed at that editor
    // also appear in these viewers.
    getSite().registerContextMenu("io.toro.coder.gloop.ui.editor.GloopModelEditor", menuManager,
        modelViewer.getViewer());

    return modelViewer;
  }

  /**
   * Republishing the new viewer's selection makes the property sheet follow the switch at once.
   */
  private void setActiveModelViewer(GloopModelViewer modelViewer) {
    activeModelViewer = modelViewer;
    setSelection(modelViewer.getStructuredSelection());
  }

  /**
   * Pushes one editor's IO into both viewers. Content assist is enabled only for a viewer that has
   * a model. ioProvider must already be registered because the part name is read from it.
   */
  private void setActiveIO(GloopModelObservable input, GloopModelObservable output,
      GloopResolver gloopResolver, UndoManager undoManager) {
    this.gloopResolver = gloopResolver;
    this.undoManager = undoManager;

    inputModelViewer.setGloopResolver(gloopResolver);
    inputModelViewer.setGloopModel(input);
    inputModelViewer.setUndoManager(undoManager);
    inputContentAssistAdapter.setEnabled(input != null);
    
    outputModelViewer.setGloopResolver(gloopResolver);
    outputModelViewer.setGloopModel(output);
    outputModelViewer.setUndoManager(undoManager);
    outputContentAssistAdapter.setEnabled(output != null);

    inputContentAssistAdapter.setUndoManager(undoManager);
    outputContentAssistAdapter.setUndoManager(undoManager);
    
    setPartName(ioProvider.getName());
    
    // With neither model present the placeholder is shown; with at least one present the viewers
    // are shown.
    if (input == null && output == null) {
      setModelViewersVisible(false);
    } else {
      setModelViewersVisible(true);
    }
    
    IActionBars actionBars = getViewSite().getActionBars();
    actionBars.clearGlobalActionHandlers();
  }

  /**
   * Ignores null, this view itself, and re-activation of the part already shown. Only EditorPart
   * instances are handled, so activating another view leaves the display unchanged. An editor
   * needs both an IO provider and a resolver to be shown; the undo manager may be null.
   */
  private void setActivePart(IWorkbenchPart part) {
    if ((part == null) || (part == this)) {
      return;
    }
    
    if ((lastActivePart != null) && (lastActivePart == part)) {
      return;
    }

    if (part instanceof EditorPart) {
      GloopInputOutputProvider ioProvider =
          Adapters.adapt(part, GloopInputOutputProvider.class);
      GloopResolver gloopResolver = part.getAdapter(GloopResolver.class);
      UndoManager undoManager = part.getAdapter(UndoManager.class);

      if ((ioProvider != null) && (gloopResolver != null)) {
        lastActivePart = part;

        // Registered before setActiveIO because that method reads the provider's name.
        registerIOProvider(ioProvider);

        setActiveIO(ioProvider.getInput(), ioProvider.getOutput(), gloopResolver, undoManager);

        IProject project = part.getAdapter(IProject.class);
        if (project != null) {
          referenceContentProposalProvider.setInstanceProject(project);
        }
      } else {
        // An editor without Gloop IO hides the viewers rather than keeping the previous editor's
        // models on show.
        resetView();
      }
    }
  }

  /**
   * Only clears lastActivePart, restores the default title and shows the placeholder; viewer
   * models and the provider registration are left as they were.
   */
  private void resetView() {
    lastActivePart = null;

    setPartName("Input/Output");
    
    setModelViewersVisible(false);
  }

  /**
   * Moves ioListener from the old provider to the new one; passing null just detaches it.
   */
  private void registerIOProvider(GloopInputOutputProvider ioProvider) {
    if (this.ioProvider != null) {
      this.ioProvider.removeIOChangedListener(ioListener);
    }
    
    this.ioProvider = ioProvider;

    if (this.ioProvider != null) {
      this.ioProvider.addIOChangedListener(ioListener);
    }
  }

  /**
   * Paths are captured first because setGloopModel or refresh rebuilds tree items. A new model
   * instance is set; the same instance is only refreshed. The captured paths are then reapplied,
   * and visibility follows whether either model remains.
   */
  private void handleIOChanged() {
    setPartName(ioProvider.getName());

    TreePath[] inputSelectionPaths = inputModelViewer.getSelectionPaths();
    TreePath[] outputSelectionPaths = outputModelViewer.getSelectionPaths();

    TreePath[] inputExpandedPaths = inputModelViewer.getExpandedPaths();
    TreePath[] outputExpandedPaths = outputModelViewer.getExpandedPaths();

    GloopModelObservable input = ioProvider.getInput();
    if (input != inputModelViewer.getGloopModel()) {
      inputModelViewer.setGloopModel(input);
    } else {
      inputModelViewer.getViewer().refresh();
    }
    
    GloopModelObservable output = ioProvider.getOutput();
    if (output != outputModelViewer.getGloopModel()) {
      outputModelViewer.setGloopModel(output);
    } else {
      outputModelViewer.getViewer().refresh();
    }
    
    inputModelViewer.select(inputSelectionPaths);
    inputModelViewer.expand(inputExpandedPaths);
    
    outputModelViewer.select(outputSelectionPaths);
    outputModelViewer.expand(outputExpandedPaths);
    
    if (inputModelViewer.getGloopModel() == null && outputModelViewer.getGloopModel() == null) {
      setModelViewersVisible(false);
    } else {
      setModelViewersVisible(true);
    }
  }

  /**
   * An empty selection in a viewer with a model publishes the model itself, so the property sheet
   * still has a subject; otherwise the selection, possibly empty, is passed on unchanged.
   */
  private void setSelection(IStructuredSelection selection) {
    if (selection.isEmpty() && activeModelViewer.getGloopModel() != null) {
      selectionProvider.setSelection(new StructuredSelection(activeModelViewer.getGloopModel()));
    } else {
      selectionProvider.setSelection(selection);
    }
  }
  
  private void setModelViewersVisible(boolean visible) {
    if (visible) {
      stackLayout.topControl = viewersComposite;
    } else {
      stackLayout.topControl = noActivePartComposite;
    }
    
    // layout() is needed so StackLayout actually shows the new topControl.
    partComposite.layout();
  }

  /**
   * A null memento or a blank value gives HORIZONTAL; any other string goes to valueOf, which
   * throws IllegalArgumentException for a name that is not a constant.
   */
  private ViewLayout getLayoutType(IMemento memento) {
    if (memento == null) {
      return ViewLayout.HORIZONTAL;
    }
    
    String value = memento.getString(KEY_LAYOUT_TYPE);
    if (StringUtils.isBlank(value)) {
      return ViewLayout.HORIZONTAL;
    }
    
    return ViewLayout.valueOf(value);
  }
  
  /**
   * Horizontal only when half the width, by integer division, exceeds the height: 800x300 gives
   * 400 > 300, horizontal; 500x300 gives 250 > 300 false, vertical.
   */
  private int computeBestOrientation(Point size) {
    if ((size.x / 2) > size.y) {
      return SWT.HORIZONTAL;
    }
    
    return SWT.VERTICAL;
  }
  
  /**
   * Routes part activation into setActivePart and resets the view when the shown editor closes.
   */
  private class IOPartListener implements PartListener {
    @Override
    public void partActivated(IWorkbenchPartReference partRef) {
      // getPart(false) does not restore an unrestored part; a null result is ignored by
      // setActivePart.
      IWorkbenchPart part = partRef.getPart(false);

      setActivePart(part);
    }

    @Override
    public void partClosed(IWorkbenchPartReference partRef) {
      // Checks both the site id and the instance, so closing a different editor with the same id
      // does not reset the view.
      if ((lastActivePart != null) && (lastActivePart.getSite().getId().equals(partRef.getId()))
          && (lastActivePart == partRef.getPart(false))) {
        resetView();
      }
    }
  }
}
