/*
 * GloopMapper builds a three-pane SWT composite: an input model tree on the left, a line viewer in
 * the middle that draws mapping lines between the trees, and an output model tree on the right.
 * The style bits chosen at construction decide which decorators, paste adapters and drop adapters
 * are installed. setInput hands one step and its two models to the line provider, the decorators
 * and both viewers. It also moves the step and output-model listeners from the old objects to the
 * new ones, so later changes redraw the lines. Double-clicking an output node opens a dialog that
 * creates or edits a set step for that node's path, applied as one undoable batch through the undo
 * manager.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopChoicesObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.gloop.ui.modelviewer.DeclaredVariableDecorator;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewerToolBar;
import io.toro.coder.gloop.ui.modelviewer.SetStepExpressionDecorator;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.GridUtil;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.set.SetStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Style bits are read from getStyle(), so they must be passed in the constructor's style argument
 * alongside any SWT bits.
 */
public class GloopMapper extends Composite {
	
	/**
	 * Besides choosing the decorators, this bit makes the input tree single-select instead of
	 * multi-select.
	 */
	public static final int MAP_MAPPER = 1<<13;
	
	public static final int INVOKE_INPUT_MAPPER = 1<<14;
	
	public static final int INVOKE_OUTPUT_MAPPER = 1<<15;

	private GloopResolver gloopResolver;
		
	private UndoManager undoManager;
	
	private GloopModelViewer inputViewer;
	
	private GloopModelViewer outputViewer;
	
	private CLabel titleLbl;
	
	private MapperLineViewer lineViewer;
	
	private GloopMapperLineProvider lineProvider;

	private SetStepExpressionDecorator setExpressionDecorator;
	
	private DeclaredVariableDecorator outputDeclaredVariableDecorator;

	private DeclaredVariableDecorator inputDeclaredVariableDecorator;

	/**
	 * The step whose "changed" events feed handleStepChanged; null after setInput(null, ...) or
	 * dispose.
	 */
	private AbstractContextEditingStepObservable<?> input;
	
	/**
	 * Only stored and exposed here, defaulting to true.
	 */
	private boolean allowDeclaredProperties = true;

	/**
	 * Stays null until setContextFactory is called, and while it is null editSelectedSetStep does
	 * nothing.
	 */
	private GloopContextFactory contextFactory;

	/**
	 * Listeners are kept as fields because each evaluation of a method reference may yield a new
	 * object, and removal needs the same instance that was added.
	 */
	private ModelPropertyChangeListener outputModelListener;
	
	private ModelPropertyChangeListener stepListener;

	private GloopModelViewerToolBar inputToolBar;

	private GloopModelViewerToolBar outputToolBar;

	public GloopMapper(Composite parent, GloopResolver gloopResolver, int style) {
		super(parent, style);

		this.gloopResolver = gloopResolver;
		this.outputModelListener = this::handleOutputModelChanged;
		this.stepListener = this::handleStepChanged;
		// gloopResolver must be assigned before this call, because the viewers are constructed
		// with it.
		createArea();
	}

	private void createArea() {
		GridLayoutFactory.fillDefaults().applyTo(this);
		
		SashForm sashForm = new SashForm(this,  SWT.HORIZONTAL);
		// A one-pixel sash keeps the panes visually joined while still letting the user resize
		// them.
		sashForm.setSashWidth(1);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sashForm);
		
// Left side -- Input model viewer
		{
			Composite inputComposite = new Composite(sashForm, SWT.NONE);
			GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(inputComposite);
			
			inputToolBar = new GloopModelViewerToolBar(inputComposite, 56);
			
			inputViewer = new GloopModelViewer(inputComposite, gloopResolver, 0x1000
				| ((getStyle() & MAP_MAPPER) != 0 ? SWT.SINGLE : SWT.MULTI));
			inputViewer.getViewer().setUseHashlookup(true);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(inputViewer);
			inputViewer.getViewer().getTree().setHeaderVisible(false);
			inputViewer.setToolBar(inputToolBar);
		}
		
// Middle line viewer
		
