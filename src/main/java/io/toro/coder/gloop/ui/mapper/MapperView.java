/*
 * Shows an editable mapping for the step selected in the active Gloop editor and keeps it in step
 * with that editor. Part-activation events install the editor's resolver and undo manager into
 * every mapper and content-assist adapter. Selection events adapt the selected object to a step
 * and ask the editor's GloopContextFactory for its context. A map step gets one mapper; an invoke
 * step gets an input/output mapper pair. Later context changes rebuild the mappers through a
 * delayed UI job. The focused tree or line viewer's selection is republished through the view's
 * own selection provider for menus and the property sheet.
 */
package io.toro.coder.gloop.ui.mapper;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.mapper.contentassist.DeclareGloopModelReferenceContentProposalProvider;
import io.toro.coder.gloop.ui.mapper.contentassist.DeclareGloopObjectContentProposalProvider;
import io.toro.coder.gloop.ui.mapper.contentassist.MapperMapPropertyTemplateProposalProvider;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.modelviewer.contentassist.GloopModelViewerContentAssistControlAdapter;
import io.toro.coder.gloop.ui.util.ContextActivatingFocusListener;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentAssistAdapter;
import io.toro.coder.ui.contentassist.ContentProposalCategory;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.template.ContentAssistTemplateAdapter;
import io.toro.coder.ui.control.tab.TabbedPropertySheetPage;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.coder.ui.util.listener.PartListener;
import io.toro.coder.ui.util.listener.SelectionProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;

@SuppressWarnings("restriction")
public class MapperView extends ViewPart implements ITabbedPropertySheetPageContributor {
	
	/**
	 * Outer stack for the whole view: its top control is either mapperComposite or the logo
	 * placeholder noActivePartComposite.
	 */
	private StackLayout stackLayout;
	private Composite noActivePartComposite;
	private Composite mapperComposite;
	private Composite partComposite;
	/**
	 * Holds the inner stack, whose top control selectionChanged sets to either
	 * mapStepMapperComposite or invokeStepMapperComposite; it stays null until the first step is
	 * shown.
	 */
	private Composite mapperStackComposite;
	private GloopMapper mapStepMapper;
	private StackLayout mapperStackLayout;
	private Composite mapStepMapperComposite;
	private Composite invokeStepMapperComposite;
	private GloopMapper inputMapper;
	private GloopMapper outputMapper;
	/**
	 * Shows the invoke step's name and image above the mapper pair; it is excluded from the layout
	 * while a map step is shown, because that mapper carries its own title.
	 */
	private CLabel stepLbl;
	
	private MapperPartListener partListener;
	/**
	 * Editor part whose resolver and undo manager are installed, or null when none is.
	 * selectionChanged only resets the view for selections coming from this part.
	 */
	private IWorkbenchPart lastActivePart;
	private SelectionProvider selectionProvider;
	/**
	 * Viewer the user last clicked or focused. getAdapter and setFocus use it to find the current
	 * mapper and tree; createMappers gives it a starting value.
	 */
	private Viewer activeViewer;
	private GloopResolver gloopResolver;
	/**
	 * Step currently shown. selectionChanged compares it by identity to skip rebuilding, and the
	 * update job rebuilds the context for it.
	 */
	private StepObservable<?> lastStep;
	/**
	 * Factory whose context-changed listener is attached; registerContextFactory keeps the
	 * listener on at most this one factory.
	 */
	private GloopContextFactory contextFactory;
	private ModelPropertyChangeListener contextListener;
	private ISelectionListener selectionListener;
	private UndoManager undoManager;
	/**
	 * Pending delayed context rebuild, or null. A new event cancels and replaces it, and dispose
	 * cancels it.
	 */
	private UIJob updateContextJob;
	/**
	 * Kept, along with the field below, so setActivePart can pass the editor's project to the
	 * reference proposal providers created in createMappers.
	 */
	private DeclareGloopModelReferenceContentProposalProvider mapStepReferenceContentProposalProvider;
	private DeclareGloopModelReferenceContentProposalProvider invokeStepReferenceContentProposalProvider;
	private ContentAssistAdapter mapStepMapperOutputContentAssistAdapter;
	private ContentAssistAdapter outputMapperOutputContentAssistAdapter;
	private IPartService partService;
	private ISelectionService selectionService;
	/**
	 * Becomes true after the first setFocus, which pulls the active editor's current selection
	 * once.
	 */
	private boolean activated;
	private IPropertyChangeListener themeListener;
	/**
	 * Configurer adapted from the editor part. setMapperVisible clears it, and the update job
	 * reuses it to reconfigure the mappers after a rebuild.
	 */
	private GloopMapperConfigurer mapperConfigurer;
	private ContentAssistAdapter mapStepMapperInputTreeContentAssistAdapter;
	private ContentAssistAdapter inputMapperInputTreeContentAssistAdapter;
	private ContentAssistAdapter inputMapperOutputTreeContentAssistAdapter;
	private ContentAssistAdapter outputMapperInputTreeContentAssistAdapter;

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		
		// Part and selection listeners are registered here, before any controls exist, and dispose
		// removes them from the same services.
		partService = site.getService(IPartService.class);
		partService.addPartListener(partListener = new MapperPartListener());
		
		// Register selection listener
		selectionListener = this::selectionChanged;
		selectionService = site.getService(ISelectionService.class);
		selectionService.addSelectionListener(selectionListener);
	
		// Register selection provider
		site.setSelectionProvider(selectionProvider = new SelectionProvider());
		
