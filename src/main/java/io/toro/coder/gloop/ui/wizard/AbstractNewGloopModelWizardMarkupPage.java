/*
 * Provides a wizard page where a text document and a Gloop model tree sit side by side and are
 * kept in step. Subclasses supply the viewer, the text-to-model parser and the model-to-text
 * writer. Typing, observed with a 300 ms delay, is parsed and rebuilds the tree, while renaming
 * the model or converting a property's type writes the model back to text. Conversions chosen from
 * the tree's context menu run as undoable operations that record a converter per dot-separated
 * path in convertMasks, and every rebuild reapplies those masks so conversions outlive later text
 * edits.
 */
package io.toro.coder.gloop.ui.wizard;

import com.google.common.io.CharStreams;

import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.handlers.AddGloopObjectParameterValues;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.MenuDropDownAction;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

public abstract class AbstractNewGloopModelWizardMarkupPage extends AbstractCoderWizardPage {
	private SourceViewer sourceViewer;
	private GloopModelViewer modelViewer;
	private UndoManager undoManager;
	// Type conversions keyed by property path, reapplied whenever the model is rebuilt
	private Map<String, Function<GloopObjectObservable<?>, GloopObjectObservable<?>>> convertMasks = new HashMap<>();
	protected String modelName;
	
	public AbstractNewGloopModelWizardMarkupPage(String pageName, String title, String description) {
		super(pageName, title, description);
	}

	/**
	 * The starting text is whatever the subclass writes for an empty GloopModel, so
	 * createSourceViewer must return a viewer that already has a document.
	 */
	@Override
	protected Composite createPage(Composite parent) {
		Composite container = CompositeBuilder.newComposite(parent, SWT.NONE).layout(GridLayoutFactory.fillDefaults().create())
				.build();
				
		SashForm sashForm = new SashForm(container, SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);
		
		sourceViewer = createSourceViewer(sashForm);	
		SourceViewerFactory.addBasicSourceViewerActions(sourceViewer);
		SourceViewerFactory.supportUndo(sourceViewer);
	
		sourceViewer.getDocument().set(toString(new GloopModel()));
		sourceViewer.setSelectedRange(getInitialOffset(sourceViewer.getDocument()), 0);
		
		modelViewer = createGloopModelViewer(sashForm);
		undoManager = new DefaultUndoManager();
		modelViewer.supportUndo(undoManager);
		createMenu(modelViewer);

		sashForm.setWeights(new int[] { 50, 50 });

		Button importBtn = ButtonBuilder.newButton(container, "Import...").layoutData(GridDataFactory.swtDefaults().create()).build();
		MenuDropDownAction importMenu = new MenuDropDownAction(container, null, null, null);
		importMenu.getMenuManager().add(ActionUtil.createAction("file", "From File", "Import a file", null, IAction.AS_PUSH_BUTTON, this::importContentFromFile));
		importMenu.getMenuManager().add(ActionUtil.createAction("url", "From URL", "Import data from a URL", null, IAction.AS_PUSH_BUTTON, this::importContentFromUrl));
		importBtn.addSelectionListener((ISelectionListener)e -> importMenu.showMenu(importBtn.getBounds()));
		
		// observeDelayed reports a change only after 300 ms without further edits, so the text is
		// parsed once per pause in typing rather than on every keystroke.
		WidgetProperties.text(SWT.Modify).observeDelayed(300, sourceViewer.getTextWidget()).addValueChangeListener(
				(ValueChangeEvent<? extends String> event) -> handleSourceChanged());
		return container;
	}

	protected abstract SourceViewer createSourceViewer(Composite parent);

	protected GloopModelViewer createGloopModelViewer(Composite parent) { return new GloopModelViewer(parent, CoderGloopResolver.empty(), 8192); }