		{
			Composite lineViewerComposite = new Composite(sashForm, SWT.NONE);
			GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(lineViewerComposite);

			titleLbl = new CLabel(lineViewerComposite, SWT.NONE);
			GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(titleLbl);
			// The title starts out of the layout and takes no space until setTitle supplies text
			// or an icon.
			GridUtil.exclude(titleLbl);
			
			lineViewer = new MapperLineViewer(lineViewerComposite);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(lineViewer.getControl());

			lineViewer.setColors(CoderUIPlugin.getColor("GLOOP_COLOR_MAPPER_LINE"),
				CoderUIPlugin.getColor("GLOOP_COLOR_MAPPER_LINE_SELECTED"),
				CoderUIPlugin.getColor("GLOOP_COLOR_MAPPER_LINE_COLLAPSED"),
				CoderUIPlugin.getColor("GLOOP_COLOR_MAPPER_VALIDATION_MESSAGE"));

		}
		
// Right side -- Output model viewer
		{
			Composite outputComposite = new Composite(sashForm, SWT.NONE);
			GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(outputComposite);
			
			outputToolBar = new GloopModelViewerToolBar(outputComposite, 56);
			
			outputViewer = new GloopModelViewer(outputComposite, gloopResolver, 0x1000);
			outputViewer.getViewer().setUseHashlookup(true);
			outputViewer.getPropertyLabelProvider().setCustomPaintComments(true);
			setExpressionDecorator = new SetStepExpressionDecorator(outputViewer);
			outputDeclaredVariableDecorator = new DeclaredVariableDecorator(outputViewer);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(outputViewer);
			outputViewer.getViewer().getTree().setHeaderVisible(false);
			outputViewer.setToolBar(outputToolBar);
			
			// Only the output tree reacts to double-clicks; input nodes are mapping sources, not
			// targets.
			outputViewer.getViewer().addDoubleClickListener(this::handleDoubleClick);
		}
		
		// The line viewer needs both trees so it can place line endpoints on their rows.
		lineViewer.connect(inputViewer.getViewer(), outputViewer.getViewer());
		// The same provider serves as both line provider and line factory, so the lines drawn and
		// the lines created come from one object.
		lineViewer.setLineProvider(lineProvider = new GloopMapperLineProvider());
		lineViewer.setLineFactory(lineProvider);
		// The input side gets a drop target with no extra adapters in every mode.
		lineViewer.installInputDropTarget(DND.DROP_NONE, Collections.emptySet(), Collections.emptySet());
		
		// The branches are tested in this order, so if several mode bits are set, only the first
		// match applies. If none is set, no decorators are attached and
		// inputDeclaredVariableDecorator stays null.
		if ((getStyle() & INVOKE_INPUT_MAPPER) != 0) {
		// Enable service input mapping.
			outputViewer.addGloopObjectDecorator(setExpressionDecorator);
			inputViewer.addGloopObjectDecorator(inputDeclaredVariableDecorator = new DeclaredVariableDecorator(inputViewer, false));
			lineViewer.installOutputDropTarget(DND.DROP_NONE, Collections.emptySet(), Collections.emptySet());
		} else if ((getStyle() & INVOKE_OUTPUT_MAPPER) != 0) {
		// Enable service output model mapping
			inputViewer.addGloopObjectDecorator(inputDeclaredVariableDecorator = new DeclaredVariableDecorator(inputViewer));
			outputViewer.addGloopObjectDecorator(setExpressionDecorator);
			outputViewer.addGloopObjectDecorator(outputDeclaredVariableDecorator);
			outputViewer.addPasteAdapter(new DeclaredVariablePasteAdapter(this, outputViewer));
			lineViewer.installOutputDropTarget(DND.DROP_NONE, Collections.emptySet(), 
				Collections.singleton(new DeclaredVariableDropAdapter(outputViewer, this)));
		} else if ((getStyle() & MAP_MAPPER) != 0) {
		// Enable map model mapping
			inputViewer.addGloopObjectDecorator(inputDeclaredVariableDecorator = new DeclaredVariableDecorator(inputViewer, false));
			outputViewer.addGloopObjectDecorator(outputDeclaredVariableDecorator);
			outputViewer.addGloopObjectDecorator(setExpressionDecorator);
			outputViewer.addPasteAdapter(new DeclaredVariablePasteAdapter(this, outputViewer));
			lineViewer.installOutputDropTarget(DND.DROP_NONE, Collections.emptySet(), 
				Collections.singleton(new DeclaredVariableDropAdapter(outputViewer, this)));
		}