		// Listeners are stored in fields because each evaluation of a method reference makes a new
		// object, and removing a listener later needs the very instance that was added.
		contextListener = this::handleContextChanged;
		
		createActions(site.getActionBars());
		
		themeListener = this::handleThemeChanged;
		PlatformUI.getWorkbench().getThemeManager().addPropertyChangeListener(themeListener);
	}
	
	@Override
	public void dispose() {
		if (updateContextJob != null) {
			updateContextJob.cancel();
		}
		mapStepMapper.dispose();
		inputMapper.dispose();
		outputMapper.dispose();
		partService.removePartListener(partListener);
		selectionService.removeSelectionListener(selectionListener);
		// Passing null detaches the context listener from the current factory and leaves no
		// factory registered.
		registerContextFactory(null);
		
		PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(themeListener);
		
		super.dispose();
	}

	@Override
	public void createPartControl(Composite parent) {
		GridLayoutFactory.fillDefaults().applyTo(parent);
		
		partComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(partComposite);
		// The mappers are created first, so mapperComposite is the first child of the stack. The
		// placeholder is then placed on top until a step is selected.
		partComposite.setLayout(stackLayout = new StackLayout());
		
		createMappers(partComposite);
		
		noActivePartComposite = new Composite(partComposite, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(noActivePartComposite);
		GridLayoutFactory.fillDefaults().applyTo(noActivePartComposite);
		stackLayout.topControl = noActivePartComposite;
		
		Composite logoComposite = new Composite(noActivePartComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(logoComposite);
		GridDataFactory.swtDefaults().grab(true, true).align(SWT.CENTER, SWT.CENTER).applyTo(logoComposite);
		
		Label modelLogo = new Label(logoComposite, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(modelLogo);
		modelLogo.setImage(CoderUIPlugin.getImage(Images.MAPPER_BIG));
		
		IViewSite site = getViewSite();
		
		// Define the context menu for the map step mapper
		MenuManager menuMngr = mapStepMapper.getInputViewer().createMenu(false);
		// The group markers and separators are named slots that menu contributions registered for
		// this menu can target. Registering the menu with selectionProvider lets those
		// contributions see the selection this view publishes.
		menuMngr.add(new GroupMarker("gloopMapper.addPropertyAndMap"));
		menuMngr.add(new GroupMarker("gloopMapper.declarePropertyAndMap"));
		menuMngr.add(new Separator("gloopModelViewer.copyOnly"));
		menuMngr.add(new Separator("reference"));
		site.registerContextMenu(menuMngr, selectionProvider);
		
		menuMngr = mapStepMapper.getOutputViewer().createMenu(false);
		menuMngr.add(new GroupMarker("gloopMapper.declaredVariable"));
		menuMngr.add(new GroupMarker("gloopMapper.setStep"));
		menuMngr.add(new GroupMarker("gloopMapper.addPropertyAndMap"));
		menuMngr.add(new Separator("gloopModelViewer.copy"));
		menuMngr.add(new Separator("reference"));
		site.registerContextMenu(menuMngr, selectionProvider);
		
		// All three line viewers register their menus under this one id, so contributions to it
		// apply to every mapper's line area.
		site.registerContextMenu("io.toro.coder.gloop.ui.mapper.MapperView.mappers", 
				mapStepMapper.getLineViewer().createMenu(), selectionProvider);
		
		// Define the context menu for the input mapper
		menuMngr = inputMapper.getInputViewer().createMenu(false);
		// The invoke input mapper's input tree gets only copy and reference slots; no declare or
		// add slots are defined here.
		menuMngr.add(new Separator("gloopModelViewer.copyOnly"));
		menuMngr.add(new Separator("reference"));
		site.registerContextMenu(menuMngr, selectionProvider);
		
		menuMngr = inputMapper.getOutputViewer().createMenu(false);
		menuMngr.add(new GroupMarker("gloopMapper.setStep"));
		menuMngr.add(new GroupMarker("gloopMapper.addPropertyAndMap"));
		menuMngr.add(new Separator("gloopModelViewer.copyOnly"));
		menuMngr.add(new Separator("reference"));
		site.registerContextMenu(menuMngr, selectionProvider);
		
		site.registerContextMenu("io.toro.coder.gloop.ui.mapper.MapperView.mappers", 
				inputMapper.getLineViewer().createMenu(), selectionProvider);
				
		// Define the context menu for the output mapper
		menuMngr = outputMapper.getInputViewer().createMenu(false);
		// Same slots as the map step mapper's input tree menu.
		menuMngr.add(new GroupMarker("gloopMapper.addPropertyAndMap"));
		menuMngr.add(new GroupMarker("gloopMapper.declarePropertyAndMap"));
		menuMngr.add(new Separator("gloopModelViewer.copyOnly"));
		menuMngr.add(new Separator("reference"));
		site.registerContextMenu(menuMngr, selectionProvider);
		
		menuMngr = outputMapper.getOutputViewer().createMenu(false);
		menuMngr.add(new GroupMarker("gloopMapper.declaredVariable"));
		menuMngr.add(new GroupMarker("gloopMapper.setStep"));
		menuMngr.add(new Separator("gloopModelViewer.copy"));
		menuMngr.add(new Separator("reference"));
		site.registerContextMenu(menuMngr, selectionProvider);
		
		site.registerContextMenu("io.toro.coder.gloop.ui.mapper.MapperView.mappers", 
				outputMapper.getLineViewer().createMenu(), selectionProvider);
	}

	@Override
	public void setFocus() {
		// The selection listener only reports later changes, so on the first focus the active
		// editor's current selection is replayed through selectionChanged.
		if (!activated) {
			WorkbenchUtil.getActiveEditor().ifPresent(editor -> {
				if (editor.getSite().getSelectionProvider() != null)
					selectionChanged(editor, editor.getSite().getSelectionProvider().getSelection());
			});
			activated = true;
		}
		
		// Fall back to the input tree of the visible mapper
		if (!(activeViewer instanceof TreeViewer) || !activeViewer.getControl().setFocus()) {
			// Used when the active viewer is not a tree (for example the line viewer) or refuses
			// focus. The input tree of whichever mapper is on the inner stack gets focus; if
			// neither is on top yet, nothing is focused.
			if (mapperStackLayout.topControl == invokeStepMapperComposite)
				inputMapper.getInputViewer().getTree().setFocus();
			else if (mapperStackLayout.topControl == mapStepMapperComposite)
				mapStepMapper.getInputViewer().getTree().setFocus();
		}
	}
	
	@Override
	public String getContributorId() {
		// Ties the tabbed property sheet pages to this contributor id.
		return "io.toro.coder.gloop.ui.property.GloopPropertyContributor";
	}
	
	public GloopMapper getMapStepMapper() {
		return mapStepMapper;
	}

	public GloopMapper getInputMapper() {
		return inputMapper;
	}

	public GloopMapper getOutputMapper() {
		return outputMapper;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// A new tabbed property sheet page is created on every request.
		if (adapter == IPropertySheetPage.class) {
			return (T)new TabbedPropertySheetPage(this);
		}
		if (adapter == GloopResolver.class) {
			return (T)gloopResolver;
		}
		if (adapter == UndoManager.class) {
			return (T)undoManager;
		}
		// The mapper is found by checking whether activeViewer is one of that mapper's input tree,
		// output tree or line viewer. If none match, the request falls through to super.
		if (adapter == GloopMapper.class) {
			if (activeViewer == mapStepMapper.getInputViewer().getViewer() ||
					activeViewer == mapStepMapper.getOutputViewer().getViewer() ||
					activeViewer == mapStepMapper.getLineViewer())
				return (T)mapStepMapper;
			if (activeViewer == inputMapper.getInputViewer().getViewer() ||
					activeViewer == inputMapper.getOutputViewer().getViewer() ||
					activeViewer == inputMapper.getLineViewer())
				return (T)inputMapper;
			if (activeViewer == outputMapper.getInputViewer().getViewer() ||
					activeViewer == outputMapper.getOutputViewer().getViewer() ||
					activeViewer == outputMapper.getLineViewer())
				return (T)outputMapper;
		}
		// Only tree viewers map to a GloopModelViewer; when the line viewer is active, this falls
		// through to super.
		if (adapter == GloopModelViewer.class) {
			if (activeViewer == mapStepMapper.getInputViewer().getViewer())
				return (T)mapStepMapper.getInputViewer();
			if (activeViewer == mapStepMapper.getOutputViewer().getViewer())
				return (T)mapStepMapper.getOutputViewer();
			if (activeViewer == inputMapper.getInputViewer().getViewer())
				return (T)inputMapper.getInputViewer();
			if (activeViewer == inputMapper.getOutputViewer().getViewer())
				return (T)inputMapper.getOutputViewer();
			if (activeViewer == outputMapper.getInputViewer().getViewer())
				return (T)outputMapper.getInputViewer();
			if (activeViewer == outputMapper.getOutputViewer().getViewer())
				return (T)outputMapper.getOutputViewer();
		}
		return super.getAdapter(adapter);
	}
	
	private void createActions(IActionBars actionBars) {
		IToolBarManager toolBarManager = actionBars.getToolBarManager();
		
		ToggleLineRenderModeAction action = new ToggleLineRenderModeAction();
		// Starts checked. The overridden setChecked also sets the tooltip, and setChecked does not
		// call run.
		action.setChecked(true);
		toolBarManager.add(action);
	}
	
	private void createMappers(Composite parent) {
		mapperComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mapperComposite);
		GridLayoutFactory.fillDefaults().applyTo(mapperComposite);
		
		stepLbl = new CLabel(mapperComposite, SWT.NONE);
		stepLbl.setText("");
		GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).grab(true, false).applyTo(stepLbl);
		
		mapperStackComposite = new Composite(mapperComposite, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mapperStackComposite);
		
		mapperStackLayout = new StackLayout();
		mapperStackComposite.setLayout(mapperStackLayout);
		
		mapStepMapperComposite = new Composite(mapperStackComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(mapStepMapperComposite);
		// The map step mapper starts with an empty resolver. setActiveResolver replaces it once an
		// editor with a resolver is activated.
		mapStepMapper = new GloopMapper(mapStepMapperComposite, CoderGloopResolver.empty(), 8192);
		mapStepMapper.setData("Map Step Mapper");
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mapStepMapper);
		addMapperListeners(mapStepMapper);
		
		invokeStepMapperComposite = new Composite(mapperStackComposite, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(invokeStepMapperComposite);
		
		SashForm sashForm = new SashForm(invokeStepMapperComposite,  SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);
		
		// Receives whatever gloopResolver holds when the controls are built; setActiveResolver
		// later installs the editor's resolver into both invoke mappers.
		inputMapper = new GloopMapper(sashForm, gloopResolver, 16384);
		inputMapper.setData("Invoke Step Input Mapper");
		inputMapper.setTitle("Input", CoderUIPlugin.getImage(Images.INPUT));
		// Only the invoke input mapper's line provider is switched to use input lines.
		inputMapper.getLineProvider().setUseInputLines(true);
		addMapperListeners(inputMapper);
		
		outputMapper = new GloopMapper(sashForm, gloopResolver, 32768);
		outputMapper.setData("Invoke Step Output Mapper");
		outputMapper.setTitle("Output", CoderUIPlugin.getImage(Images.OUTPUT));
		addMapperListeners(outputMapper);

		// Splits the input and output mappers evenly across the sash.
		sashForm.setWeights(new int[] {50, 50});
		
		// Create the content assists
		ContentProposalCategory mapPropertyCategory = new ContentProposalCategory("mapProperty", 
				"Map Property Proposals", CoderUIPlugin.getImage(Images.MAP_STEP));
		// Category set for the output trees that offer declare proposals as well as map-property
		// proposals; the input trees only get mapPropertyCategory.
		Set<ContentProposalCategory> categories = ImmutableSet.of(
				new ContentProposalCategory("declareGloopObject", "Declare Gloop Property Proposals", 
						CoderUIPlugin.getImage(Images.STRING)),
				new ContentProposalCategory("declareModelReference", 
						"Declare Gloop Model Reference Proposals", 
						CoderUIPlugin.getImage(Images.MODEL)),
				mapPropertyCategory);
		
		// Input trees get a single map-property template provider with the boolean false; the
		// output-tree providers below pass true. The resolver is supplied through a lambda, so
		// each call reads the current field rather than the value at creation time.
		mapStepMapperInputTreeContentAssistAdapter = makeContentAssistAdapter(
				mapStepMapper.getInputViewer(), 
				ImmutableSet.of(new MapperMapPropertyTemplateProposalProvider(() -> gloopResolver, mapStepMapper, false, 
						0)),
				ImmutableSet.of(mapPropertyCategory));
		
		// The reference provider is assigned to a field inside the set literal, so setActivePart
		// can later give it the editor's project.
		Set<ContentProposalProvider> providers = ImmutableSet.of(
				new MapperMapPropertyTemplateProposalProvider(() -> gloopResolver, mapStepMapper, true, 
						0), 
				new DeclareGloopObjectContentProposalProvider(mapStepMapper, 1),
				mapStepReferenceContentProposalProvider = new DeclareGloopModelReferenceContentProposalProvider(
						mapStepMapper, null, 2));
		
		// The full provider set goes only on the map step mapper's output tree and on the invoke
		// output mapper's output tree, which are the sides where configureMappers may allow
		// declared properties.
		mapStepMapperOutputContentAssistAdapter = makeContentAssistAdapter(
				mapStepMapper.getOutputViewer(), providers, categories);
		
		inputMapperInputTreeContentAssistAdapter = makeContentAssistAdapter(
				inputMapper.getInputViewer(), 
				ImmutableSet.of(new MapperMapPropertyTemplateProposalProvider(() -> gloopResolver, inputMapper, false, 
						0)),
				ImmutableSet.of(mapPropertyCategory));
		
		inputMapperOutputTreeContentAssistAdapter = makeContentAssistAdapter(
				inputMapper.getOutputViewer(), 
				ImmutableSet.of(new MapperMapPropertyTemplateProposalProvider(() -> gloopResolver, inputMapper, true, 
						0)),
				ImmutableSet.of(mapPropertyCategory));
		
		outputMapperInputTreeContentAssistAdapter = makeContentAssistAdapter(
				outputMapper.getInputViewer(), 
				ImmutableSet.of(new MapperMapPropertyTemplateProposalProvider(() -> gloopResolver, outputMapper, false, 
						0)),
				ImmutableSet.of(mapPropertyCategory));
		
		// Mirrors the map step output providers, but targets outputMapper and stores its reference
		// provider in invokeStepReferenceContentProposalProvider.
		providers = ImmutableSet.of(
				new MapperMapPropertyTemplateProposalProvider(() -> gloopResolver, outputMapper, true, 0), 
				new DeclareGloopObjectContentProposalProvider(outputMapper, 1),
				invokeStepReferenceContentProposalProvider = new DeclareGloopModelReferenceContentProposalProvider(
						outputMapper, null, 2));
		
		outputMapperOutputContentAssistAdapter = makeContentAssistAdapter(
				outputMapper.getOutputViewer(), providers, categories);
		
		// Starts with the map step input tree so getAdapter and setFocus have a viewer before any
		// click or focus event.
		activeViewer = mapStepMapper.getInputViewer().getViewer();
	}
	
	private ContentAssistAdapter makeContentAssistAdapter(
			GloopModelViewer viewer, 
			Set<ContentProposalProvider> providers, 
			Set<ContentProposalCategory> categories) {
		// Each adapter starts with its own DefaultUndoManager; setActiveResolver swaps in the
		// editor's undo manager.
		ContentAssistAdapter adapter = new ContentAssistAdapter(
				viewer.getTree(), 
				new DefaultUndoManager(),
				new GloopModelViewerContentAssistControlAdapter(viewer), 
				providers,
				KeyStroke.getInstance(46));
		// Copies the category set into an array for addCategories.
		adapter.addCategories(categories.toArray(new ContentProposalCategory[0]));
		// A template adapter is given the same providers, so template proposals chosen in this
		// adapter are handled.
		adapter.addContentAssistListener(new ContentAssistTemplateAdapter(adapter, providers));
		return adapter;
	}
	
	private void handleThemeChanged(PropertyChangeEvent e) {
		// Recolors all three mappers on a full theme switch, or on any property whose name
		// contains "gloop" in any letter case. The null check keeps toLowerCase from failing on a
		// null property name.
		if ("CHANGE_CURRENT_THEME".equals(e.getProperty()) || (e.getProperty() != null && e.getProperty().toLowerCase().contains("gloop"))) {
			mapStepMapper.setColors(CoderUIPlugin.getColors());
			inputMapper.setColors(CoderUIPlugin.getColors());
			outputMapper.setColors(CoderUIPlugin.getColors());
		}
	}

	private void setMapperVisible(boolean visible) {
		// The configurer is cleared on every switch. selectionChanged calls this before adapting a
		// new configurer, so that order must be kept.
		mapperConfigurer = null;
		if (visible) {
			// Display the mappers
			stackLayout.topControl = mapperComposite;
		} else {
			// Display the "no active editor" screen if there are no models
			stackLayout.topControl = noActivePartComposite;
		}
		// StackLayout only shows the new top control after a layout pass.
		partComposite.layout();
	}

	/**
	 * The resolver and undo manager are pushed to all three mappers and all six content-assist
	 * adapters. The undo manager is passed as given, even if the part does not adapt to
	 * UndoManager.
	 */
	private void setActiveResolver(GloopResolver gloopResolver, UndoManager undoManager) {
		this.gloopResolver = gloopResolver;
		this.undoManager = undoManager;
		mapStepMapper.setGloopResolver(gloopResolver);
		mapStepMapper.setUndoManager(undoManager);
		inputMapper.setGloopResolver(gloopResolver);
		inputMapper.setUndoManager(undoManager);
		outputMapper.setGloopResolver(gloopResolver);
		outputMapper.setUndoManager(undoManager);
		mapStepMapperInputTreeContentAssistAdapter.setUndoManager(undoManager);
		mapStepMapperOutputContentAssistAdapter.setUndoManager(undoManager);
		outputMapperInputTreeContentAssistAdapter.setUndoManager(undoManager);
		outputMapperOutputContentAssistAdapter.setUndoManager(undoManager);
		inputMapperInputTreeContentAssistAdapter.setUndoManager(undoManager);
		inputMapperOutputTreeContentAssistAdapter.setUndoManager(undoManager);
	}
	
	private void setActiveViewer(Viewer viewer) {
		activeViewer = viewer;
		ISelection selection = viewer.getSelection();
		// On the two output trees that can hold declared properties, an empty selection is
		// replaced by the viewer's input. Clicking empty space there therefore publishes the root
		// model instead of nothing.
		if (selection.isEmpty() && 
				(viewer == mapStepMapper.getOutputViewer().getViewer() ||
				viewer == outputMapper.getOutputViewer().getViewer())) {
			selection = new StructuredSelection(viewer.getInput());
		}
		selectionProvider.setSelection(selection);
	}

	private void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Selections published by this view itself are ignored, so republishing them cannot loop
		// back into a rebuild.
		if (part == this)
			return;
		
		// The part is activated first, so the editor's resolver is installed before a context is
		// built from its selection.
		setActivePart(part);
		
		if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
			Object object = ((IStructuredSelection)selection).getFirstElement();
			// A selected map line stands for the step that owns it.
			if (object instanceof MaplineStepObservable) {
				object = ((MaplineStepObservable)object).getParent();
			}
			// Anything that does not adapt to a step becomes null here.
			object = Adapters.adapt(object, StepObservable.class);
			// The same step as last time causes no rebuild. This also returns when both are null,
			// so a non-step selection while nothing is shown skips the reset below.
			if (lastStep == object) {
				// Skip refreshing
				return;
			}
			// The context comes from the part that sent the selection; with no factory or no step,
			// it stays the empty array.
			GloopContextFactory contextFactory = part.getAdapter(GloopContextFactory.class);
			GloopModelObservable[] context = GloopContextFactory.EMPTY;
			if (contextFactory != null) {
 				if (object != null) {
 					context = contextFactory.makeContext(object);
 				}
			}
			// The mapper is shown only for map and invoke steps whose context has at least two
			// models: index 0 is the input side and index 1 the output side.
			if (context.length >= 2 && (object instanceof MapStepObservable || object instanceof InvokeStepObservable)) {
				registerContextFactory(contextFactory);
				setMapperVisible(true);
				StepObservable<?> step = (StepObservable<?>)object;
				lastStep = step;
				// For example, a map step with a two-model context puts context[0] on the mapper's
				// left and context[1] on its right, and the inner stack shows
				// mapStepMapperComposite.
				if (step instanceof MapStepObservable) {
					MapStepObservable mapStep = (MapStepObservable)step;
					setContextForStep(mapStep, context);
					
					// The map step's name and image go in the mapper's own title, so the separate
					// step label is excluded.
					mapStepMapper.setTitle(contextFactory.getName(object), contextFactory.getImage(object));
					mapperStackLayout.topControl = mapStepMapperComposite;
					GridUtil.exclude(stepLbl);
				} else {
					InvokeStepObservable<?> invokeStep = (InvokeStepObservable<?>)step;
					setContextForStep(invokeStep, context);
					
					// The invoke step's name and image go on the shared label above the input and
					// output mappers.
					stepLbl.setText(contextFactory.getName(object));
					stepLbl.setImage(contextFactory.getImage(object));
					mapperStackLayout.topControl = invokeStepMapperComposite;
					GridUtil.include(stepLbl);
				}
				
				// The configurer is adapted from the sending part each time and is also kept for
				// the update job.
				mapperConfigurer = Adapters.adapt(part, GloopMapperConfigurer.class);
				configureMappers(mapperConfigurer, step);
				
				// Both composites are laid out, because the inner stack's top control and the
				// label's inclusion both changed.
				mapperStackComposite.layout();
				mapperComposite.layout();
				return;
			}
		}
		// A selection that shows nothing resets the view only when it comes from the installed
		// editor. Selections from other parts leave the current mapper in place.
		if (lastActivePart == part) {
			// Reset active state
			lastStep = null;
			setMapperVisible(false);
		}
	}
	
	private void setActivePart(IWorkbenchPart part) {
		// Repeated activation of the installed part is ignored, so its resolver is not pushed
		// again.
		if (part == null || part == this || (lastActivePart != null && lastActivePart == part))
			return;
		
		// Only editors change the installed resolver; activating a view keeps the current editor's
		// mapping on screen.
		if (part instanceof EditorPart) {
			GloopResolver gloopResolver = part.getAdapter(GloopResolver.class);
			UndoManager undoManager = part.getAdapter(UndoManager.class);
			// An editor without a resolver clears all state, cancels any pending rebuild and shows
			// the placeholder.
			if (gloopResolver != null) {
				lastActivePart = part;
				setActiveResolver(gloopResolver, undoManager);

				// The project is optional; without one, the reference providers keep their earlier
				// project.
				IProject project = part.getAdapter(IProject.class);
				if (project != null) {
					mapStepReferenceContentProposalProvider.setInstanceProject(project);
					invokeStepReferenceContentProposalProvider.setInstanceProject(project);
				}
			} else {
				// Reset active state
				lastStep = null;
				this.undoManager = null;
				this.gloopResolver = null;
				if (updateContextJob != null) {
					updateContextJob.cancel();
				}
				lastActivePart = null;
				setMapperVisible(false);
			}
		}
	}
	
	private void addMapperListeners(GloopMapper mapper) {
		// Track any focus changes on the input mapper to adjust active viewer/element
		mapper.getInputViewer().getViewer().getTree().addMouseListener(MouseListener.mouseDownAdapter(e -> setActiveViewer(mapper.getInputViewer().getViewer())));
		// A mouse down on the tree, focus on the tree or a click on its toolbar each make this
		// tree the active viewer.
		mapper.getInputViewer().getViewer().getTree().addFocusListener(FocusListener.focusGainedAdapter(e -> setActiveViewer(mapper.getInputViewer().getViewer())));
		mapper.getInputToolBar().getControl().addMouseListener(MouseListener.mouseDownAdapter(e -> setActiveViewer(mapper.getInputViewer().getViewer())));
		// Tree selections go through setModelViewerSelection, so an empty selection can fall back
		// to the tree's model.
		mapper.getInputViewer().getViewer().addSelectionChangedListener(e -> setModelViewerSelection(mapper.getInputViewer(), (IStructuredSelection)e.getSelection()));
		
		// Track any focus changes on the output mapper to adjust active viewer/element
		mapper.getOutputViewer().getViewer().getTree().addMouseListener(MouseListener.mouseDownAdapter(e -> setActiveViewer(mapper.getOutputViewer().getViewer())));
		mapper.getOutputViewer().getViewer().getTree().addFocusListener(FocusListener.focusGainedAdapter(e -> setActiveViewer(mapper.getOutputViewer().getViewer())));
		mapper.getOutputToolBar().getControl().addMouseListener(MouseListener.mouseDownAdapter(e -> setActiveViewer(mapper.getOutputViewer().getViewer())));
		mapper.getOutputViewer().getViewer().addSelectionChangedListener(e -> setModelViewerSelection(mapper.getOutputViewer(), (IStructuredSelection)e.getSelection()));
		
		// Track the line viewer as a possible selection provider
		mapper.getLineViewer().getControl().addMouseListener(MouseListener.mouseDownAdapter(e -> setActiveViewer(mapper.getLineViewer())));
		// Line viewer selections are republished as they are, with no fallback.
		mapper.getLineViewer().addSelectionChangedListener(e -> selectionProvider.setSelection(e.getSelection()));
		
		// Track focus changes for context and activate the mapper context instead
		ContextActivatingFocusListener focusListener = new ContextActivatingFocusListener(getSite().getService(IContextService.class), 
				"io.toro.coder.ui.contexts.CoderContext", "io.toro.coder.gloop.ui.contexts.GloopContext", "io.toro.coder.gloop.ui.contexts.InMapperContext");
		// One context-activating listener per mapper is shared by its input tree, line viewer and
		// output tree. Focusing any of them activates the listed contexts.
		mapper.getInputViewer().getTree().addFocusListener(focusListener);
		mapper.getLineViewer().getControl().addFocusListener(focusListener);
		mapper.getOutputViewer().getTree().addFocusListener(focusListener);
	}
	
	private void setModelViewerSelection(GloopModelViewer viewer, IStructuredSelection selection) {
		// An empty tree selection publishes the tree's root model instead; with no model, the
		// empty selection is published as is.
		if (selection.isEmpty() && viewer.getGloopModel() != null) {
			selectionProvider.setSelection(new StructuredSelection(viewer.getGloopModel()));
		} else {
			selectionProvider.setSelection(selection);
		}
	}
	
	private void registerContextFactory(GloopContextFactory contextFactory) {
		// The listener is removed from the old factory before switching, so re-registering the
		// same factory does not add the listener twice.
		if (this.contextFactory != null) {
			this.contextFactory.removeContextChangedListener(contextListener);
		}
		this.contextFactory = contextFactory;
		if (this.contextFactory != null) {
			this.contextFactory.addContextChangedListener(contextListener);
		}
	}

	private void handleContextChanged(ModelPropertyChangeEvent e) {
		// Events are handled only while a factory, an installed editor part and a shown step all
		// exist.
		if (contextFactory != null && lastActivePart != null &&
				lastStep != null) {
			
			if (e.getSource() instanceof DeclaredVariableObservable && !"targetPath".equals(e.getSourcePropertyName())) {
				// Declared input/output variables steps will call this when target paths change 
				// but that is done as part of adding a target path.  This message can be safely
				// ignored since the context editing step itself will also broadcast it.
				// Except with target paths on declared input/ouput variables, this allows
				// the mapper to handle that event instead of the context editing step.
				AbstractContextEditingStepObservable<?> contextStep = GloopUtil.getContextEditingStep(e.getSource());
				if (contextStep == lastStep) {
					return;
				}
			}

			// Context has changed any time the mapper context factory calls this. This is 
			// used to propogate changes to the mappers with different contexts for different 
			// step types.
			if (updateContextJob != null) {
				// A new event cancels the pending job, so a burst of events causes a single
				// rebuild. For example, three events 100 ms apart give one rebuild about 500 ms
				// after the third.
				updateContextJob.cancel();
			}
			
			updateContextJob = new UIJob(getSite().getShell().getDisplay(), "Update context") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					// State is checked again when the job runs, because during the delay the view
					// may be disposed, the step cleared or the factory detached.
					if (!monitor.isCanceled() && 
							!mapperStackComposite.isDisposed() && 
							lastStep != null && 
							gloopResolver != null && 
							contextFactory != null) {
						// The context is rebuilt at run time from lastStep, not taken from the
						// event.
						GloopModelObservable[] context = contextFactory.makeContext(lastStep);
						if (lastStep instanceof MapStepObservable) {
							setContextForStep((MapStepObservable)lastStep, context);
						} else if (lastStep instanceof InvokeStepObservable) {
							setContextForStep((InvokeStepObservable<?>)lastStep, context);
						}
						configureMappers(mapperConfigurer, lastStep);
						
						// The field is cleared only on success; a cancelled run leaves it for the
						// next event or dispose to cancel.
						updateContextJob = null;
						
						return Status.OK_STATUS;
					}
					// Reports cancellation when the monitor was cancelled or the state was no
					// longer valid.
					return Status.CANCEL_STATUS;
				}
			};
			
			// Waits 500 ms before running the rebuild.
			scheduleUpdateJob(updateContextJob, 500);
		}
	}

	private void setContextForStep(InvokeStepObservable<?> step, GloopModelObservable[] context) {
		// With fewer than two context models, the mappers are left unchanged.
		if (context.length < 2)
			return;

		// Only the outer trees' selection and expansion are saved: inputMapper's input tree and
		// outputMapper's output tree. setInput replaces their contents, and the paths are restored
		// afterwards.
		TreePath[] oldInputSelection = inputMapper.getInputViewer().getSelectionPaths();
		TreePath[] oldOutputSelection = outputMapper.getOutputViewer().getSelectionPaths();
		TreePath[] oldInputExpanded = inputMapper.getInputViewer().getExpandedPaths();
		TreePath[] oldOutputExpanded = outputMapper.getOutputViewer().getExpandedPaths();
		try {
			// Redraw is turned off on all six controls so the rebuild does not flicker; the
			// finally block turns it back on even if setInput throws.
			inputMapper.getInputViewer().getTree().setRedraw(false);
			inputMapper.getOutputViewer().getTree().setRedraw(false);
			outputMapper.getInputViewer().getTree().setRedraw(false);
			outputMapper.getOutputViewer().getTree().setRedraw(false);
			inputMapper.getLineViewer().getControl().setRedraw(false);
			outputMapper.getLineViewer().getControl().setRedraw(false);

			// The input mapper maps context[0] onto the step's input model, and the output mapper
			// maps the step's output model onto context[1].
			inputMapper.setInput(step, context[0], step.getInputModel());
			outputMapper.setInput(step, step.getOutputModel(), context[1]);
			inputMapper.getInputViewer().expand(oldInputExpanded);
			inputMapper.getInputViewer().select(oldInputSelection);
			outputMapper.getOutputViewer().expand(oldOutputExpanded);
			outputMapper.getOutputViewer().select(oldOutputSelection);
		} finally {
			// Redraw is turned back on before the refreshes, so the refreshed content is painted.
			inputMapper.getInputViewer().getTree().setRedraw(true);
			inputMapper.getOutputViewer().getTree().setRedraw(true);
			outputMapper.getInputViewer().getTree().setRedraw(true);
			outputMapper.getOutputViewer().getTree().setRedraw(true);
			inputMapper.getLineViewer().getControl().setRedraw(true);
			outputMapper.getLineViewer().getControl().setRedraw(true);
			
			// Every viewer is refreshed after each rebuild, including when it ends with an
			// exception.
			inputMapper.getInputViewer().getViewer().refresh();
			inputMapper.getOutputViewer().getViewer().refresh();
			outputMapper.getInputViewer().getViewer().refresh();
			outputMapper.getOutputViewer().getViewer().refresh();
			inputMapper.getLineViewer().refresh();
			outputMapper.getLineViewer().refresh();
		}
	}

	private void setContextForStep(MapStepObservable step, GloopModelObservable[] context) {
		// Same guard as the invoke version: at least two context models are needed.
		if (context.length < 2)
			return;
		
		// Selection and expansion of both map step trees are saved before setInput and restored
		// afterwards.
		TreePath[] oldInputSelection = mapStepMapper.getInputViewer().getSelectionPaths();
		TreePath[] oldOutputSelection = mapStepMapper.getOutputViewer().getSelectionPaths();
		TreePath[] oldInputExpanded = mapStepMapper.getInputViewer().getExpandedPaths();
		TreePath[] oldOutputExpanded = mapStepMapper.getOutputViewer().getExpandedPaths();
		try {
			// Redraw is turned off on the three map step controls and turned back on in the
			// finally block.
			mapStepMapper.getInputViewer().getTree().setRedraw(false);
			mapStepMapper.getOutputViewer().getTree().setRedraw(false);
			mapStepMapper.getLineViewer().getControl().setRedraw(false);

			// The map step maps context[0] directly onto context[1], with no step models in
			// between.
			mapStepMapper.setInput(step, context[0], context[1]);
			
			mapStepMapper.getInputViewer().expand(oldInputExpanded);
			mapStepMapper.getInputViewer().select(oldInputSelection);
			mapStepMapper.getOutputViewer().expand(oldOutputExpanded);
			mapStepMapper.getOutputViewer().select(oldOutputSelection);
		} finally {
			mapStepMapper.getInputViewer().getTree().setRedraw(true);
			mapStepMapper.getOutputViewer().getTree().setRedraw(true);
			mapStepMapper.getLineViewer().getControl().setRedraw(true);
			
			mapStepMapper.getInputViewer().getViewer().refresh();
			mapStepMapper.getOutputViewer().getViewer().refresh();
			mapStepMapper.getLineViewer().refresh();
		}
	}
	
	private void scheduleUpdateJob(UIJob job, long delay) {
		// A system job does not show in the progress UI; the delay is in milliseconds.
		job.setSystem(true);
		job.schedule(delay);
	}
	
	private void resetMappersConfig() {
		// Baseline before any configurer runs: declared properties are allowed on the map step and
		// invoke output mappers, not on the invoke input mapper, and all mappers are visible.
		mapStepMapper.setAllowDeclaredProperties(true);
		mapStepMapper.setVisible(true);
		inputMapper.setAllowDeclaredProperties(false);
		outputMapper.setAllowDeclaredProperties(true);
		inputMapper.setVisible(true);
		outputMapper.setVisible(true);
	}
	
	private void configureMappers(GloopMapperConfigurer mapperConfigurer, Object target) {
		// Resetting first keeps settings from an earlier configurer from carrying over to this
		// step.
		resetMappersConfig();
		if (mapperConfigurer != null) {
			// Stored so the update job can reapply the same configurer.
			this.mapperConfigurer = mapperConfigurer;
			if (target instanceof MapStepObservable) {
				mapperConfigurer.configureSimpleMapper(mapStepMapper, target);
				// Content assist on the output tree is enabled only if the configurer left
				// declared properties allowed.
				mapStepMapperOutputContentAssistAdapter.setEnabled(mapStepMapper.isAllowDeclaredProperties());
				mapStepMapper.getParent().layout();
			} else if (target instanceof InvokeStepObservable) {
				mapperConfigurer.configureInvokeMapper(inputMapper, outputMapper, target);
				outputMapperOutputContentAssistAdapter.setEnabled(outputMapper.isAllowDeclaredProperties());
				outputMapper.getParent().layout();
			}
		}
	}
	
	/**
	 * Handles only part activation and closing; selection changes come through the selection
	 * listener.
	 */
	private class MapperPartListener implements PartListener {

		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
			// getPart(false) does not restore a part that is not loaded yet and may return null,
			// which setActivePart ignores.
			IWorkbenchPart part = partRef.getPart(false);
			setActivePart(part);
		}
		
		@Override
		public void partClosed(IWorkbenchPartReference partRef) {
			// Only closing the installed editor clears the state and shows the placeholder.
			if (lastActivePart != null && lastActivePart == partRef.getPart(false)) {
				lastActivePart = null;
				lastStep = null;
				setMapperVisible(false);
			}
		}
		
	}
	
	/**
	 * A checkbox toolbar action that applies its checked state as the render mode of all three
	 * line viewers.
	 */
	private class ToggleLineRenderModeAction extends Action {
		
		public ToggleLineRenderModeAction() {
			super("Line Mode", Action.AS_CHECK_BOX);
			setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.MAPPER_LINE_MODE));
			setToolTipText("Toggle Fast Line Rendering Mode");
		}
		
		@Override
		public void run() {
			// The same render mode is applied to all three line viewers.
			mapStepMapper.getLineViewer().setRenderMode(isChecked());
			inputMapper.getLineViewer().setRenderMode(isChecked());
			outputMapper.getLineViewer().setRenderMode(isChecked());
		}
		
		@Override
		public void setChecked(boolean checked) {
			if (checked)
				setToolTipText("Toggle Fast Line Rendering Mode");
			else
				setToolTipText("Toggle Fancy Line Rendering Mode");
			super.setChecked(checked);
		}
		
	}

}
