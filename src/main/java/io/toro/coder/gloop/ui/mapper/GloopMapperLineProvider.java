/*
 * Supplies and edits the lines of a mapper whose input is a map step or an invoke step, where each
 * line is a mapline step holding a from path and a to path. It resolves those paths to objects in
 * the input and output models given through the setters. It checks drag gestures between two
 * elements and turns accepted ones into undoable operations: a plain mapline, a replacement of the
 * line already aimed at the same output path, a copied property declared in the output, or a new
 * named property plus its mapline. inputChanged records the step that getLines reads, so it must
 * run before lines are made. A listener attached to each added line refreshes that line when its
 * enabled flag changes.
 */
package io.toro.coder.gloop.ui.mapper;

import com.google.common.base.Objects;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObjectObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.GloopStringObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.DeclareGloopObjectHandler;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.modelviewer.PropertyNameCellValidator;
import io.toro.coder.ui.control.celleditor.CompositeCellEditorValidator;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.mapline.MaplineStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

public class GloopMapperLineProvider extends ObservableListMapperLineProvider implements MapperLineFactory {
	private GloopModelObservable inputModel;
	private GloopModelObservable outputModel;
	/**
	 * The step being edited, stored by inputChanged; getLines and the line-making methods cast it
	 * to the step types they need.
	 */
	private Object input;
	/**
	 * For an invoke step, true selects its input lines and false its output lines; it also decides
	 * which drag direction validateLink and addPropertyAndMap accept.
	 */
	private boolean useInputLines;
	private UndoManager undoManager;
	private GloopResolver gloopResolver;
	/**
	 * Kept as one shared instance so that elementRemoved removes exactly the listener elementAdded
	 * registered.
	 */
	private ModelPropertyChangeListener modelListener = this::lineChanged;
	private GloopModelViewer outputModelViewer;
	
	@Override
	public Object getInputElement(Object element) {
		var mapLine = (MaplineStepObservable<?>)element;
		
		// Set steps yield no input element, and a missing or empty from path yields null too.
		if(mapLine instanceof SetStepObservable)
			return null;
		
		var from = mapLine.getFrom();
		if(from == null || from.length == 0)
			return null;
		
		// Resolution starts at segment 0 against the input model root; for example, from path
		// ["a","b"] finds child a, then b inside it.
		return findObject(inputModel, from, 0);
	}
	
	@Override
	public Object getOutputElement(Object element) {
		var mapLine = (MaplineStepObservable<?>)element;
		
		if(mapLine instanceof SetStepObservable)
			return null;
		
		var to = mapLine.getTo();
		if(to == null || to.length == 0)
			return null;
		
		return findObject(outputModel, to, 0);
	}
	
	@Override
	public IObservableList<?> createObservableLineElements(Object input) 
	{
		return getLines(input);
	}
	
	@Override
	public boolean isEnabled(Object lineElement) 
	{
		if(lineElement instanceof StepObservable)
			return ((StepObservable)lineElement).isEnabled();
		
		return true;
	}
	
