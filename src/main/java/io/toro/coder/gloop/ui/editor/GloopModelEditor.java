/*
 * Edits a Gloop model file in a two-page editor: a read-only JSON source page that mirrors the
 * document and a design page that hosts a model viewer. init checks the input, loads the document
 * and builds an observable model from it; createPages then builds both pages, restoring the active
 * page, view mode, comment visibility and expanded paths from the memento given to restoreState.
 * Every model "changed" event writes the marshalled model into the document and schedules a
 * delayed background job, which marshals again and copies the text into the source viewer on the
 * UI thread. Saving cancels that job and writes the document directly.
 */
package io.toro.coder.gloop.ui.editor;

import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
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
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentAssistAdapter;
import io.toro.coder.ui.contentassist.ContentProposalCategory;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.control.MenuFilter;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.tab.TabbedPropertySheetPage;
import io.toro.coder.ui.editor.AbstractCoderMultipageEditor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GloopModelEditor extends AbstractCoderMultipageEditor implements IPersistableEditor, ITabbedPropertySheetPageContributor {
	private static final Logger logger = LoggerFactory.getLogger(GloopModelEditor.class);

	/**
	 * Memento keys written by saveState and read back by the getStored* methods; renaming one
	 * makes earlier saved state unreadable.
	 */
	private static final String KEY_ACTIVE_PAGE = "activePage";
	private static final String KEY_ACTIVE_VIEW = "activeView";
	private static final String KEY_EXPANDED_PATHS = "expandedPaths";
	private static final String KEY_SHOW_COMMENTS = "showComments";

	/**
	 * These indexes follow the order in createPages, where the source page is added first and the
	 * design page second.
	 */
	public static final int SOURCE_PAGE_INDEX = 0;
	public static final int DESIGN_PAGE_INDEX = 1;

	private IFile modelFile;
	private IDocument document;
	/**
	 * Pending delayed document update; replaced on each model change and cleared by the job itself
	 * when it finishes.
	 */
	private UpdateDocumentJob updateDocumentJob;
	/**
	 * A mutex rule owned by this editor, so two update jobs of this editor never run at the same
	 * time.
	 */
	private ISchedulingRule updateDocumentRule = new MutexSchedulingRule(this);

	/**
	 * Held in a field so setUpModel can remove this same listener instance from the old model
	 * before adding it to the new one.
	 */
	private PropertyChangeListener modelChangeListener = e -> scheduleDocumentUpdate();

	private CoderGloopResolver gloopResolver;
	private SourceViewer sourceViewer;
	private GloopModelViewer modelViewer;
	private GloopModelObservable model;
	private GloopModelViewerToolBar toolBar;
	/**
	 * Saved state handed to restoreState; while it is null the getStored* methods return their
	 * defaults.
	 */
	private IMemento memento;

	@Override
	protected void createPages() {
		// The source page must be added first so its index matches SOURCE_PAGE_INDEX; with no
		// saved state the design page is shown.
		createSourcePage();
		createDesignPage();
		setActivePage(getStoredActivePage());
	}

	private void createSourcePage() {
		// The viewer gets a one-time copy of the document text; later changes reach it only
		// through updateDocument.
		sourceViewer = SourceViewerFactory.makeJSONSourceViewer(getContainer(), true, SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		sourceViewer.getDocument().set(document.get());
		SourceViewerFactory.addBasicReadOnlySourceViewerActions(sourceViewer);
		int index = addPage(sourceViewer.getControl());
		setPageText(index, "Source");
	}

	private void createDesignPage() {
		Composite designPageComposite = new Composite(getContainer(), SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).applyTo(designPageComposite);
		// Created before the viewer so it sits above it in the one-column grid; createModelViewer
		// hands it to the viewer through setToolBar.
		toolBar = new GloopModelViewerToolBar(designPageComposite,
				62,
				getSite().getService(IMenuService.class));
		createModelViewer(designPageComposite);
		// Publishes the whole model as the first selection, so the property sheet has something to
		// show before the user clicks anything.
		setSelection(new StructuredSelection(model));

		// The named separators are groups that menu contributions registered for this editor can
		// add into.
		MenuManager menuManager = modelViewer.createMenu(false,
				new Separator("gloopModelViewer.edit"),
				new Separator("gloopModelViewer.copy"),
				new Separator("reference"),
				new Separator("additions"));
		getSite().registerContextMenu(menuManager, this);
		// Removes the validation action and the run and debug launch submenus from the registered
		// context menu.
		MenuFilter.filter(menuManager, new String[] {"ValidationAction",
				"org.eclipse.debug.ui.contextualLaunch.run.submenu",
				"org.eclipse.debug.ui.contextualLaunch.debug.submenu"});

		int index = addPage(designPageComposite);
		setPageText(index, "Design");
	}

	private void createModelViewer(Composite parent) {
		modelViewer = new GloopModelViewer(parent, gloopResolver, 4096);
		GridDataFactory.fillDefaults()
			.grab(true, true)
			.applyTo(modelViewer);
		modelViewer.setGloopModel(model);
		modelViewer.setUndoManager(this);
		// Tree selections are forwarded to the editor's own selection through
		// modelViewerSelectionChanged.
		modelViewer.getViewer().addSelectionChangedListener(this::modelViewerSelectionChanged);
		// The listed contexts are active only while the tree has focus, so their key bindings
		// apply only then.
		modelViewer.getTree().addFocusListener(new ContextActivatingFocusListener(
				getSite().getService(IContextService.class),
				"io.toro.coder.ui.contexts.CoderContext",
				"io.toro.coder.gloop.ui.contexts.GloopContext",
				"io.toro.coder.gloop.ui.contexts.EditingGloopModelContext"));
		GloopPropertyDragAdapter.support(modelViewer);
		GloopObjectDropAdapter.support(modelViewer, false);
		modelViewer.addPasteAdapter(new GloopObjectPasteAdapter(modelViewer, false));

		// A stored value that matches none of the three branches leaves the viewer in its default
		// view.
		String activeView = getStoredActiveView();
		if (activeView.equals("tree")) {
			modelViewer.showModelTree();
		} else if (activeView.equals("json")) {
			modelViewer.showJson();
		} else if (activeView.equals("xml")) {
			modelViewer.showXml();
		}
		modelViewer.setShowComments(getStoredShowComments());
		modelViewer.setToolBar(toolBar);

		// Runs after setGloopModel, so the stored paths are expanded against the model just set.
		restoreExpandedPaths();

		// A model that failed to parse is marked read-only in createGloopModel, so it gets no
		// content assist.
		if (!model.isReadOnly()) {
			configureContentAssist();
		}
	}

	private void configureContentAssist() {
		// Providers for Gloop objects, model templates and references to other models in the same
		// project; the categories below give each a label and an icon.
		Set<ContentProposalProvider> proposalProviders = ImmutableSet.of(
				new GloopObjectContentProposalProvider(0),
				new GloopModelTemplateProposalProvider(1),
				new GloopModelReferenceContentProposalProvider(modelFile.getProject(), 2)
		);

		ContentAssistAdapter contentAssistAdapter = new ContentAssistAdapter(
				modelViewer.getTree(),
				this,
				new GloopModelViewerContentAssistControlAdapter(modelViewer),
				proposalProviders,
				KeyStroke.getInstance(46));
		contentAssistAdapter.addCategories(new ContentProposalCategory[] {
				new ContentProposalCategory("gloopObject", "Gloop Object Proposals", CoderUIPlugin.getImage(Images.STRING)),
				new ContentProposalCategory("modelTemplate", "Gloop Model Template Proposals", CoderUIPlugin.getImage(Images.MODEL_TYPE)),
				new ContentProposalCategory("modelReference", "Gloop Model Reference Proposals", CoderUIPlugin.getImage(Images.MODEL))});
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Checked before super.init, so input that is not a file is rejected before the part is
		// set up.
		if (!(input instanceof IFileEditorInput)) {
			throw new PartInitException("The input must be an existing .model file");
		}
		super.init(site, input);
		IFile file = ResourceUtil.getFile(input);
		// getFile returns null when the input does not adapt to a workspace file.
		if (file == null || !GloopUtil.isGloopModelFile(file) ||
				!file.exists()) {

			throw new PartInitException("The input file must be an existing .model file");
		}
		modelFile = file;

		try {
			// A CoreException is rethrown as a PartInitException that keeps its status.
			document = editorSupport.createDocument(input);
		} catch (CoreException e) {
			throw new PartInitException(e.getStatus());
		}
		gloopResolver = CoderGloopResolver.from(file);
		// Needs both document and gloopResolver, set just above, because createGloopModel parses
		// the document with that resolver.
		setUpModel();

		site.setSelectionProvider(this);
		// The tab shows the file name without its extension, e.g. orders.model appears as orders.
		setPartName(FilenameUtils.getBaseName(file.getName()));
	}

	@Override
	protected void handleEditorInputChanged(IEditorInput input,
			IDocument document,
			boolean moved) {

		setInput(input);
		this.document = document;
		// Changed content rebuilds the model and clears the undo history and dirty flag; a move
		// keeps the model and only updates the file, the resolver origin and the namespace.
		if (!moved) {
			setUpModel();
			flushUndoContext();
			setDirty(false);
			if (modelViewer != null) {
				// Selection and expansion are saved before the model swap and applied again
				// afterwards; with nothing selected before, the whole model is selected.
				TreePath[] oldSelection = modelViewer.getSelectionPaths();
				TreePath[] oldExpanded = modelViewer.getExpandedPaths();
				modelViewer.setGloopModel(null);
				modelViewer.setGloopModel(model);
				modelViewer.getViewer().refresh(true);
				modelViewer.expand(oldExpanded);
				if (oldSelection.length == 0) {
					modelViewer.getViewer().setSelection(new StructuredSelection(model));
				} else {
					modelViewer.select(oldSelection);
				}
			}
		} else {
			modelFile = ResourceUtil.getFile(input);
			setPartName(modelFile.getName());
			// The resolver is re-rooted at the new path, and the model's name becomes the
			// namespace of the moved file.
			gloopResolver.setFrom(modelFile.getFullPath());
			model.getGloopObject()
				.setName(CoderResourceUtil.getNamespace(modelFile));
		}
	}

	public IDocument getDocument() {
		return document;
	}

	public GloopModelViewer getGloopModelViewer() {
		return modelViewer;
	}

	@Override
	protected void beforeSave(IProgressMonitor monitor) {
		// The pending job is cancelled, then the document is written from the current model at
		// once, so the saved text does not depend on the delayed job.
		if (updateDocumentJob != null) {
			updateDocumentJob.cancel();
		}
		document.set(model.getGloopObject().marshall());
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IPropertySheetPage.class) {
			// Each request gets a new tabbed page, fed by the contributor id returned from
			// getContributorId.
			return (T)new TabbedPropertySheetPage(this);
		} else if (adapter == GloopModelViewer.class) {
			return (T)modelViewer;
		} else if (adapter == GloopResolver.class) {
			return (T)gloopResolver;
		} else {
			return super.getAdapter(adapter);
		}
	}

	@Override
	public void setFocus() {
		if (modelViewer != null) {
			modelViewer.getTree().setFocus();
		}
	}

	@Override
	public void dispose() {
		// modelViewer is still null if the pages were never created.
		if (modelViewer != null) {
			modelViewer.dispose();
		}
		super.dispose();
	}

	@Override
	public void saveState(IMemento memento) {
		// The view key is written only when one of the three modes is on; without it, restore
		// falls back to the tree view.
		memento.putInteger(KEY_ACTIVE_PAGE, getActivePage());
		memento.putBoolean(KEY_SHOW_COMMENTS, modelViewer.isShowComments());
		if (modelViewer.isShowModelTree()) {
			memento.putString(KEY_ACTIVE_VIEW, "tree");
		} else if (modelViewer.isShowJson()) {
			memento.putString(KEY_ACTIVE_VIEW, "json");
		} else if (modelViewer.isShowXml()) {
			memento.putString(KEY_ACTIVE_VIEW, "xml");
		}

		saveExpandedPath(memento);
	}

	@Override
	public void restoreState(IMemento memento) {
		// The memento is only kept here; the getStored* methods read it while the pages are built.
		this.memento = memento;
	}

	@Override
	public String getContributorId() {
		return "io.toro.coder.gloop.ui.property.GloopPropertyContributor";
	}

	private GloopModelObservable createGloopModel() {
		String documentContent = document.get();
		// Missing or empty content is parsed as an empty JSON object, so a new blank file still
		// opens.
		if (documentContent == null || documentContent.isEmpty()) {
			documentContent = "{\n}";
		}
		GloopModel gloopModel = null;
		// When parsing fails, an empty model is used and is marked read-only further down.
		boolean unmarshalled = true;
		try {
			gloopModel = GloopModel.unmarshall(documentContent, gloopResolver);
		} catch (Exception e) {
			logger.error("Failed to unmarshall model file", e);
			unmarshalled = false;
		}
		if (gloopModel == null) {
			logger.error("Unmarshalled Gloop service file but was null");
			gloopModel = new GloopModel();
		}
		// The model name always comes from the file name without its extension, whatever the
		// document holds.
		gloopModel.setName(Files.getNameWithoutExtension(modelFile.getName()));

		GloopModelObservable modelObservable = (GloopModelObservable)GloopObservableFactory.make(gloopResolver, false, null, gloopModel);
		modelObservable.setNamespace(CoderResourceUtil.getNamespace(modelFile));
		modelObservable.setReadOnly(modelFile.isReadOnly() || !unmarshalled);
		// This listener writes the document at once on each change; the delayed job also writes it
		// and refreshes the source viewer.
		modelObservable.addPropertyChangeListener("changed",
				e -> document.set(model.getGloopObject().marshall()));
		return modelObservable;
	}

	private void setUpModel() {
		// Detaching from the old model means a replaced model no longer schedules document
		// updates.
		if (model != null) {
			model.removePropertyChangeListener("changed", modelChangeListener);
		}
		model = createGloopModel();
		model.addPropertyChangeListener("changed", modelChangeListener);
	}

	private void scheduleDocumentUpdate() {
		// Each change cancels the pending job and starts a new 200 ms delay, so a quick burst of
		// edits leads to one update after the last edit.
		if (updateDocumentJob != null) {
			updateDocumentJob.cancel();
		}
		updateDocumentJob = new UpdateDocumentJob();
		updateDocumentJob.schedule(200);
	}

	private void updateDocument() {
		// Runs on the job thread; the source viewer is a widget, so it is touched only inside
		// asyncExec on the UI thread.
		String content = model.getGloopObject().marshall();
		document.set(content);
		Display.getDefault().asyncExec(() -> {
			// Selection and top line are saved and restored so that replacing the text does not
			// move the view.
			ISelection oldSelection = sourceViewer.getSelection();
			int oldIndex = sourceViewer.getTopIndex();
			sourceViewer.getDocument().set(document.get());
			sourceViewer.setSelection(oldSelection);
			sourceViewer.setTopIndex(oldIndex);
		});
	}

	private void modelViewerSelectionChanged(SelectionChangedEvent e) {
		// An empty tree selection falls back to the whole model, so the property sheet keeps
		// showing the model.
		if (e.getSelection().isEmpty()) {
			setSelection(new StructuredSelection(model));
		} else {
			setSelection(e.getSelection());
		}
	}

	private void saveExpandedPath(IMemento memento) {
		TreePath[] paths = modelViewer.getViewer().getExpandedTreePaths();
		List<String> expandedPaths = new ArrayList<>();
		for (TreePath path : paths) {
			// Only property nodes are stored, by dotted path; e.g. expanded nodes a and a.b are
			// saved as "a,a.b".
			if (path.getLastSegment() instanceof GloopPropertyObservable) {
				expandedPaths.add(((GloopPropertyObservable)path.getLastSegment()).getPath(false));
			}
		}
		memento.putString(KEY_EXPANDED_PATHS, String.join(",", expandedPaths));
	}

	private void restoreExpandedPaths() {
		List<String> expandedPaths = getStoredExpandedPaths();
		TreePath[] paths = new TreePath[expandedPaths.size()];
		for (int i = 0; i < paths.length; i++) {
			// Each dotted path is split into string segments, e.g. "a.b" becomes a TreePath of "a"
			// and "b".
			paths[i] = new TreePath(expandedPaths.get(i).split("\\."));
		}
		modelViewer.expand(paths);
	}

	private int getStoredActivePage() {
		if (memento == null) {
			// With no saved state the design page opens.
			return DESIGN_PAGE_INDEX;
		} else {
			return memento.getInteger(KEY_ACTIVE_PAGE);
		}
	}

	private String getStoredActiveView() {
		if (memento == null) {
			return "tree";
		} else {
			String activeView = memento.getString(KEY_ACTIVE_VIEW);
			return activeView == null ? "tree" : activeView;
		}
	}

	private List<String> getStoredExpandedPaths() {
		List<String> expandedPaths = Collections.emptyList();
		if (memento != null) {
			String value = memento.getString(KEY_EXPANDED_PATHS);
			if (value != null) {
				expandedPaths = new ArrayList<>();
				Collections.addAll(expandedPaths, value.split(","));
			}
		}
		return expandedPaths;
	}

	private boolean getStoredShowComments() {
		if (memento == null) {
			// With no saved state comments are shown.
			return true;
		} else {
			return memento.getBoolean(KEY_SHOW_COMMENTS);
		}
	}

	/**
	 * A system job, so it is hidden from the progress UI; it shares updateDocumentRule with every
	 * other update job of this editor.
	 */
	private class UpdateDocumentJob extends Job {
		public UpdateDocumentJob() {
			super(new StringBuilder("Update document ")
					.append(getEditorInput().getName()).toString());
			setSystem(true);
			setRule(updateDocumentRule);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			updateDocument();
			// Clearing the field tells scheduleDocumentUpdate and beforeSave that no job is
			// pending.
			updateDocumentJob = null;
			return Status.OK_STATUS;
		}
	}
}