	/**
	 * With setRemoveAllWhenShown the menu is emptied each time it opens. The listener then
	 * rebuilds a Convert To submenu for the first selected property, listing every type from
	 * AddGloopObjectParameterValues except the current one; array items get none.
	 */
	protected void createMenu(GloopModelViewer viewer) {
		MenuManager menuMngr = viewer.createMenu(false);

		menuMngr.addMenuListener(m -> {
			GloopPropertyObservable property = (GloopPropertyObservable) modelViewer.getStructuredSelection().getFirstElement();

			if (property != null && !(property instanceof GloopArrayItem)) {
				GloopObjectObservable<?> object = ((GloopObjectObservable<?>) property);
				
				MenuManager convertToMenu = new MenuManager("Convert To");
				convertToMenu.setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.CONVERT_TO));				

				Map<String, String> types = new AddGloopObjectParameterValues().getParameterValues();
				
				types.forEach((label, type) -> {
					if (!type.equals(object.getType())) {
						convertToMenu.add(new ConvertToAction(label, type));
					}
				});
				
				menuMngr.add(convertToMenu);
			}
		});
		menuMngr.setRemoveAllWhenShown(true);
	}

	protected int getInitialOffset(IDocument document) {
		return 0;
	}

	protected abstract String[] getSupportedExtensions();

	protected abstract GloopModel toGloopModel(String content);

	protected abstract String toString(GloopModel model);

	/**
	 * The text is regenerated before the field is assigned, so a toString override that reads
	 * modelName during that step still sees the previous name.
	 */
	public void setModelName(String modelName) {
		if (modelViewer.getGloopModel() == null) {
			modelViewer.setGloopModel(new GloopModelObservable(null, new GloopModel(modelName)));
		} else {
			modelViewer.getGloopModel().setName(modelName);
		}

		handleModelChanged();
		this.modelName = modelName;
	}

	public GloopModel getGloopModel() {
		return modelViewer.getGloopModel().getGloopObject();
	}

	/**
	 * toGloopModel returns null for text it cannot parse, and the tree then keeps the last model
	 * that did parse. Masks are applied before the new observable is shown, and the old selection
	 * and expansion paths are reapplied so the user's view stays put.
	 */
	private void handleSourceChanged() {
		GloopModel model = toGloopModel(sourceViewer.getDocument().get());
		
		if (model != null) {
			GloopModelObservable modelObservable = (GloopModelObservable) GloopObservableFactory.make(CoderGloopResolver.empty(), false, null, (GloopObject) model);
			applyConvertMasks(modelObservable);
			
			TreePath[] oldSelection = modelViewer.getSelectionPaths();
			TreePath[] oldExpanded = modelViewer.getExpandedPaths();
			
			modelViewer.setGloopModel(modelObservable);
			modelViewer.select(oldSelection);
			modelViewer.expand(oldExpanded);
		}
	}

	/**
	 * Runs in the model-to-text direction: the whole document is replaced by the serialized model,
	 * and the previous text selection is restored.
	 */
	private void handleModelChanged() {
		applyConvertMasks(modelViewer.getGloopModel());
		
		String content = toString(modelViewer.getGloopModel().getGloopObject());		
		ISelection oldSelection = sourceViewer.getSelection();
		
		sourceViewer.getDocument().set(content);
		sourceViewer.setSelection(oldSelection);
	}

	/**
	 * open returns null on cancel. handleSourceChanged is called directly after the document is
	 * replaced, so the tree updates without waiting for the 300 ms delay; read failures show the
	 * file's absolute path.
	 */
	private void importContentFromFile() {
		FileDialog fileDialog = new FileDialog(getShell());
		fileDialog.setFilterExtensions(getSupportedExtensions());
		fileDialog.setText("Select a file");
		String filePath = null;
		filePath = fileDialog.open();

		if (filePath != null) {
			File file = FileUtils.getFile(filePath);

			try {
				String content = CharStreams.toString(new FileReader(file));
				sourceViewer.getDocument().set(content);
				handleSourceChanged();
			} catch (IOException e) {
				e.printStackTrace();
				ErrorDialog.openError(getShell(), "Error", String.format("Error retrieving file content '%s'", file.getAbsolutePath()),
						ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e));
			}
		}
	}

	private void importContentFromUrl() {
		// InputDialog enables OK only while the validator returns null; any other string is shown
		// as the error.
		InputDialog dlg = new InputDialog(getShell(), "URL", "Enter a URL:", "", newText -> ValidationUtil.isValidURL(newText) ? null : "Not a valid URL");
		
		if (dlg.open() == Window.OK) {
			try {
				URL url = new URL(dlg.getValue());

				try (InputStream input = url.openStream()) {
					String content = CharStreams.toString(new InputStreamReader(input));
					sourceViewer.getDocument().set(content);
					handleSourceChanged();
				} catch (IOException e) {
					ErrorDialog.openError(getShell(), "Error", String.format("Error retrieving URL content '%s'", dlg.getValue()), ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				ErrorDialog.openError(getShell(), "Error", String.format("Invalid URL '%s'", dlg.getValue()), ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e));
			}
		}
	}
	
	/**
	 * Does not change the model itself. It hands an operation to the page's undo manager, which
	 * runs it and keeps it for undo and redo, labelled with this action's text.
	 */
	private class ConvertToAction extends Action {
		private String type;
		
		public ConvertToAction(String label, String type) {
			super(label);
			this.type = type;
			setImageDescriptor(GloopUIPlugin.getObjectTypeImageDescriptor(type));
		}
		
		@Override
		public void run() {
			GloopPropertyObservable property = (GloopPropertyObservable) modelViewer.getStructuredSelection().getFirstElement();
			
			if (property != null && property instanceof GloopObjectObservable) {
				GloopObjectObservable<?> object = ((GloopObjectObservable<?>) property);
				undoManager.execute(new AddConvertToMaskOperation(getText(), object.getType(), type, property.getPath()));
			}		
		}
	}
	
	
	
	private class AddConvertToMaskOperation extends AbstractOperation {
		private String originalType;
		private String type;
		private String path;
		
		public AddConvertToMaskOperation(String label, String originalType, String type, String path) {
			super("Convert To " + label);
			this.originalType = originalType;
			// The original type is kept under the name later given to convertTo on undo, with
			// "integer" stored as "int".
			if (this.originalType.equals("integer")) this.originalType = "int";
			this.type = type;
			this.path = path;
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return redo(monitor, info);
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// put replaces an earlier mask for the same path, so only the latest conversion of a
			// property stays recorded; handleModelChanged then applies it and rewrites the text.
			convertMasks.put(path, getConverter(type));
							
			handleModelChanged();			
			return Status.OK_STATUS;
		}

		/**
		 * Removing the mask alone would leave the converted object in the shown model. Undo
		 * therefore also converts the property at that path back to its original type, and then
		 * the remaining masks are reapplied and the text is rewritten.
		 */
		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			convertMasks.remove(path);
			
			String[] segments = path.split("\\.");				
			applyConvertMasks((GloopObjectObservable<?>)modelViewer.getGloopModel(), getConverter(originalType), segments);
								
			handleModelChanged();			
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Copies parent and value onto the newly converted observable. If either step throws, the
	 * exception is swallowed and the object is returned as convertTo built it, possibly without
	 * the old value.
	 */
	private Function<GloopObjectObservable<?>, GloopObjectObservable<?>> getConverter(String type) {
		return (GloopObjectObservable<?> object) -> {
			GloopObjectObservable<?> converted = GloopObservableFactory.convertTo(object, type);
			
			try {
				converted.setParent(object.getParent());				
				((GloopObjectObservable) converted).setValue(object.getValue());
			} catch (Exception e) {}
										
			return converted;
		};
	}

	private void applyConvertMasks(GloopModelObservable model) {		
		convertMasks.forEach((path, converter) -> {
			String[] segments = path.split("\\.");	
			applyConvertMasks(model, converter, segments);
		});
	}
	
	/**
	 * Returns true after the first replacement. A last remaining segment must equal the object's
	 * name, and that object is swapped in its parent's list at the same index, so its position is
	 * kept. Earlier segments are consumed by models, the root consuming the first without a name
	 * check. Example: "root.address.city" on the root leaves "address.city", the child model
	 * "address" leaves "city", and its child "city" is replaced. False means no match, or a match
	 * with no parent.
	 */
	private boolean applyConvertMasks(GloopObjectObservable<?> object, Function<GloopObjectObservable<?>, GloopObjectObservable<?>> converter, String[] segments) {			
		if (segments.length == 1 && segments[0].equals(object.getName())) {
			GloopModelObservable parent = object.getParent();
			
			if (parent == null) return false;
			int index = parent.getProperties().indexOf(object);
			if (index < 0) return false;
			parent.getProperties().set(index, converter.apply(object));
			return true;
		} else if (object instanceof GloopModelObservable && segments.length > 1
				&& (object.getParent() == null || segments[0].equals(object.getName()))) {
			GloopModelObservable model = (GloopModelObservable)object;
			
			// Descend one level: drop the segment matched by this model and try each child
			segments = Arrays.copyOfRange(segments, 1, segments.length);			
			// Stops at the first child that takes the conversion, so only one property is
			// converted per path even if names repeat.
			for (GloopObjectObservable<?> child : model.getProperties()) {
				if (applyConvertMasks(child, converter, segments)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}		
		
	}
}
