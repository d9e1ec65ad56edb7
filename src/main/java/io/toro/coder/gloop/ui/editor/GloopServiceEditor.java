/*
 * Provides a two-page Eclipse editor for a .gloop service file: a JSON source page and a design
 * page that shows the service's steps in a tree viewer. On init, the file's document is
 * unmarshalled into an observable service model, and the resolver, validator, context factory,
 * mapper configurer and IO provider are all built around that one model. Edits to the model fire
 * "changed" events, which schedule a delayed job. That job marshals the model back into the editor
 * document and copies the text into the source page. Viewer state (active page, expanded paths,
 * comment visibility) is written to a memento and read back in createPages, so restoreState must
 * come before page creation.
 */
package io.toro.coder.gloop.ui.editor;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.AbstractInvocationHandler;
import com.google.common.reflect.Reflection;

import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.databind.model.validation.ValidationCycleListener;
import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.indexing.GloopResourceMetadataCache;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.ExpressionStepObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.debug.services.GloopBreakpointService;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.help.GloopServiceEditorHelpContextProvider;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.gloop.ui.mapper.GloopMapperConfigurer;
import io.toro.coder.gloop.ui.mapper.MapperView;
import io.toro.coder.gloop.ui.serviceviewer.BreakpointRuler;
import io.toro.coder.gloop.ui.serviceviewer.GloopInputOutputProvider;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceIOProvider;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewerToolBar;
import io.toro.coder.gloop.ui.serviceviewer.InvokeableGloopContextFactory;
import io.toro.coder.gloop.ui.serviceviewer.InvokeableGloopMapperConfigurer;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.GloopServiceViewerContentAssistControlAdapter;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.GloopStepContentProposalProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.StepTemplateContentProposalProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.block.BlockStepContentProposalProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.ffd.FlatFileDescriptorContentProposalProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.invoke.InvokeCodeContentProposalProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.invoke.InvokeFluxContentProposalProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.invoke.InvokeGloopContentProposalProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.logging.LoggingContentProprosalProvider;
import io.toro.coder.gloop.ui.serviceviewer.dnd.StepDragAdapter;
import io.toro.coder.gloop.ui.serviceviewer.dnd.StepDropAdapter;
import io.toro.coder.gloop.ui.serviceviewer.dnd.StepPasteAdapter;
import io.toro.coder.gloop.ui.serviceviewer.dnd.StepTextPasteAdapter;
import io.toro.coder.gloop.ui.serviceviewer.validation.GloopProblemMarkerValidationAdapter;
import io.toro.coder.gloop.ui.serviceviewer.validation.GloopServiceValidator;
import io.toro.coder.gloop.ui.util.ContextActivatingFocusListener;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentAssistAdapter;
import io.toro.coder.ui.contentassist.ContentProposalCategory;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.template.ContentAssistTemplateAdapter;
import io.toro.coder.ui.control.MenuFilter;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.tab.TabbedPropertySheetPage;
import io.toro.coder.ui.editor.AbstractCoderMultipageEditor;
import io.toro.coder.ui.quickfix.QuickFixAdapter;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.coder.ui.validation.TreeRulerRefreshValidationAdapter;
import io.toro.coder.ui.validation.ValidationRuler;
import io.toro.gloop.Gloop;
import io.toro.gloop.develop.model.GloopServiceDetails;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GloopServiceEditor
	extends AbstractCoderMultipageEditor
	implements IPersistableEditor, ITabbedPropertySheetPageContributor, IGotoMarker
{
	private static final Logger logger = LoggerFactory.getLogger(GloopServiceEditor.class);

	/**
	 * Memento keys written by saveState and read by the getStored* helpers when the pages are
	 * created.
	 */
	private static final String KEY_ACTIVE_PAGE = "activePage";
	private static final String KEY_EXPANDED_PATHS = "expandedPaths";
	private static final String KEY_SHOW_COMMENTS = "showComments";

	/**
	 * These indexes follow the order in which createPages adds the pages: source first, then
	 * design.
	 */
	public static final int SOURCE_PAGE_INDEX = 0;
	public static final int DESIGN_PAGE_INDEX = 1;

	private IFile gloopFile;
	private IDocument document;
	private UpdateDocumentJob updateDocumentJob;
	/**
	 * Every UpdateDocumentJob of this editor uses this rule as its scheduling rule.
	 */
	private ISchedulingRule updateDocumentRule = new MutexSchedulingRule(this);
	/**
	 * Registered only for the "changed" property in setUpGloopService; each model change restarts
	 * the delayed document update.
	 */
	private ModelPropertyChangeListener modelChangeListener = e -> scheduleDocumentUpdate();
	private CoderGloopResolver gloopResolver;

	private SourceViewer sourceViewer;
	private IMemento memento;
	private GloopServiceViewer gloopViewer;
	private GloopServiceViewerToolBar toolBar;
	private GloopServiceObservable gloopService;
	private BreakpointRuler breakpointRuler;
	private IEventBroker broker;
	private IHandlerService handlerService;
	/**
	 * Subscribed in init and unsubscribed in dispose, so it must stay the same instance for the
	 * editor's lifetime.
	 */
	private EventHandler breakpointToggledHandler = this::handleBreakpointToggled;

	private ContentAssistAdapter contentAssistAdapter;
	private GloopResourceMetadataCache metadataCache;
	private InvokeableGloopContextFactory contextFactory;
	private GloopServiceIOProvider ioProvider;
	private InvokeableGloopMapperConfigurer mapperConfigurer;
	private GloopServiceValidator gloopValidator;
	private GloopProblemMarkerValidationAdapter gloopProblemMarkerAdapter;
	private QuickFixAdapter quickFixAdapter;

	private IPropertyChangeListener preferenceListener = this::handlePreferencesChanged;
	/**
	 * Guava proxy built in the constructor and handed out by getAdapter for ITextEditor;
	 * TextEditorProxy decides which of its calls do anything.
	 */
	private ITextEditor textEditorProxy;

	/**
	 * Holds the last tooltip set by the validation listener, so getTitleToolTip can return the
	 * error summary instead of the default.
	 */
	private String toolTip;

	/**
	 * Both the metadata cache and the ITextEditor proxy are set up before init, because neither
	 * depends on the editor input.
	 */
	public GloopServiceEditor()
	{
		this.metadataCache = CoderServiceUtil.getBundleService(GloopResourceMetadataCache.class);
		this.textEditorProxy = Reflection.newProxy(ITextEditor.class, new TextEditorProxy());
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// Checked before super.init, so a non-file input is rejected before the site is set up.
		if(!(input instanceof IFileEditorInput))
			throw new PartInitException("The input must be an existing .gloop file");

		super.init(site, input);

		IFile file = ResourceUtil.getFile(input);
		if(file == null || !GloopUtil.isGloopServiceFile(file) || !file.exists())
			throw new PartInitException("The input file must be an existing .gloop file");

		gloopFile = file;

		try
		{
			document = editorSupport.createDocument(input);
		}
		catch(CoreException e)
		{
			throw new PartInitException(e.getStatus());
		}

		// The resolver must exist before setUpGloopService, because createGloopService installs it
		// on Gloop and passes it to the observable factory.
		gloopResolver = CoderGloopResolver.from(file);
		setUpGloopService();

		// These helpers capture the current model; handleEditorInputChanged repoints them when the
		// model is rebuilt.
		contextFactory = new InvokeableGloopContextFactory(gloopResolver, gloopService);
		mapperConfigurer = new InvokeableGloopMapperConfigurer(gloopResolver, gloopService);
		ioProvider = new GloopServiceIOProvider((AbstractGloopServiceObservable)gloopService);

		gloopValidator = new GloopServiceValidator(gloopResolver);
		gloopValidator.setInput(gloopService);
		// Kept in a field so a moved file can be retargeted in handleEditorInputChanged, and so
		// the quick-fix adapter can read its markers.
		gloopValidator.addValidationCycleListener(
			gloopProblemMarkerAdapter = new GloopProblemMarkerValidationAdapter(gloopFile));
		gloopValidator.addValidationCycleListener(new UpdateTitleValidationCycleListener());

		quickFixAdapter = new GloopServiceQuickFixAdaper();

		// The editor itself is the site's selection provider; gloopViewerSelectionChanged forwards
		// the tree's selection into it.
		site.setSelectionProvider(this);
		setPartName(FilenameUtils.getBaseName(file.getName()));

		broker = site.getService(IEventBroker.class);
		handlerService = site.getService(IHandlerService.class);

		broker.subscribe("coder/gloop/breakpointToggled", breakpointToggledHandler);

		// Removed again in dispose; handlePreferencesChanged keeps the viewer's step filters in
		// sync.
		GloopUIPlugin.getPreferences().addPropertyChangeListener(preferenceListener);
	}

	/**
	 * Adding the pages in this order fixes SOURCE_PAGE_INDEX and DESIGN_PAGE_INDEX; the active
	 * page comes from the memento given to restoreState, with the design page as the default.
	 */
	@Override
	protected void createPages()
	{
		createSourcePage();
		createDesignPage();
		setActivePage(getStoredActivePage());
	}

	/**
	 * When the input was not moved, its content changed, so the model is rebuilt, the undo history
	 * is cleared, the editor is marked clean and the viewer is reloaded with its old expansion and
	 * selection. When it was moved, only the file references and the service name are updated, and
	 * the model is kept.
	 */
	@Override
	protected void handleEditorInputChanged(IEditorInput input, IDocument document, boolean moved)
	{
		setInput(input);
		this.document = document;

		if(!moved)
		{
			setUpGloopService();
			flushUndoContext();
			setDirty(false);

			// Each helper is repointed to the new model object; without this they would keep
			// answering for the discarded one.
			contextFactory.setGloopService(gloopService);
			ioProvider.setGloopService((AbstractGloopServiceObservable)gloopService);
			mapperConfigurer.setGloopService(gloopService);

			if(gloopViewer != null)
			{
				// Paths are captured before the viewer is reset, because resetting its input drops
				// both expansion and selection.
				TreePath[] oldSelection = gloopViewer.getSelectionPaths();
				TreePath[] oldExpanded = gloopViewer.getExpandedPaths();

				gloopViewer.setGloopService(null);
				gloopViewer.setGloopService(gloopService);
				gloopValidator.setInput(gloopService);

				gloopViewer.expand(oldExpanded);

				// With nothing selected before, the service root is selected, so the editor's
				// selection and property sheet still have a target.
				if(oldSelection.length == 0)
					gloopViewer.getViewer().setSelection(new StructuredSelection(gloopService));
				else
					gloopViewer.select(oldSelection);
			}
		}
		else
		{
			gloopFile = ResourceUtil.getFile(input);
			setPartName(gloopFile.getName());
			breakpointRuler.setServiceFile(gloopFile);
			gloopProblemMarkerAdapter.setFile(gloopFile);

			// The resolver and the service name both follow the new location, because the service
			// name is derived from the file's namespace.
			gloopResolver.setFrom(gloopFile.getFullPath());
			gloopService.getGloopService().setName(CoderResourceUtil.getNamespace(gloopFile));
		}
	}

	/**
	 * A blank cached tooltip falls back to the default part tooltip.
	 */
	@Override
	public String getTitleToolTip()
	{
		if(StringUtils.isNotBlank(toolTip))
			return toolTip;

		return super.getTitleToolTip();
	}

	/**
	 * Caches the value before passing it on, so getTitleToolTip can return it later.
	 */
	@Override
	protected void setTitleToolTip(String toolTip)
	{
		this.toolTip = toolTip;
		super.setTitleToolTip(toolTip);
	}

	public IDocument getDocument()
	{
		return document;
	}

	public GloopServiceViewer getGloopServiceViewer()
	{
		return gloopViewer;
	}

	/**
	 * Looks up the step by its step line and map line. A mapline hit is replaced by its parent
	 * step, so the step that owns the line is what gets selected. No match leaves the selection
	 * unchanged. TextEditorProxy forwards ITextEditor.selectAndReveal calls here.
	 */
	public void selectAndReveal(int stepLine, int mapLine)
	{
		Optional<StepObservable<?>> step =
			GloopUtil.findStepByLine((InvokeableObservable)gloopService, stepLine, mapLine);

		step.ifPresent(s -> {
			if(s instanceof MaplineStepObservable)
				s = (StepObservable<?>)s.getParent();

			gloopViewer.getViewer().setSelection(new StructuredSelection(s));
			gloopViewer.getViewer().reveal(s);
		});
	}

	public void gotoMarker(IMarker marker)
	{
		try
		{
			if(marker.getType().equals("io.toro.coder.gloop.ui.marker.GloopProblem"))
			{
				int stepLineNumer =
					marker.getAttribute("io.toro.coder.gloop.ui.marker.stepLineNumber", -1);

				if(stepLineNumer >= 0)
				{
					Optional<StepObservable<?>> step = Optional.empty();

					int inputMaplineIndex =
						marker.getAttribute("io.toro.coder.gloop.ui.marker.inputMaplineIndex", -1);

					int outputMaplineIndex =
						marker.getAttribute("io.toro.coder.gloop.ui.marker.outputMaplineIndex", -1);

					if(inputMaplineIndex >= 0)
						step = GloopUtil.findStepByLine(
							(InvokeableObservable)gloopService, stepLineNumer, inputMaplineIndex);
					else if(outputMaplineIndex >= 0)
						step = GloopUtil.findStepByLine(
							(InvokeableObservable)gloopService, stepLineNumer, outputMaplineIndex);
					else
						step = GloopUtil.findStepByLine(
							(InvokeableObservable)gloopService, stepLineNumer, -1);

					if(step.isPresent())
					{
						gloopViewer.getViewer().setSelection(new StructuredSelection(step.get()));
						gloopViewer.getViewer().reveal(step.get());
					}
				}
			}
		}
		catch(CoreException e)
		{
			StatusManager.getManager().handle(e, "io.toro.coder.gloop.ui");
		}
	}

	/**
	 * Cancels any pending delayed update and marshals right away, so a save made within the 200 ms
	 * delay still writes the latest model.
	 */
	@Override
	protected void beforeSave(IProgressMonitor monitor)
	{
		if(updateDocumentJob != null)
			updateDocumentJob.cancel();

		updateDocument();
	}

	/**
	 * A new property sheet page is built on each request. The other adapters return this editor's
	 * model, resolver, file and helpers, and IProject is taken from the file.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter)
	{
		if(adapter == IPropertySheetPage.class)
			return (T)new TabbedPropertySheetPage(this);

		if(adapter == GloopServiceViewer.class)
			return (T)gloopViewer;
		else if(adapter == GloopServiceObservable.class)
			return (T)gloopService;
		else if(adapter == AbstractGloopServiceObservable.class)
			return (T)gloopService;
		else if(adapter == GloopResolver.class)
			return (T)gloopResolver;
		else if(adapter == GloopContextFactory.class)
			return (T)contextFactory;
		else if(adapter == GloopMapperConfigurer.class)
			return (T)mapperConfigurer;
		else if(adapter == GloopInputOutputProvider.class)
			return (T)ioProvider;
		else if(adapter == IFile.class)
			return (T)gloopFile;
		else if(adapter == IProject.class)
			return (T)gloopFile.getProject();
		else if(adapter == IResource.class)
			return (T)gloopFile;
		else if(adapter == ITextEditor.class)
			return (T)textEditorProxy;
		else if(adapter == IGotoMarker.class)
			return (T)this;
		else if(adapter == QuickFixAdapter.class)
			return (T)quickFixAdapter;
		else if(adapter == IContextProvider.class)
			return (T)new GloopServiceEditorHelpContextProvider(gloopViewer.getViewer());

		return super.getAdapter(adapter);
	}

	/**
	 * Focus goes to the design tree once it exists; before the pages are created this does
	 * nothing.
	 */
	@Override
	public void setFocus()
	{
		if(gloopViewer != null)
			gloopViewer.getTree().setFocus();
	}

	/**
	 * Each resource is null-checked because init can fail part way through, leaving later fields
	 * unset.
	 */
	@Override
	public void dispose()
	{
		if(broker != null)
			broker.unsubscribe(breakpointToggledHandler);

		if(gloopViewer != null)
			gloopViewer.dispose();

		if(gloopProblemMarkerAdapter != null)
			gloopProblemMarkerAdapter.dispose();

		if(gloopValidator != null)
			gloopValidator.dispose();

		GloopUIPlugin.getPreferences().removePropertyChangeListener(preferenceListener);

		if(gloopService != null)
			gloopService.removePropertyChangeListener(modelChangeListener);

		super.dispose();
	}

	/**
	 * Reads the viewer directly, so this depends on the design page having been created.
	 */
	@Override
	public void saveState(IMemento memento)
	{
		memento.putInteger(KEY_ACTIVE_PAGE, getActivePage());
		memento.putBoolean(KEY_SHOW_COMMENTS, gloopViewer.isShowComments());
		saveExpandedPath(memento);
	}

	/**
	 * Only stores the memento; createPages and createServiceViewer read it later through the
	 * getStored* helpers.
	 */
	@Override
	public void restoreState(IMemento memento)
	{
		this.memento = memento;
	}

	/**
	 * The tabbed property sheet page built in getAdapter uses this id to find its tabs.
	 */
	@Override
	public String getContributorId()
	{
		return "io.toro.coder.gloop.ui.property.GloopPropertyContributor";
	}

	/**
	 * The source viewer has its own document. Its text is copied from the editor document here,
	 * and updateDocument copies it again after each marshal.
	 */
	private void createSourcePage()
	{
		sourceViewer = SourceViewerFactory.makeJSONSourceViewer(
			getContainer(), true, 776);

		sourceViewer.getDocument().set(document.get());

		SourceViewerFactory.addBasicReadOnlySourceViewerActions(sourceViewer);

		int index = addPage(sourceViewer.getControl());
		setPageText(index, "Source");
	}

	/**
	 * The toolbar is created before the viewer because createServiceViewer hands it to the viewer.
	 * The initial selection is the service root. The context menu is registered on the site under
	 * the named groups, and then its validation action entries are filtered out.
	 */
	private void createDesignPage()
	{
		Composite designPageComposite = new Composite(getContainer(), 0);
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).applyTo(designPageComposite);
		toolBar = new GloopServiceViewerToolBar(
			designPageComposite, 6, getSite().getService(IMenuService.class));
		createServiceViewer(designPageComposite);
		setSelection(new StructuredSelection(gloopService));

		MenuManager menuManager = gloopViewer.createMenu(
			new Separator("gloopServiceViewer.edit"),
			new Separator("gloopServiceViewer.copy"),
			new Separator("reference"),
			new Separator("additions"));
		getSite().registerContextMenu(menuManager, this);

		MenuFilter.filter(menuManager, "ValidationAction");

		int index = addPage(designPageComposite);
		setPageText(index, "Design");
	}

	/**
	 * Step-filter flags start from the plugin preferences and are later kept current by
	 * handlePreferencesChanged. The model is set before restoreExpandedPaths, because expanding
	 * needs loaded elements. The breakpoint and validation rulers are added as tree ruler columns,
	 * and the validation ruler is refreshed after each validation cycle. Content assist is wired
	 * only for a model that is not read-only, which includes models that failed to parse.
	 */
	private void createServiceViewer(Composite parent)
	{
		gloopViewer = new GloopServiceViewer(parent, gloopResolver, 6);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(gloopViewer);

		IPreferenceStore preferences = GloopUIPlugin.getPreferences();
		gloopViewer.setShowMethodSignatures(
			preferences.getBoolean("stepFilter.methodSignatures"));

		gloopViewer.setShowNamedParameters(
			preferences.getBoolean("stepFilter.namedParameters"));

		gloopViewer.setShowGloovyScriptLines(
			preferences.getBoolean("stepFilter.gloovyScriptLines"));

		gloopViewer.setShowMaplines(
			preferences.getBoolean("stepFilter.mapLines"));

		gloopViewer.setGloopService(gloopService);
		gloopViewer.setUndoManager(this);

		gloopViewer.getViewer().addSelectionChangedListener(this::gloopViewerSelectionChanged);
		gloopViewer.getViewer().addDoubleClickListener(this::handleStepDoubleClicked);

		// While the tree has focus, these contexts are active, which enables the keybindings and
		// handlers scoped to editing a Gloop service.
		gloopViewer.getTree().addFocusListener(new ContextActivatingFocusListener(
			getSite().getService(IContextService.class),
			"io.toro.coder.ui.contexts.CoderContext",
			"io.toro.coder.gloop.ui.contexts.GloopContext",
			"io.toro.coder.gloop.ui.contexts.EditingGloopServiceContext"));

		breakpointRuler = new BreakpointRuler(
			this,
			CoderServiceUtil.getBundleService(GloopBreakpointService.class),
			gloopFile);

		gloopViewer.getTreeRuler().addRulerColumn(breakpointRuler);

		StepDragAdapter.support(gloopViewer);
		StepDropAdapter.support(gloopViewer);
		gloopViewer.addPasteAdapter(new StepPasteAdapter(gloopViewer));
		gloopViewer.addPasteAdapter(new StepTextPasteAdapter(gloopViewer));

		gloopViewer.setToolBar(toolBar);
		gloopViewer.setShowComments(getStoredShowComments());

		ValidationRuler validationRuler = new ValidationRuler(gloopValidator);
		validationRuler.setKeyProvider(gloopValidator.getKeyProvider());
		validationRuler.setParentAdvisor(gloopValidator.getParentAdvisor());
		gloopViewer.getTreeRuler().addRulerColumn(validationRuler);
		gloopValidator.addValidationCycleListener(
			new TreeRulerRefreshValidationAdapter(gloopViewer.getTreeRuler()));

		restoreExpandedPaths();

		if(!gloopService.isReadOnly())
			configureContentAssist(gloopFile.getProject());
	}

	/**
	 * The same immutable provider set is shared by the content assist adapter and the template
	 * listener, so both see the same proposals. Each category id added below groups the proposals
	 * of its matching provider in the popup.
	 */
	private void configureContentAssist(IProject project)
	{
		Set<ContentProposalProvider> proposalProviders = ImmutableSet.of(
			new GloopStepContentProposalProvider(0),
			new StepTemplateContentProposalProvider(project, contextFactory, 1),
			new BlockStepContentProposalProvider(1),
			new LoggingContentProprosalProvider(project, metadataCache, 1),
			new InvokeGloopContentProposalProvider(metadataCache, gloopResolver.getRoot(), 2),
			new InvokeCodeContentProposalProvider(metadataCache, gloopResolver.getRoot(), 3),
			new InvokeFluxContentProposalProvider(metadataCache, gloopResolver.getRoot(), 4),
			new FlatFileDescriptorContentProposalProvider(project, 5));

		contentAssistAdapter = new ContentAssistAdapter(
			gloopViewer.getTree(),
			this,
			new GloopServiceViewerContentAssistControlAdapter(gloopViewer),
			proposalProviders,
			KeyStroke.getInstance(46));

		contentAssistAdapter.addContentAssistListener(
			new ContentAssistTemplateAdapter(contentAssistAdapter, proposalProviders));

		contentAssistAdapter.addCategories(
			new ContentProposalCategory(
				"gloopStep",
				"Step Proposals",
				CoderUIPlugin.getImage(Images.MAP_STEP)),
			new ContentProposalCategory(
				"stepTemplate",
				"Step Templates",
				CoderUIPlugin.getImage(Images.FORK_STEP)),
			new ContentProposalCategory(
				"invokeGloop",
				"Invoke Gloop Proposals",
				CoderUIPlugin.getImage(Images.GLOOP)),
			new ContentProposalCategory(
				"invokeCode",
				"Invoke Code Proposals",
				CoderUIPlugin.getImage(Images.GROOVY)),
			new ContentProposalCategory(
				"invokeFlux",
				"Invoke Flux Proposals",
				CoderUIPlugin.getImage(Images.FLUX)),
			new ContentProposalCategory(
				"flatFileDescriptor",
				"Flat File Descriptor Proposals",
				CoderUIPlugin.getImage(Images.FFD)));
	}

	/**
	 * An empty document is treated as an empty JSON object. The resolver is installed globally on
	 * Gloop before unmarshalling. A parsed service is replaced by the metadata cache's version
	 * when that version holds a GloopService. A parse exception or a non-GloopService result falls
	 * back to a blank GloopService. The name is always reset to the file's namespace. The model is
	 * read-only if the file is read-only or parsing threw.
	 */
	private GloopServiceObservable createGloopService()
	{
		String documentContent = document.get();

		if(documentContent == null || documentContent.isEmpty())
			documentContent = "{\n}";

		GloopService gloopService = null;
		boolean unmarshallFailed = false;

		try
		{
			Gloop.setResolver(gloopResolver);
			AbstractGloopService abstractService = AbstractGloopService.unmarshall(documentContent);

			if(abstractService instanceof GloopService)
				gloopService = (GloopService)abstractService;
		}
		catch(Exception e)
		{
			logger.error("Failed to unmarshall file", e);
			unmarshallFailed = true;
		}

		// The metadata cache supplies a service with resolver metadata filled in; if no details
		// exist, the freshly parsed instance is kept and an error is logged.
		if(gloopService != null)
		{
			GloopServiceDetails serviceDetails = metadataCache.getGloopServiceDetails(gloopFile);

			if(serviceDetails != null)
			{
				serviceDetails.populateMetadata(gloopResolver);
				if(serviceDetails.getService() instanceof GloopService)
					gloopService = (GloopService)serviceDetails.getService();
			}
			else
			{
				logger.error(
					new StringBuilder()
						.append("Failed to retrieve Gloop service details for ")
						.append(getEditorInput().getName())
						.toString());
			}
		}
		else
		{
			gloopService = new GloopService();
			logger.error("Unmarshalled Gloop service file but was null");
		}

		gloopService.setName(CoderResourceUtil.getNamespace(gloopFile));
		GloopServiceObservable gloopServiceObservable = (GloopServiceObservable)GloopObservableFactory.make(gloopResolver, gloopService);
		// Only an exception sets unmarshallFailed, so a successfully parsed non-GloopService
		// result gives an editable blank service.
		gloopServiceObservable.setReadOnly(gloopFile.isReadOnly() || unmarshallFailed);
		return gloopServiceObservable;
	}

	/**
	 * The listener is detached from the old model before the new one is created, so a discarded
	 * model can no longer schedule document updates.
	 */
	private void setUpGloopService()
	{
		if(gloopService != null)
			gloopService.removePropertyChangeListener(
				"changed", modelChangeListener);

		gloopService = createGloopService();
		gloopService.addPropertyChangeListener("changed", modelChangeListener);
	}

	/**
	 * Debounces model changes. Each call cancels the pending job and schedules a new one 200 ms
	 * later, so three edits within 100 ms result in a single marshal, after the last edit.
	 */
	private void scheduleDocumentUpdate()
	{
		if(updateDocumentJob != null)
			updateDocumentJob.cancel();

		updateDocumentJob = new UpdateDocumentJob();
		updateDocumentJob.schedule(200);
	}

	/**
	 * Touches the source viewer, so it must run on the UI thread: the job posts it with asyncExec,
	 * and beforeSave calls it directly. Replacing the viewer's text would reset its selection and
	 * scroll position, so both are saved first and restored afterwards.
	 */
	private void updateDocument()
	{
		String content = gloopService.getGloopService().marshall();
		document.set(content);

		ISelection oldSelection = sourceViewer.getSelection();
		int oldIndex = sourceViewer.getTopIndex();
		sourceViewer.getDocument().set(document.get());
		sourceViewer.setSelection(oldSelection);
		sourceViewer.setTopIndex(oldIndex);
	}

	/**
	 * An empty tree selection is mapped to the service root, so selection listeners such as the
	 * property sheet always get an element.
	 */
	private void gloopViewerSelectionChanged(SelectionChangedEvent e)
	{
		if(e.getSelection().isEmpty())
			setSelection(new StructuredSelection(gloopService));
		else
			setSelection(e.getSelection());
	}

	/**
	 * A blank service name refreshes every open editor's rulers; otherwise only the editor whose
	 * file namespace matches is refreshed.
	 */
	private void handleBreakpointToggled(Event e)
	{
		String serviceName = (String)e.getProperty("serviceName");
		if(CoderResourceUtil.getNamespace(gloopFile).equals(serviceName) || StringUtils.isBlank(serviceName))
			gloopViewer.getTreeRuler().updateRulers();
	}

	/**
	 * Expression and Gloovy steps, and Gloovy script lines, open the script editing command; only
	 * the exact IterateStepObservable class is excluded, so its subclasses are not. Command
	 * failures are ignored. Map and invoke steps open the mapper view. A mapline (other than a set
	 * step) opens the mapper view and selects the line in the right mapper.
	 */
	private void handleStepDoubleClicked(DoubleClickEvent event)
	{
		Object target = gloopViewer.getStructuredSelection().getFirstElement();

		if(((target instanceof ExpressionStepObservable) ||
			(target instanceof GloovyStepObservable) ||
			(target instanceof GloovyStepObservable.GloovyScriptLine)) &&
			target.getClass() != IterateStepObservable.class)
		{
			try
			{
				handlerService.executeCommand(
					"io.toro.coder.gloop.ui.commands.EditGloovyScript", null);
			}
			catch(ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e)
			{
			}
		}
		else if((target instanceof MapStepObservable) ||
			(target instanceof InvokeStepObservable))
		{
			WorkbenchUtil.showView("io.toro.coder.gloop.ui.mapper.MapperView");
		}
		else if((target instanceof MaplineStepObservable) &&
			!(target instanceof SetStepObservable))
		{
			WorkbenchUtil.showView("io.toro.coder.gloop.ui.mapper.MapperView").ifPresent(view -> {
				if(view instanceof MapperView)
				{
					MapperView mapperView = (MapperView)view;
					MaplineStepObservable<?> line = (MaplineStepObservable<?>)target;
					StepObservable<?> parentStep = (StepObservable<?>)line.getParent();
					IStructuredSelection selection = new StructuredSelection(line);
					GloopMapper mapper = null;

					// An input line of a map step goes to the map-step mapper, an input line of
					// any other step goes to the input mapper, and all other lines go to the
					// output mapper.
					if(GloopUtil.getInputLines(parentStep).contains(line))
					{
						if(parentStep instanceof MapStepObservable)
							mapper = mapperView.getMapStepMapper();
						else
							mapper = mapperView.getInputMapper();
					}
					else
					{
						mapper = mapperView.getOutputMapper();
					}

					if(mapper != null)
						mapper.getLineViewer().setSelection(selection, true);
				}
			});
		}
	}

	/**
	 * Each step-filter key maps to its matching viewer setter, and other keys are ignored. Events
	 * that arrive after the viewer is disposed are dropped.
	 */
	private void handlePreferencesChanged(PropertyChangeEvent e)
	{
		if(gloopViewer.isDisposed())
			return;

		String property = e.getProperty();

		if("stepFilter.methodSignatures".equals(property))
			gloopViewer.setShowMethodSignatures((boolean)e.getNewValue());

		if("stepFilter.namedParameters".equals(property))
			gloopViewer.setShowNamedParameters((boolean)e.getNewValue());
		else if("stepFilter.gloovyScriptLines".equals(property))
			gloopViewer.setShowGloovyScriptLines((boolean)e.getNewValue());
		else if("stepFilter.mapLines".equals(property))
			gloopViewer.setShowMaplines((boolean)e.getNewValue());
	}

	/**
	 * Joins the viewer's path strings with commas. For example, paths "a.b" and "c" are stored as
	 * "a.b,c", which restoreExpandedPaths splits back apart.
	 */
	private void saveExpandedPath(IMemento memento)
	{
		String[] paths = gloopViewer.getExpandedPathsString();
		memento.putString(KEY_EXPANDED_PATHS, String.join(",", paths));
	}

	/**
	 * Each stored path is split on dots into TreePath segments. For example, "a.b,c" becomes the
	 * paths [a, b] and [c].
	 */
	private void restoreExpandedPaths()
	{
		List<String> expandedPaths = getStoredExpandedPaths();

		TreePath[] paths = new TreePath[expandedPaths.size()];

		for(int i = 0; i < paths.length; i++)
			paths[i] = new TreePath(expandedPaths.get(i).split("\\."));

		gloopViewer.expand(paths);
	}

	/**
	 * Without a memento, such as when the editor is first opened, the design page is shown.
	 */
	private int getStoredActivePage()
	{
		if(memento == null)
			return DESIGN_PAGE_INDEX;

		return memento.getInteger(KEY_ACTIVE_PAGE);
	}

	/**
	 * Returns an empty list when there is no memento or no stored value.
	 */
	private List<String> getStoredExpandedPaths()
	{
		List<String> expandedPaths = Collections.emptyList();

		if(memento != null)
		{
			String value = memento.getString(KEY_EXPANDED_PATHS);

			if(value != null)
			{
				expandedPaths = new ArrayList<>();
				Collections.addAll(expandedPaths, value.split(","));
			}
		}

		return expandedPaths;
	}

	/**
	 * Comments are shown by default, both when there is no memento and when the key is missing.
	 */
	private boolean getStoredShowComments()
	{
		if(memento == null)
			return true;

		Boolean value = memento.getBoolean(KEY_SHOW_COMMENTS);

		return value == null ? true : value.booleanValue();
	}

	/**
	 * A system job, so it is hidden from the progress UI. It does no marshalling off the UI
	 * thread: it only posts updateDocument to the display and then clears the pending-job field.
	 */
	private class UpdateDocumentJob
		extends Job
	{
		public UpdateDocumentJob()
		{
			super(new StringBuilder()
				.append("Update document ")
				.append(getEditorInput().getName())
				.toString());

			setSystem(true);
			setRule(updateDocumentRule);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor)
		{
			Display.getDefault().asyncExec(() -> updateDocument());
			updateDocumentJob = null;
			return Status.OK_STATUS;
		}
	}

	/**
	 * Answers the ITextEditor calls that other code makes through the adapter. selectAndReveal is
	 * treated as a step line plus a map line, the editor site and the document provider are
	 * returned from this editor, and every other method returns null.
	 */
	private class TextEditorProxy
		extends AbstractInvocationHandler
	{
		@Override
		protected Object handleInvocation(Object proxy, Method method, Object[] args) throws Throwable
		{
			if(method.getName().equals("selectAndReveal"))
				selectAndReveal((int)args[0], (int)args[1]);

			if("getEditorSite".equals(method.getName()))
			{
				return getEditorSite();
			}

			if("getDocumentProvider".equals(method.getName()))
				return editorSupport.getDocumentProvider();

			return null;
		}
	}

	/**
	 * Markers are returned only for invokeable targets, looked up by the underlying invokeable in
	 * the problem marker adapter. The insertion point is the display coordinate of the bottom-left
	 * corner of the first selected tree item, or null when nothing is selected.
	 */
	private class GloopServiceQuickFixAdaper
		implements QuickFixAdapter
	{
		@Override
		public List<IMarker> getMarkers(Object target)
		{
			if(target instanceof InvokeableObservable)
				return gloopProblemMarkerAdapter.getMarkers(
					((InvokeableObservable)target).getInvokeable());

			return Collections.emptyList();
		}

		@Override
		public Point getInsertionPoint(Object target)
		{
			if(gloopViewer.getTree().getSelection().length > 0)
			{
				TreeItem item = gloopViewer.getTree().getSelection()[0];
				Rectangle bounds = item.getBounds();
				return gloopViewer.getTree().toDisplay(new Point(bounds.x, bounds.y + bounds.height));
			}

			return null;
		}
	}

	/**
	 * Only validationDone does any work; the per-element callbacks are no-ops. On the UI thread,
	 * it collects ERROR statuses: any errors give a title icon with an error overlay and a tooltip
	 * of their messages joined by newlines (for example "A\nB"), otherwise the plain icon and the
	 * file's full path.
	 */
	private class UpdateTitleValidationCycleListener
		implements ValidationCycleListener
	{
		@Override
		public void clear()
		{
		}

		@Override
		public void clearStatus(Object element)
		{
		}

		@Override
		public void putStatus(Object element, IStatus status)
		{
		}

		@Override
		public void validationDone()
		{
			// Skips scheduling once the page container is disposed, because the posted runnable
			// would then update a closed editor's title.
			if(getContainer().isDisposed())
				return;

			getContainer().getDisplay().asyncExec(() -> {
				Collection<IStatus> statuses = gloopValidator.getAllStatuses().stream()
					.filter(status -> status.getSeverity() == IStatus.ERROR)
					.collect(Collectors.toList());

				if(!statuses.isEmpty())
				{
					setTitleImage(
						CoderUIPlugin.getImageWithOverlay(Images.GLOOP, Images.ERROR_OVERLAY, 1));

					setTitleToolTip(
						statuses.stream()
							.map(IStatus::getMessage)
							.collect(Collectors.joining("\n")));
				}
				else
				{
					setTitleImage(
						CoderUIPlugin.getImage(Images.GLOOP));

					setTitleToolTip(
						gloopFile.getFullPath().toString());
				}
			});
		}
	}
}