	/**
	 * There are four cases. A copy without input lines declares a clone of the input element in
	 * the output and maps to it. A copy with input lines falls back to a plain mapline. A link
	 * creates a named property and maps it. Otherwise a plain mapline runs from the input path to
	 * the output path.
	 */
	@Override
	public Object makeLineElement(Object inputElement, Object outputElement, boolean leftToRight, boolean copy, boolean link) {
		if(copy && !useInputLines) { // declare a property in the output
			var contextStep = (AbstractContextEditingStepObservable<?>)input;
			var inputObject = (GloopObjectObservable<?>)inputElement;
			var object = (GloopObjectObservable<?>)outputElement;
			GloopModelObservable targetParent = null;
			// Dropping onto a model declares the copy inside it; dropping onto a property declares
			// it beside that property, in the property's parent.
			if(object instanceof GloopModelObservable) 
				targetParent = (GloopModelObservable) object;
			else
				targetParent = object.getParent();
			
			// Wraps the gloop object of a clone of the input element in a new observable whose
			// parent is targetParent.
			GloopObjectObservable<?> declaredObject = GloopObservableFactory.make(gloopResolver, false, 
					(GloopObjectObservable<?>)targetParent, ((GloopObjectObservable<?>)GloopObservableFactory.clone(gloopResolver, inputObject)).getGloopObject());
			var cmd = DeclareGloopObjectHandler.declareGloopObjects(gloopResolver, outputModel, contextStep, targetParent, Collections.singletonList(declaredObject));
			// The declaration runs as its own undoable operation, separate from the mapline add
			// below.
			undoManager.execute(cmd);
			
			// getLines returns null when the input is neither a map step nor an invoke step; the
			// declaration then stands alone and the method ends by returning null.
			var lines = getLines(input);
			if(lines != null) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				MaplineStepObservable<MaplineStep> mapLine = new MaplineStepObservable((InvokeableObservable)input, 
						new MaplineStep(GloopUtil.getPath(inputObject, false), GloopUtil.getPath(declaredObject, false)));
				undoManager.execute(GloopOperationFactory.createAddMaplineStep(lines, mapLine));
				
				// asyncExec defers the inline rename until after the current drop handling
				// returns; the rename handler is given the new mapline.
				outputModelViewer.getDisplay().asyncExec(() -> {
					outputModelViewer.editPropertyName(declaredObject, new RenameMappedGloopObjectHandler(mapLine));
				});
				
				return mapLine;
			}
		} else if(copy && useInputLines) {
			// Handled as a plain mapline by recursing with copy set to false; the recursive result
			// is not returned, so this branch yields null.
			makeLineElement(inputElement, outputElement, leftToRight, false, link);
		} else if (link) { // create property and map
			return addPropertyAndMap(inputElement, outputElement, leftToRight);
		} else  {
			if(inputElement instanceof GloopObjectObservable && outputElement instanceof GloopObjectObservable) {
				var fromObj = (GloopObjectObservable<?>)inputElement;
				var toObj = (GloopObjectObservable<?>)outputElement;
				var fromPath = GloopUtil.getPath(fromObj, false);
				var toPath = GloopUtil.getPath(toObj, false);
				var lines = getLines(input);
				// Only the first existing line whose to path equals toPath is considered for
				// replacement.
				var matchingStep = lines.stream().filter(s -> {
					return Arrays.equals(s.getTo(), toPath);
				}).findFirst();
				// When a line already targets this output and shouldReplaceExistingMapline returns
				// false, nothing is changed and null is returned.
				if(matchingStep.isPresent() && !EditGloovyScriptHandler.shouldReplaceExistingMapline(matchingStep.get())) {
					return null;
				}
				
				@SuppressWarnings({ "rawtypes", "unchecked" })
				MaplineStepObservable<MaplineStep> mapLine = new MaplineStepObservable((InvokeableObservable)input, new MaplineStep(fromPath, toPath));

				if(lines != null) {
					if(matchingStep.isPresent()) {
						// The delete and the add form one batch, so a single undo brings the old
						// line back.
						undoManager.execute(new BatchOperation.BatchOperationBuilder("")
								.addAll(ops -> {
									ops.add(GloopOperationFactory.createDeleteMaplineStep(matchingStep.get()));
									ops.add(GloopOperationFactory.createAddMaplineStep(lines, mapLine));
								}).build());
					} else {
						undoManager.execute(GloopOperationFactory.createAddMaplineStep(lines, mapLine));
					}
				}
				
				return mapLine;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null to accept, a message to reject with an explanation, or an empty string to
	 * reject without one. Checks run in order, so an earlier rule wins over a later one.
	 */
	@Override
	public String validate(Object inputElement, Object outputElement, boolean leftToRight, boolean copy, boolean link) {
		// Dropping an element onto itself is rejected silently.
		if(inputElement == outputElement)
			return "";
		
		if(copy && useInputLines)
			return "";
		
		// Both ends must belong to the models this provider was given; an element from any other
		// root is rejected with a message.
		if(inputElement instanceof GloopObjectObservable && outputElement instanceof GloopObjectObservable) {
			var inputRoot = GloopUtil.getRootModel((GloopObjectObservable<?>) inputElement);
			if(inputRoot != inputModel)
				return "input root is not context input";
			
			var outputRoot = GloopUtil.getRootModel((GloopObjectObservable<?>) outputElement);
			if(outputRoot != outputModel)
				return "output root is not context output";
		}
		
		// These are the rules for declaring a copy. They are skipped when the input element is the
		// input model root itself. A context target always accepts. A model declared within this
		// step also accepts. Any other model accepts only if it allows extra properties.
		if(copy && inputElement != inputModel && !useInputLines) {
			if(outputElement instanceof InvokeableContextObservable)
				return null;
			
			if(outputElement instanceof GloopModelObservable) {
				var model = (GloopModelObservable)outputElement;
				// models declared within this step accept new properties regardless of extra property rules
				var contextStep = (AbstractContextEditingStepObservable<?>) input;
				if(GloopUtil.isDeclaredWithinStep(contextStep, (GloopObjectObservable<?>) model))
						return null;
				
				if(!model.isAllowExtraProperties())
					return "Gloop Model doesn't allow extra properties";
				
				return null;
			} else
				return "Can only declare a variable in a Gloop Model";
		}
		
		if(link) // create property and map
			return validateLink(inputElement, outputElement, leftToRight);
		
		
		// Gloop Models can only be mapped to or from Gloop Models, Objects or Strings
		if((inputElement instanceof GloopModelObservable &&
				!(outputElement instanceof GloopModelObservable) &&
				!(outputElement instanceof GloopObjectObjectObservable) &&
				!(outputElement instanceof GloopStringObservable)) ||
				(outputElement instanceof GloopModelObservable &&
				!(inputElement instanceof GloopModelObservable) &&
				!(inputElement instanceof GloopObjectObjectObservable))) {
			// The check is asymmetric: a model input may go to a string output, but a model output
			// rejects a string input.
			return "A Gloop Model can only be mapped to a Gloop Model, Object or String";
		}
		
		// Input Model or Output Model can not be mapped directly
		if(inputElement == inputModel || outputElement == outputModel)
			return "";
		
		// The element passed every rule, so it is valid.
		return null;
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		super.inputChanged(viewer, oldInput, newInput);
		
		// Stored after the superclass has handled the change; getLines and the make methods read
		// this field.
		input = newInput;
	}
	
	public void setOutputModelViewer(GloopModelViewer outputModelViewer) {
		this.outputModelViewer = outputModelViewer;
	}

	public void setInputModel(GloopModelObservable inputModel) {
		this.inputModel = inputModel;
	}
	
	public void setOutputModel(GloopModelObservable outputModel) {
		this.outputModel = outputModel;
	}
	
	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}
	
	public void setGloopResolver(GloopResolver gloopResolver) {
		this.gloopResolver = gloopResolver;
	}

	public void setUseInputLines(boolean inputLines) {
		this.useInputLines = inputLines;
	}
	
	public boolean isUseInputLines() {
		return useInputLines;
	}
	
	/**
	 * Listening on "enabled" lets toggling a line redraw just that line through lineChanged.
	 */
	@Override 
	protected void elementAdded(Object element) {
		if(element instanceof MaplineStepObservable) {
			((MaplineStepObservable<?>)element).addModelPropertyChangeListener("enabled", modelListener);  //$NON-NLS-1$
		}
	}
	
	/**
	 * Mirrors elementAdded, so lines that leave the list stop triggering refreshes.
	 */
	@Override
	protected void elementRemoved(Object element) {
		if(element instanceof MaplineStepObservable) {
			((MaplineStepObservable<?>)element).removePropertyChangeListener("enabled", modelListener);  //$NON-NLS-1$
		}
	}
	
	/**
	 * Refreshes only the line step whose property changed, using the viewer held by the
	 * superclass.
	 */
	private void lineChanged(ModelPropertyChangeEvent e) {
		viewer.refresh(e.getSource());
	}
	
	/**
	 * Matches one path segment per model level against child names and takes the first equal name.
	 * The child at the last segment is returned. For example, ["order","items"] matches order at
	 * index 0, recurses into it because it is a model, and then returns items.
	 */
	private GloopObjectObservable<?> findObject(GloopModelObservable model, String[] path, int index) {
		if(index >= path.length)
			return null;
		
		var segment = path[index];
		
		for(GloopPropertyObservable child : GloopUtil.getChildrenIterator(model)) {
			if(Objects.equal(child.getName(), segment)) {
				if(index == path.length - 1)
					return (GloopObjectObservable<?>)child;
				
				if(child instanceof GloopModelObservable) {
					var childModel = (GloopModelObservable)child;
					// Reference models have their properties loaded through the factory before the
					// search descends into them.
					if(childModel.isReferenceModel()) {
						GloopObservableFactory.loadReferenceProperties(gloopResolver, false, childModel);
					}
					
					index++;
					return findObject(childModel, path, index);
				}
				
				// The name matched, but the child is not a model and more segments remain, so the
				// result is null; later siblings with the same name are not tried.
				break;
			}
		}
		
		return null;
	}
	
	/**
	 * A map step gives its lines; an invoke step gives its input or output lines according to
	 * useInputLines. Any other input gives null. The raw casts let every case share one element
	 * type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IObservableList<MaplineStepObservable<?>> getLines(Object input) {
		if(input instanceof MapStepObservable) {
			return (IObservableList)((MapStepObservable)input).getLines();
		} else if(input instanceof InvokeStepObservable) {
			var invokeStep = (InvokeStepObservable<?>)input;
			if(useInputLines)
				return (IObservableList)invokeStep.getInputLines();
			else
				return (IObservableList)invokeStep.getOutputLines();
		}
		
		return null;
	}
	
	/**
	 * The target is the element on the side where a property would be created: the input element
	 * when using input lines, the output element otherwise. For an invoke step, a left-to-right
	 * drag is refused with input lines and a right-to-left drag without them.
	 */
	private String validateLink(Object inputElement, Object outputElement, boolean leftToRight) {
		GloopObjectObservable<?> target = null;
		String msg = "Can't add a property here";
		if(useInputLines) { // create property and map
			if(leftToRight && input instanceof InvokeStepObservable)
				return msg;
			
			if(inputElement instanceof GloopObjectObservable) {
				target = (GloopObjectObservable<?>)inputElement;
			}
		} else {
			if(!leftToRight && input instanceof InvokeStepObservable)
				return msg;
			
			if(outputElement instanceof GloopObjectObservable) {
				target = (GloopObjectObservable<?>)outputElement;
			}
		}
				
		if(target == null)
			return msg;
		
		// Accepted only when the target is not among a declared variable's children and its model
		// (the target itself, or its parent) is not a reference property.
		if(!GloopUtil.isDeclaredVariableChildren(target)) {
			GloopModelObservable targetParent;
			if(target instanceof GloopModelObservable)
				targetParent = (GloopModelObservable)target;
			else
				targetParent = target.getParent();

			if(targetParent.isReferenceProperty())
				return msg;
			
			return null;
		}
		
		return msg;
	}
	
	/**
	 * Clones the dragged element and asks the user for a name. It adds the clone under the model
	 * found by getTargetParent, then maps between the clone and the dragged element. Left to
	 * right, the mapline runs from the dragged element to the clone; right to left, it runs from
	 * the clone to the dragged element.
	 */
	private MaplineStepObservable<MaplineStep> addPropertyAndMap(Object inputElement, Object outputElement, boolean leftToRight) {
		var contextStep = (AbstractContextEditingStepObservable<?>)input;
		var gloopService = GloopUtil.getGloopService(contextStep);
		GloopModelObservable targetParent = null;
		GloopObjectObservable<?> targetObject = null;
		
		// With input lines only a right-to-left drag is handled; a left-to-right drag leaves
		// targetParent null and returns null.
		if(!useInputLines) { // if we are connecting input and output
			if(leftToRight) {
				targetObject = (GloopObjectObservable<?>)inputElement;
				targetParent = getTargetParent(leftToRight, (GloopObjectObservable<?>)outputElement, gloopService);
			} else {
				targetObject = (GloopObjectObservable<?>)outputElement;
				targetParent = getTargetParent(leftToRight, (GloopObjectObservable<?>)inputElement, gloopService);
			}
		} else if(useInputLines && !leftToRight) {
			targetObject = (GloopObjectObservable<?>)outputElement;
			targetParent = getTargetParent(leftToRight, (GloopObjectObservable<?>)inputElement, gloopService);
		}

		if(targetParent == null)
			return null;
		
		var gloopObject = (GloopObjectObservable<?>)GloopObservableFactory.clone(gloopResolver, targetObject);
		
		ICellEditorValidator nameValidator = null;
		String name;
		// Under the service's input or output root, the name must be unique across the children of
		// both roots, and both root validators are combined.
		if(targetParent == gloopService.getInputModel() || 
			targetParent == gloopService.getOutputModel()) {
			List<GloopPropertyObservable> properties = GloopUtil.getChildrenList((GloopObjectObservable<?>)gloopService.getInputModel());
			properties.addAll(GloopUtil.getChildrenList((GloopObjectObservable<?>)gloopService.getOutputModel()));
			
			name = GloopUtil.generateUniqueName(properties, gloopObject.getName());
			nameValidator = CompositeCellEditorValidator.of(
					new PropertyNameCellValidator(gloopService.getInputModel(), gloopObject),
					new PropertyNameCellValidator(gloopService.getOutputModel(), gloopObject)
				);
		} else {
			name = GloopUtil.generateUniqueName(targetParent, gloopObject.getName());
			nameValidator = new PropertyNameCellValidator(targetParent, gloopObject);
		}
		
		final var o = nameValidator;
		gloopObject.setName(" "); // temporary name until the dialog is confirmed
		
		var dlg = new InputDialog(Display.getCurrent().getActiveShell(), "Enter Name", //$NON-NLS-1$
				"Name:",  //$NON-NLS-1$
				name, newName -> { return o.isValid(newName); });
		 
		// On cancel or an empty name nothing has been executed, so the clone is simply dropped.
		if(dlg.open() != Dialog.OK || StringUtils.isEmpty(dlg.getValue()))
			return null;
		
		gloopObject.setName(dlg.getValue());
		
		var lines = getLines(input);
		// Without a line list only the property is added, and null is returned.
		if(lines == null)
			undoManager.execute(GloopOperationFactory.createAddGloopObject(targetParent, gloopObject, -1));
		else {
			var opBuilder = new BatchOperation.BatchOperationBuilder("");
			
			// if it is a backward mapline (remove existing)
			if(!leftToRight) {
				var objectPath = GloopUtil.getPath(targetObject, false);
				var matchingStep = lines.stream().filter(line -> {
					return Arrays.equals(line.getTo(), objectPath);
				}).findFirst();
				
				if(matchingStep.isPresent()) {
					// Declining to replace the existing line aborts before any operation runs.
					if(!EditGloovyScriptHandler.shouldReplaceExistingMapline(matchingStep.get()))
						return null;
					
					opBuilder.addOperation(GloopOperationFactory.createDeleteMaplineStep(matchingStep.get()));
				}
			}
			
			// The property add runs as its own operation, ahead of the batch that holds any delete
			// and the mapline add; the paths below are read after the clone is in targetParent.
			undoManager.execute(GloopOperationFactory.createAddGloopObject(targetParent, gloopObject, -1));
			var fromPath = GloopUtil.getPath((GloopObjectObservable<?>)(!leftToRight ? gloopObject : targetObject), false);
			var toPath = GloopUtil.getPath((GloopObjectObservable<?>)(!leftToRight ? targetObject : gloopObject), false);
			@SuppressWarnings({ "unchecked", "rawtypes" })
			MaplineStepObservable<MaplineStep> mapLine = new MaplineStepObservable((InvokeableObservable)input, new MaplineStep(fromPath, toPath));
			
			opBuilder.addOperation(GloopOperationFactory.createAddMaplineStep(lines, mapLine));
			undoManager.execute(opBuilder.build());
			
			return mapLine;
		}
		
		return null;
	}
	
	/**
	 * Takes the path of the element dropped onto (itself if it is a model, otherwise its parent).
	 * It returns the model at that same path in the service's models, searching the output first
	 * when the drag is left to right and the input first otherwise.
	 */
	private GloopModelObservable getTargetParent(boolean leftToRight, GloopObjectObservable<?> targetObject, GloopServiceObservable gloopService) {
		String targetPath = null;
		if(targetObject instanceof GloopModelObservable)
			targetPath = ((GloopModelObservable)targetObject).getPath(false);
		else
			targetPath = targetObject.getParent().getPath(false);

		GloopModelObservable prioritizedModel = gloopService.getInputModel();
		GloopModelObservable secondaryModel = gloopService.getOutputModel();
		
		if(leftToRight) {
			// search the output model first
			prioritizedModel = gloopService.getOutputModel();
			secondaryModel = gloopService.getInputModel();
		}
		
		// Both lookups run; the secondary result is used only when the prioritized one is empty,
		// and null means no model was found at that path.
		var parent = (GloopModelObservable)GloopUtil.findPropertyByPath(gloopResolver, prioritizedModel, targetPath)
				.orElse(GloopUtil.findPropertyByPath(gloopResolver, secondaryModel, targetPath).orElse(null));
		return parent;
	}
}
