/*
 * Shows and edits the REST settings of a Gloop service in a tabbed property sheet: the HTTP
 * methods it answers, which input property is the request body, its URL paths, and a link to its
 * API explorer page. setInput picks up the selected service with the part's undo manager, instance
 * store and file, then setGloopService fills every control from the model. User edits go back to
 * the model as undoable operations, and the service's "changed" events come back into the controls
 * through propertyChange. Three Togglable listeners are switched off around programmatic updates
 * so that writing a widget from the model, or the model from a widget, is not fed back the other
 * way. createControls has to run before setInput, because the refresh methods use the widgets and
 * toggles it builds.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import com.google.common.collect.ImmutableList;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.Togglable;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable.HttpMethod;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.MockGloopObject;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.modelviewer.GloopObjectLabelProvider;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.tab.TabbedPropertySection;
import io.toro.coder.ui.text.DelayedDocumentListener;
import io.toro.coder.ui.text.UrlSourceViewerConfiguration;
import io.toro.coder.ui.text.UrlSourceViewerConfiguration.PathParameterPresenter;
import io.toro.coder.ui.util.DocumentListener;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.coder.ui.util.listener.ReturnPressedListener;
import io.toro.gloop.object.property.GloopByteArray;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.jface.tablecomboviewer.TableComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

@SuppressWarnings("restriction")
public class GloopServiceRESTSection extends AbstractPropertySection implements TabbedPropertySection {

	/**
	 * The service being shown; removeListeners reads this field to unregister, so it must still
	 * hold the old service when the listeners are moved.
	 */
	private AbstractGloopServiceObservable<?> gloopService;
	private IFile gloopServiceFile;
	private UndoManager undoManager;
	/**
	 * Each listener is wrapped so the code can turn it off with setToggle(false) while it changes
	 * the model or a widget itself.
	 */
	private Togglable<ModelPropertyChangeListener> modelListener;
	private Togglable<ISelectionChangedListener> bodyParamListener;
	private Togglable<IDocumentListener> docListener;

	private CLabel titleLbl;
	private Composite restComposite;
	private TableComboViewer bodyParamViewer;
	private Label bodyParamLbl;
	private CheckboxTableViewer httpMethodsViewer;
	/**
	 * Placeholder listed first in the body combo; choosing it stores a null bodyParameter, and
	 * code tells it apart by identity.
	 */
	private MockGloopObject noneChoice;
	private SourceViewer pathViewer;
	private Link urlLink;
	private IntegrateInstanceStore instanceStore;
	/**
	 * Last URL built by updateLink; a click on the link opens this value.
	 */
	private String apiUrl;

	public GloopServiceRESTSection() {}

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(1).applyTo(composite);

		titleLbl = new CLabel(composite, SWT.NONE);
		titleLbl.setText("");
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(titleLbl);

		restComposite = new Composite(composite, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(restComposite);
		GridLayoutFactory.fillDefaults().margins(10, 0).numColumns(1).applyTo(restComposite);

		urlLink = new Link(restComposite, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(urlLink);
		urlLink.setText("URL:");
		// Hidden until updateLink finds URL paths, HTTP methods and a matching instance.
		GridUtil.exclude(urlLink);
		urlLink.setBackground(restComposite.getBackground());
		// Hands apiUrl to the platform's default program for URLs.
		urlLink.addSelectionListener((ISelectionListener)(e) -> Program.launch(apiUrl));

		LabelBuilder.newLabel(restComposite, "HTTP Methods:").build();
		httpMethodsViewer = CheckboxTableViewer.newCheckList(restComposite, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(httpMethodsViewer.getTable());
		httpMethodsViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Every HttpMethod value is listed; the check marks show which ones the service uses.
		httpMethodsViewer.setInput(EnumSet.allOf(HttpMethod.class));
		// Any check change writes the whole checked set to the model, not just the toggled method.
		httpMethodsViewer.addCheckStateListener((e) -> httpMethodsChanged());
		// Enter toggles the check state of the selected method
		httpMethodsViewer.getTable().addKeyListener((ReturnPressedListener)() -> {
			if(!httpMethodsViewer.getSelection().isEmpty()) {
				Object selection = httpMethodsViewer.getStructuredSelection().getFirstElement();
				httpMethodsViewer.setChecked(selection, !httpMethodsViewer.getChecked(selection));
				httpMethodsChanged();
			}
		});
		// Selection alone changes nothing in the model; it only retargets the link, which prefers
		// a selected method that is also checked.
		httpMethodsViewer.addSelectionChangedListener((e) -> updateLink());

		bodyParamLbl = (Label)LabelBuilder.newLabel(restComposite, "Body Parameter:")
				.layoutData(GridDataFactory.swtDefaults().create())
				.build();
		bodyParamViewer = new TableComboViewer(restComposite, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).hint(SWT.DEFAULT, 20).applyTo(bodyParamViewer.getTableCombo());
		// Created once so the identity checks against it in setBodyParamChoices and
		// bodyParamSelectionChanged keep working across rebuilds.
		noneChoice = new MockGloopObject("None");
		bodyParamViewer.setContentProvider(ArrayContentProvider.getInstance());
		GloopObjectLabelProvider labelProvider = new GloopObjectLabelProvider();
		bodyParamViewer.setLabelProvider(new DecoratingStyledCellLabelProvider(labelProvider, labelProvider, null));
		bodyParamListener = Togglable.create(ISelectionChangedListener.class, (ISelectionChangedListener)(e) -> 
			bodyParamSelectionChanged(bodyParamViewer.getStructuredSelection()));
		bodyParamViewer.addSelectionChangedListener(bodyParamListener.getListener());
		// The plain label provider is freed with the parent; dispose() frees the decorating
		// provider set on the viewer.
		parent.addDisposeListener((e) -> labelProvider.dispose());

		LabelBuilder.newLabel(restComposite, "URL Path:").build();
		pathViewer = new SourceViewer(restComposite, null, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		UrlSourceViewerConfiguration config = new UrlSourceViewerConfiguration();
		config.setHoverPathParamPresenter(new GloopPathParameterPresenter());
		config.setPathParameterProposalProvider(this::computeParameterProposals);
		pathViewer.configure(config);
		pathViewer.setDocument(new Document());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(pathViewer.getTextWidget());
		// Wrapped so setTextUrlPaths can fill the document without writing the same paths straight
		// back to the model.
		docListener = Togglable.create(IDocumentListener.class, new DelayedDocumentListener(300, (DocumentListener)(e) -> setUrlPaths()));
		pathViewer.getDocument().addDocumentListener(docListener.getListener());

		// Built here but only attached to a service by registerListeners.
		modelListener = Togglable.create(ModelPropertyChangeListener.class, this::propertyChange);
	}

	public List<Control> getFocusableControls() {
		return ImmutableList.of(pathViewer.getTextWidget(), bodyParamViewer.getControl(), httpMethodsViewer.getControl());
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		if (selection instanceof IStructuredSelection) {
			Object object = ((IStructuredSelection)selection).getFirstElement();
			// Any other selection is ignored, leaving the previous service and its listeners in
			// place.
			if (object instanceof AbstractGloopServiceObservable) {
				instanceStore = part.getSite().getService(IntegrateInstanceStore.class);
				undoManager = part.getAdapter(UndoManager.class);
				gloopServiceFile = part.getAdapter(IFile.class);
				setGloopService((AbstractGloopServiceObservable<?>)object);
			}
		}
	}

	@Override
	public boolean shouldUseExtraSpace() {return true;}

	@Override
	public void dispose() {
		// bodyParamViewer is still null if createControls never ran.
		if (bodyParamViewer != null) {
			bodyParamViewer.getLabelProvider().dispose();
			bodyParamViewer.getTableCombo().dispose();
		}
		// Must come before clearing gloopService, since unregistering needs the service reference.
		removeListeners();
		gloopService = null;
	}

	// Points the link at the API explorer entry of the service, preferring the selected checked method
	private void updateLink() {
		// With no service, no paths or no methods there is nothing to open, so the link is hidden.
		if (gloopService == null || gloopService.getUrlPaths().isEmpty() || gloopService.getHttpMethods().isEmpty()) {
			GridUtil.exclude(urlLink);
		} else {
			// The instance is looked up by the file's workspace path; if none matches, the link
			// keeps whatever state it had.
			instanceStore.getInstanceByLocation(gloopServiceFile.getFullPath().toString()).ifPresent((instance) -> {
				// Defaults to the first method in the service's set; a selected row overrides it
				// only when that row is checked.
				HttpMethod httpMethod = gloopService.getHttpMethods().iterator().next();
				HttpMethod selection = (HttpMethod)httpMethodsViewer.getStructuredSelection().getFirstElement();
				if (selection != null && httpMethodsViewer.getChecked(selection)) {
					httpMethod = selection;
				}
				try {
					// The method's string form is appended directly to the service name to form
					// the last path segment.
					apiUrl = CoderURIBuilder.make().instance(instance).paths("api-explorer", "#!", "gloop",
							gloopService.getName()+(httpMethod == null ? "" : httpMethod))
							.build().toURL().toString();
					// Percent escapes in the built URL are decoded so the link text and the
					// launched address read as plain characters.
					apiUrl = URLDecoder.decode(apiUrl, "UTF-8");
					urlLink.setText("URL: <A>"+apiUrl+"</A>");
					GridUtil.include(urlLink);
				} catch (MalformedURLException | UnsupportedEncodingException e) {}
			});
		}
		// Including or excluding the link changes the grid, so the parent must lay out again.
		urlLink.getParent().layout();
	}

	/**
	 * Listeners move off the old service before the field changes, and the body choices are filled
	 * before setBodyParam picks one of them.
	 */
	private void setGloopService(AbstractGloopServiceObservable<?> gloopService) {
		removeListeners();
		this.gloopService = gloopService;
		registerListeners();
		setTitle(titleLbl, gloopService);
		setHttpMethods(gloopService);
		updateBodyParamVisibility(gloopService.getHttpMethods());
		setBodyParamChoices(gloopService.getInputModel());
		setBodyParam(gloopService);
		setTextUrlPaths(gloopService.getUrlPaths());
		updateLink();
	}

	private void setTitle(CLabel titleLbl, AbstractGloopServiceObservable<?> gloopService) {
		titleLbl.setText(CoderResourceUtil.getNameFromNamespace(gloopService.getName()));
		titleLbl.setImage(CoderUIPlugin.getImage(Images.GLOOP));
	}

	/**
	 * The two checks are independent: an event from the input model or one of its direct children
	 * rebuilds the body choices, and the same event can also refresh methods, body parameter or
	 * paths by its property name.
	 */
	private void propertyChange(ModelPropertyChangeEvent e) {
		if (e.getSource() instanceof GloopObjectObservable) {
			GloopObjectObservable<?> gloopObject = (GloopObjectObservable<?>)e.getSource();
			if (gloopObject == gloopService.getInputModel() || gloopObject.getParent() == 
					gloopService.getInputModel()) {
				setBodyParamChoices(gloopService.getInputModel());
			}
		}
		if (!"httpMethods".equals(e.getSourcePropertyName())) {
			if ("bodyParameter".equals(e.getSourcePropertyName())) {
				setBodyParam(gloopService);
			} else if ("urlPaths".equals(e.getSourcePropertyName())) {
				setTextUrlPaths(gloopService.getUrlPaths());
			}
		} else {
			setHttpMethods(gloopService);
		}
	}

	private void removeListeners() {
		if (gloopService != null) {
			// Only the "changed" property is observed; propertyChange reads getSourcePropertyName
			// to learn which real property changed.
			gloopService.removePropertyChangeListener("changed",
					modelListener.getListener());
		}
	}

	private void registerListeners() {
		if (gloopService != null) {
			gloopService.addPropertyChangeListener("changed",
					modelListener.getListener());
		}
	}

	private void setBodyParamChoices(GloopModelObservable inputModel) {
		// Model events can arrive after the widgets are gone, so a disposed combo is skipped.
		if(!bodyParamViewer.getTableCombo().isDisposed()) {
			IStructuredSelection oldSelection = bodyParamViewer.getStructuredSelection();
			// Off while the list and selection are reset, so the reset does not write
			// bodyParameter back.
			bodyParamListener.setToggle(false);
			List<GloopObjectObservable<?>> bodyParamChoices = new ArrayList<>();
			bodyParamChoices.add(noneChoice);
			bodyParamChoices.addAll(inputModel.getProperties());
			bodyParamViewer.setInput(bodyParamChoices);
			// The old pick survives only if it still matches the stored name and is still in the
			// model, e.g. a selected "payload" renamed to "data" fails the name test and falls
			// back to None.
			if (!oldSelection.isEmpty() && oldSelection.getFirstElement() != noneChoice) {
				GloopObjectObservable<?> gloopObject = (GloopObjectObservable<?>)oldSelection.getFirstElement();
				if(!Objects.equals(gloopObject.getName(), gloopService.getBodyParameter()) ||
						!inputModel.getProperties().contains(gloopObject)) {
					oldSelection = new StructuredSelection(noneChoice);
				}
			}
			if (oldSelection.isEmpty()) {
				oldSelection = new StructuredSelection(noneChoice);
			}
			bodyParamViewer.setSelection(oldSelection);
			bodyParamListener.setToggle(true);
		}
	}

	/**
	 * A blank name (null, empty or spaces) selects None; a name with no matching property leaves
	 * the selection unchanged.
	 */
	private void setBodyParam(AbstractGloopServiceObservable<?> gloopService) {
		bodyParamListener.setToggle(false);
		if (StringUtils.isNotBlank(gloopService.getBodyParameter())) {
			GloopUtil.findPropertyByPath(CoderGloopResolver.empty(), gloopService.getInputModel(),
					gloopService.getBodyParameter()).ifPresent((object) -> 
					bodyParamViewer.setSelection(new StructuredSelection(object)));
		} else {
			bodyParamViewer.setSelection(new StructuredSelection(noneChoice));
		}
		bodyParamListener.setToggle(true);
	}

	private void setShowBodyParam(boolean show) {
		if (show) {
			GridUtil.include(bodyParamLbl);
			GridUtil.include(bodyParamViewer.getTableCombo());
		} else {
			GridUtil.exclude(bodyParamLbl);
			GridUtil.exclude(bodyParamViewer.getTableCombo());
		}
		// Excluded controls take no grid space, so the composite must lay out again to close or
		// open the gap.
		restComposite.layout();
	}

	@SuppressWarnings("unchecked")
	private void httpMethodsChanged() {
		if (undoManager != null) {
			// Unchecking everything yields an empty set, which hides the link in updateLink.
			Set<HttpMethod> httpMethods = Stream.of(httpMethodsViewer.getCheckedElements())
					.map(HttpMethod.class::cast).collect(Collectors.toSet());
			undoManager.execute(GloopOperationFactory
					.createSetHttpMethods(gloopService, httpMethods));
			updateBodyParamVisibility(httpMethods);
			updateLink();
		}
	}

	private void updateBodyParamVisibility(Set<HttpMethod> httpMethods) {
		// The body row is shown only when GloopUtil.hasBodyMethods accepts the set.
		if (GloopUtil.hasBodyMethods(httpMethods)) {
			setShowBodyParam(true);
		} else {
			setShowBodyParam(false);
		}
	}

	private void setHttpMethods(AbstractGloopServiceObservable<?> gloopService) {
		// Programmatic checking fires no check-state events, so httpMethodsChanged is not
		// triggered here.
		httpMethodsViewer.setCheckedElements(gloopService.getHttpMethods().toArray());
		updateLink();
	}
	
	private void bodyParamSelectionChanged(IStructuredSelection selection) {
		// An empty selection writes nothing.
		if (!selection.isEmpty()) {
			String bodyParam = null;
			GloopObjectObservable<?> object = (GloopObjectObservable<?>)selection.getFirstElement();
			if(object != noneChoice) {
				bodyParam = object.getName();
			}
			// Off so the "changed" event from this edit does not call setBodyParam and reselect
			// the combo mid-change.
			modelListener.setToggle(false);
			if (undoManager != null) {
				undoManager.execute(GloopOperationFactory.createSetProperty(gloopService, "bodyParameter", bodyParam));
			}
			modelListener.setToggle(true);
		}
	}
	
	private void setTextUrlPaths(List<String> urlPaths) {
		// Paths are shown one per line; the document listener is off so filling it does not call
		// setUrlPaths.
		if (pathViewer != null && !pathViewer.getTextWidget().isDisposed()) {
			docListener.setToggle(false);
			pathViewer.getDocument().set(String.join("\n", urlPaths));
			docListener.setToggle(true);
			updateLink();
		}
	}

	private void setUrlPaths() {
		// Duplicates are dropped before blanks, keeping first occurrences in order: "/a\n/a\n\n/b"
		// gives ["/a", "/b"]. Lines are not trimmed, so "/a " and "/a" both stay.
		List<String> urls = Stream.of(pathViewer.getDocument().get().split("\n")).distinct().filter(StringUtils::isNotBlank)
				.collect(Collectors.toList());
		// Off so the model's "changed" event does not rewrite the document the user is typing in.
		modelListener.setToggle(false);
		if (undoManager != null) {
			undoManager.execute(GloopOperationFactory.createSetProperty(gloopService, "urlPaths", urls));
		}
		modelListener.setToggle(true);
		updateLink();
	}
	
	// Proposes input properties usable as path parameters, skipping models and byte arrays
	private void computeParameterProposals(String lastParam, Map<String, Image> proposals) {
		// A blank prefix offers every top-level input property; otherwise GloopUtil matches by
		// partial name. Names are map keys, so a repeated name keeps the last image.
		if (StringUtils.isBlank(lastParam)) {
			gloopService.getInputModel().getProperties().forEach((o) -> {
				if (!(o instanceof GloopModelObservable) && !(o.getGloopObject() instanceof GloopByteArray)) {
					proposals.put((o.getName()), GloopUIPlugin.getObjectTypeImage(o.getTypeClass()));
				}
			});
		} else {
			GloopUtil.findPropertiesByPartialName(CoderGloopResolver.empty(), 
					gloopService.getInputModel(), false, lastParam).stream()
					.filter(GloopObjectObservable.class::isInstance).map(GloopObjectObservable.class::cast)
					.forEach((o) -> {
						if (!(o instanceof GloopModelObservable) && !(o.getGloopObject() instanceof GloopByteArray)) {
							proposals.put((o.getName()), GloopUIPlugin.getObjectTypeImage(o.getTypeClass()));
						}
					});
		}
	}
	
	/**
	 * Hover text for a path parameter: it is valid only if a top-level input property has exactly
	 * that name, otherwise a warning label is shown.
	 */
	private class GloopPathParameterPresenter implements PathParameterPresenter {
		@Override
		public Control present(Composite parent, String pathParameter) {
			GridLayoutFactory.fillDefaults().applyTo(parent);
			CLabel label = new CLabel(parent, SWT.NONE);
			Optional<GloopObjectObservable<?>> match = gloopService.getInputModel().getProperties().stream()
					.filter((o) -> Objects.equals(pathParameter, o.getName()))
					.findFirst();
			if (match.isPresent()) {
				label.setImage(GloopUIPlugin.getObjectTypeImage(match.get().getTypeClass()));
				label.setText(pathParameter);
			} else {
				label.setImage(CoderUIPlugin.getImage(Images.ERROR_WARNING));
				label.setText("Not a valid path parameter");
			}
			return label;
		}
	}
}