		// Equal weights give each of the three panes a third of the width.
		sashForm.setWeights(new int[] { 30, 30, 30 });
	}

	public AbstractContextEditingStepObservable<?> getInput() {
		return input;
	}

	/**
	 * The old step's listener is removed before the field is replaced, so a stale step no longer
	 * triggers redraws. lineViewer.setInput runs before getLineSteps because getLineSteps reads
	 * the line viewer's input.
	 */
	public void setInput(AbstractContextEditingStepObservable<?> inputStep, GloopModelObservable inputModel, GloopModelObservable outputModel) {
		if (input != null) {
			input.removePropertyChangeListener("changed", stepListener);
		}
		this.input = inputStep;
		if (input != null) {
			this.input.addPropertyChangeListener("changed", stepListener);
		}
		lineViewer.setInput(this.input);
		setExpressionDecorator.setLineSteps(getLineSteps());
		if (this.outputDeclaredVariableDecorator != null) {
			// Passing null when the input is cleared empties the decorators' variable lists.
			this.outputDeclaredVariableDecorator.setRemovedVariables(this.input == null ? null : this.input.getRemovedVariables());
			this.outputDeclaredVariableDecorator.setDeclaredVariables(this.input == null ? null : this.input.getDeclaredVariables());
		}
		if (this.inputDeclaredVariableDecorator != null) {
			this.inputDeclaredVariableDecorator.setRemovedVariables(this.input == null ? null : this.input.getRemovedVariables());
			this.inputDeclaredVariableDecorator.setDeclaredVariables(this.input == null ? null : this.input.getDeclaredVariables());
		}

		// outputDeclaredVariableDecorator is created in createArea regardless of style, but it
		// only draws if the mode attached it to the output viewer.
		if (this.outputDeclaredVariableDecorator != null) {
			this.outputDeclaredVariableDecorator.setOutputModel(outputModel);
		}
		this.setExpressionDecorator.setOutputModel(outputModel);
		lineProvider.setOutputModelViewer(outputViewer);
		lineProvider.setInputModel(inputModel);
		lineProvider.setOutputModel(outputModel);
		inputViewer.setGloopModel(inputModel);
		// The listener is detached from the outgoing output model before the swap, so edits to
		// that model stop refreshing this mapper.
		if (outputViewer.getGloopModel() != null) {
			outputViewer.getGloopModel().removePropertyChangeListener(this.outputModelListener);
		}
		outputViewer.setGloopModel(outputModel);
		if (outputModel != null) {
			outputModel.addModelPropertyChangeListener("changed", this.outputModelListener);
		}
	}
	
	public void setTitle(String title, Image icon) {
		titleLbl.setText(title);
		titleLbl.setImage(icon);
		// The label is hidden only when both text and icon are null; either one alone shows it.
		if (title == null && icon == null) {
			GridUtil.exclude(titleLbl);
		} else {
			GridUtil.include(titleLbl);
		}
		// include and exclude only change layout data, so the parent must lay out again for the
		// change to be seen.
		titleLbl.getParent().layout();
	}

	/**
	 * The resolver is pushed to every collaborator that resolves models, keeping them in step with
	 * this field.
	 */
	public void setGloopResolver(GloopResolver gloopResolver) {
		this.gloopResolver = gloopResolver;
		inputViewer.setGloopResolver(gloopResolver);
		outputViewer.setGloopResolver(gloopResolver);
		lineProvider.setGloopResolver(gloopResolver);
	}

	/**
	 * The undo manager set here also runs the batch built in editSelectedSetStep.
	 */
	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
		lineProvider.setUndoManager(undoManager);
		inputViewer.setUndoManager(undoManager);
		outputViewer.setUndoManager(undoManager);
	}

	public void setContextFactory(GloopContextFactory contextFactory) {
		this.contextFactory = contextFactory;
	}

	public MapperLineViewer getLineViewer() {
		return lineViewer;
	}
	
	public GloopModelViewer getInputViewer() {
		return inputViewer;
	}

	public GloopModelViewer getOutputViewer() {
		return outputViewer;
	}

	public GloopMapperLineProvider getLineProvider() {
		return lineProvider;
	}
	
	public GloopModelViewerToolBar getInputToolBar() {
		return inputToolBar;
	}
	
	public GloopModelViewerToolBar getOutputToolBar() {
		return outputToolBar;
	}
	
	@SuppressWarnings("unchecked")
	public List<MaplineStepObservable<?>> getLineSteps() {
		// The unchecked cast relies on the line provider returning mapline steps for a step input.
		return (List<MaplineStepObservable<?>>) lineProvider.getLineElements(lineViewer.getInput());
	}
	
	public boolean isAllowDeclaredProperties() {
		return allowDeclaredProperties;
	}

	public void setAllowDeclaredProperties(boolean allowDeclaredProperties) {
		this.allowDeclaredProperties = allowDeclaredProperties;
	}

	public void setColors(ColorRegistry colorRegistry) {
		lineViewer.setColors(colorRegistry.get("GLOOP_COLOR_MAPPER_LINE"),
			colorRegistry.get("GLOOP_COLOR_MAPPER_LINE_SELECTED"),
			colorRegistry.get("GLOOP_COLOR_MAPPER_LINE_COLLAPSED"),
			colorRegistry.get("GLOOP_COLOR_MAPPER_VALIDATION_MESSAGE"));

	}

	@Override
	public void dispose() {
		// Clearing the input first detaches both listeners while the viewers still exist.
		this.setInput(null, null, null);
		inputViewer.dispose();
		outputViewer.dispose();
		setExpressionDecorator.setLineSteps(null);
		setExpressionDecorator.setOutputModel(null);
		if (this.outputDeclaredVariableDecorator != null) {
			this.outputDeclaredVariableDecorator.setRemovedVariables(null);
			this.outputDeclaredVariableDecorator.setDeclaredVariables(null);
			this.outputDeclaredVariableDecorator.setOutputModel(null);
		}
		if (this.inputDeclaredVariableDecorator != null) {
			this.inputDeclaredVariableDecorator.setRemovedVariables(null);
			this.inputDeclaredVariableDecorator.setDeclaredVariables(null);
			this.inputDeclaredVariableDecorator.setOutputModel(null);
		}
		super.dispose();
	}

	/**
	 * An existing set step for the output path is edited in place, another kind of mapline there
	 * may be replaced, and otherwise a new set step is added.
	 */
	public void editSelectedSetStep() {
		Object selection = this.outputViewer.getStructuredSelection().getFirstElement();
		if (selection == null || contextFactory == null) {
			return;
		}
		GloopObjectObservable<?> object = (GloopObjectObservable<?>) selection;
		String[] objectPath = GloopUtil.getPath(object, false);
		List<MaplineStepObservable<?>> lineSteps = getLineSteps();
		// The first line step whose target path equals the selected node's path counts as its
		// mapping.
		Optional<MaplineStepObservable<?>> matchingStep = lineSteps.stream().filter(s -> Arrays.equals(s.getTo(), objectPath)).findFirst();
		// If a non-set mapline already targets this node, the user is asked whether to replace it,
		// and the method stops if they decline.
		if (matchingStep.isPresent() && !(matchingStep.get() instanceof SetStepObservable) &&
			!EditGloovyScriptHandler.shouldReplaceExistingMapline(getShell(), matchingStep.get())) {
			return;
		}
		SetStepObservable setStep = null;
		if (matchingStep.isPresent() && matchingStep.get() instanceof SetStepObservable) {
			setStep = (SetStepObservable) matchingStep.get();
		} else {
			// The new set step belongs to the line viewer's input step and starts with an empty
			// expression; it is not added to the model until the dialog is confirmed.
			setStep = (SetStepObservable) GloopObservableFactory.make(gloopResolver, (StepObservable<?>) this.lineViewer.getInput(), new SetStep(GloopUtil.getPath(object, false), ""));
		}

		GloopModelObservable[] contexts = this.contextFactory.makeContext(getInput());
		GloopModelObservable context = null;
		// Index 0 of the context pair is used when the provider draws lines from input models, and
		// index 1 otherwise.
		if (lineProvider.isUseInputLines()) {
			context = contexts[0];
		} else {
			context = contexts[1];
		}
		SetStepExpressionDialog dlg = new SetStepExpressionDialog(getShell(), gloopResolver, setStep.isEvaluate(), 
			setStep.getExpression(), context, object.getPath(false));
		// For a model node the evaluate option is hidden and forced on.
		dlg.setShowEvaluate(!(object instanceof GloopModelObservable));
		if (object instanceof GloopModelObservable) {
			dlg.setEvaluate(true);
		}
		dlg.setPriority(setStep.getPriority());
		dlg.setActiveObjectSelection(object);
		dlg.setShowEnabled(true);
		dlg.setEnabled(setStep.isEnabled());
		// Choices are shown as strings, so choices of 1 and 2 become "1" and "2"; an empty choice
		// list leaves the dialog without choices.
		if (object instanceof GloopChoicesObservable) {
			GloopChoicesObservable<?,?> gloopChoices = (GloopChoicesObservable<?,?>) object;
			if (!gloopChoices.getChoices().isEmpty()) {			
				dlg.setChoices(gloopChoices.getChoices().stream()
				.map(String::valueOf)
				.collect(Collectors.toList()));
				dlg.setAllowOtherValues(gloopChoices.isAllowOtherValues());
			}
		} else 	if (object.getGloopObject() instanceof GloopBoolean) {
			dlg.setAllowOtherValues(false);
			dlg.setChoices(Arrays.asList("true", "false"));
		}
		if (dlg.open() == Window.OK) {
			BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("Set Expression");
			// For an existing set step, only properties that differ from the dialog's values
			// become operations. If nothing changed, the batch is empty.
			if (matchingStep.isPresent() && matchingStep.get() == setStep) {
				if (!Objects.equals(dlg.getScript(), setStep.getExpression())) {
					opBuilder.addOperation(GloopOperationFactory.createSetProperty(setStep, "expression", dlg.getScript()));
				}
				if (dlg.isEvaluate() != setStep.isEvaluate()) {
					opBuilder.addOperation(GloopOperationFactory.createSetProperty(setStep, "evaluate", dlg.isEvaluate()));
				}
				if (dlg.getPriority() != setStep.getPriority()) {
					opBuilder.addOperation(GloopOperationFactory.createSetProperty(setStep, "priority", dlg.getPriority()));
				}
				if (dlg.isEnabled() != setStep.isEnabled()) {
					opBuilder.addOperation(GloopOperationFactory.createSetProperty(setStep, "enabled", dlg.isEnabled()));
				}
			} else {
				// A replaced non-set mapline is deleted first, in the same batch, so a single undo
				// restores it.
				if (matchingStep.isPresent()) {
					opBuilder.addOperation(GloopOperationFactory.createDeleteMaplineStep(matchingStep.get()));
				}
				// The new step is filled directly rather than through operations because it is not
				// yet part of the model; only the add is recorded.
				setStep.setExpression(dlg.getScript());
				setStep.setEvaluate(dlg.isEvaluate());
				setStep.setEnabled(dlg.isEnabled());
				setStep.setPriority(dlg.getPriority());
				opBuilder.addOperation(GloopOperationFactory.createAddMaplineStep(lineSteps, setStep));
			}
			// Every change from one dialog run becomes a single "Set Expression" entry on the undo
			// stack.
			undoManager.execute(opBuilder.build());
		}
	}
	
	private void handleDoubleClick(DoubleClickEvent e) {
		editSelectedSetStep();
	}
	
	private void handleOutputModelChanged(ModelPropertyChangeEvent e) {
		// Only a "changed" event from a model whose new value is a list holding at least one
		// GloopObjectObservable causes a redraw; other events are ignored.
		if (   e.getNewValue() instanceof List
			&& Objects.equals(e.getSourcePropertyName(), "changed")
			&& e.getSource() instanceof GloopModelObservable) {
			boolean refresh = false;
			for (Object element : (List<?>) e.getNewValue()) {
				if (element instanceof GloopObjectObservable<?>) {
					refresh = true;
					break;
				}
			}
			if (refresh) {
				lineViewer.refresh();
			}
		}
	}

	private void handleStepChanged(ModelPropertyChangeEvent e) {
	// The "from" and "to" paths live only on the steps, so the line of a step
	// is redrawn whenever one of them changes.
		
		String propertyName = e.getSourcePropertyName();
		if (   (   Objects.equals(propertyName, "from")
				|| Objects.equals(propertyName, "to")
				)
			&& e.getSource() instanceof MaplineStepObservable) {
			// Only the changed step's line is redrawn, not the whole viewer.
			this.lineViewer.refresh(e.getSource());
		}
		// The step's declared variables are shown in the output tree but are
		// children of the step, not of the output model the labels follow.
		this.outputViewer.getPropertyLabelProvider().modelChanged(e);
	}

	@Override
	public String toString() {
		// Includes the widget's data so a mapper can be identified in logs.
		return this.getClass().getSimpleName() + " [data=" + this.getData() + "]";
	}	
}
