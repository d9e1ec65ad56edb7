/*
 * Opens an editing dialog for the step selected in a Gloop service editor, and records any
 * accepted change through the active undo manager. The command handler takes a resolver, an undo
 * manager and a context factory from the event, adapts the first selected element to a step, and
 * dispatches by step kind. Invoke and map steps go to a property picker that leads into
 * set-expression editing. Set steps go straight to set-expression editing, expression and while
 * steps get an expression dialog, and script steps get a script dialog. The set-expression methods
 * are public and static, and they collect their changes into one batch so a single undo reverts
 * them.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.ExpressionStepObservable;
import io.toro.coder.gloop.core.model.GloopChoicesObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.model.WhileStepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
import io.toro.coder.gloop.ui.mapper.SetStepExpressionDialog;
import io.toro.coder.gloop.ui.modelviewer.SetStepExpressionDecorator;
import io.toro.coder.gloop.ui.serviceviewer.EditGroovyScriptDialog;
import io.toro.coder.gloop.ui.serviceviewer.InvokeableGloopContextFactory;
import io.toro.coder.gloop.ui.serviceviewer.property.GloopObjectSelectionDialog;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.breakstep.BreakStep;
import io.toro.gloop.service.step.fork.ForkStep;
import io.toro.gloop.service.step.set.SetStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class EditGloovyScriptHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// The nested ifPresent calls make the command do nothing unless the resolver, the undo
		// manager and the context factory are all available.
		GloopHandlerUtil.getActiveGloopResolver(event)
				.ifPresent(gloopResolver -> GloopHandlerUtil.getActiveUndoManager(event)
						.ifPresent(undoManager -> GloopHandlerUtil.getActiveContextFactory(event).ifPresent(contextFactory -> {
							Shell shell = HandlerUtil.getActiveShell(event);
							IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
							// With an empty selection the lambda returns early and nothing is
							// edited.
							if (selection.isEmpty()) {
								return;
							}
							// Only the first selected element is edited; any other selected
							// elements are ignored.
							Object target = selection.getFirstElement();
							// If the element cannot be adapted, step is null, no instanceof branch
							// matches, and nothing happens.
							StepObservable<?> step = Adapters.adapt(target, StepObservable.class);
							if (step instanceof InvokeStepObservable || step instanceof MapStepObservable) {

								editInputSetStepExpression(shell, (AbstractContextEditingStepObservable<?>) step,
										contextFactory, undoManager, gloopResolver);

							} else if (step instanceof SetStepObservable) {
								SetStepObservable setStep = (SetStepObservable) step;
								// A set step's parent is cast to a context-editing step, so any
								// other parent type would throw ClassCastException here.
								AbstractContextEditingStepObservable<?> contextStep = ((AbstractContextEditingStepObservable<?>) step
										.getParent());
								// The set step is treated as an input line when its parent's input
								// lines contain it; otherwise it is treated as an output line.
								editSetStepExpression(shell, contextStep, setStep,
										GloopUtil.getInputLines(contextStep).contains(setStep), undoManager,
										gloopResolver);
							} else if ((step instanceof ExpressionStepObservable && !(step instanceof IterateStepObservable)) || step instanceof WhileStepObservable) {
								editExpressionStep(shell, gloopResolver, undoManager, contextFactory, step);
							} else if (step instanceof GloovyStepObservable) {
								GloovyStepObservable gloovyStep = (GloovyStepObservable) step;
								// Script steps are edited against the second context model, while
								// expression steps use the first.
								GloopModelObservable context = contextFactory.makeContext(step)[1];
								EditGroovyScriptDialog dlg = EditGroovyScriptDialog.makeEditGloovyScriptDialog(shell,
										gloopResolver, gloovyStep.getGloovyScript(), context, step.getLineNumber());

								// Cancel leaves the step untouched; OK always records a
								// gloovyScript change, even when the text is unchanged.
								if (dlg.open() == Dialog.OK) {
									undoManager.execute(GloopOperationFactory.createSetProperty(step, "gloovyScript",
											dlg.getScript()));
								}
							}
						})));
		return null;
	}

	/**
	 * Builds the context with special properties included through getSetStepContext, then
	 * delegates to the overload below.
	 */
	public static void editSetStepExpression(Shell shell,
			AbstractContextEditingStepObservable<?> contextEditingStep, SetStepObservable setStep, boolean inputLine,
			UndoManager undoManager, GloopResolver gloopResolver) {
		GloopModelObservable context[] = getSetStepContext(contextEditingStep, gloopResolver, inputLine);
		editSetStepExpression(shell, contextEditingStep, setStep, inputLine, undoManager, gloopResolver, context);
	}
	
	public static void editSetStepExpression(Shell shell,
			AbstractContextEditingStepObservable<?> contextEditingStep, SetStepObservable setStep, boolean inputLine,
			UndoManager undoManager, GloopResolver gloopResolver, GloopModelObservable context[]) {
		
		// The context must hold exactly two models, because both index 0 and index 1 are read
		// below.
		if (context == null || context.length != 2) {
			return;
		}
		GloopModelObservable contextModel = null, targetModel = null;

		// Map steps and output lines read from and write to the second context model. Input lines
		// of an invoke step read from the first model and write into the step's input model. An
		// input line under any other step type leaves both models null, so the method returns.
		if (contextEditingStep instanceof MapStepObservable || !inputLine) {
			contextModel = context[1];
			targetModel = contextModel;
		} else if (contextEditingStep instanceof InvokeStepObservable) {
			contextModel = context[0];
			targetModel = ((InvokeStepObservable<?>) contextEditingStep).getInputModel();
		}

		if (contextModel == null || targetModel == null) {
			return;
		}

		// The set step's target string is resolved as a property path inside the target model; if
		// it does not resolve, no dialog opens.
		GloopObjectObservable<?> object = (GloopObjectObservable<?>) GloopUtil.findPropertyByPath(gloopResolver, targetModel, setStep.getToString())
				.orElse(null);
		if (object == null) {
			return;
		}
		List<MaplineStepObservable<?>> mapLines = inputLine ? GloopUtil.getInputLines(contextEditingStep)
				: GloopUtil.getOutputLines(contextEditingStep);
		// Set lines are skipped so that the step cannot conflict with itself. For example, if a
		// mapping already targets x.y and this set step targets x.y, the user is asked before the
		// dialog opens whether to replace the mapping.
		Optional<MaplineStepObservable<?>> existingLine = mapLines.stream()
				.filter(line -> !(line instanceof SetStepObservable))
				.filter(line -> Objects.equals(line.getToString(), setStep.getToString())).findFirst();

		if (existingLine.isPresent() && !shouldReplaceExistingMapline(shell, existingLine.get())) {
			return;
		}
		SetStepExpressionDialog dlg = new SetStepExpressionDialog(shell, gloopResolver, setStep.isEvaluate(),
				setStep.getExpression(), contextModel, object.getPath(false));
		// A model target is always edited in evaluate mode, and its evaluate toggle is hidden;
		// only leaf targets let the user choose.
		dlg.setShowEvaluate(!(object instanceof GloopModelObservable));
		dlg.setActiveObjectSelection(object);
		if (object instanceof GloopModelObservable) {
			dlg.setEvaluate(true);
		}
		dlg.setPriority(setStep.getPriority());
		dlg.setShowEnabled(true);
		dlg.setEnabled(setStep.isEnabled());

		// Choice objects offer their choices only when the list is non-empty, with their own
		// allow-other-values flag. Boolean leaves get a fixed true/false list that allows no other
		// values.
		if (object instanceof GloopChoicesObservable) {
			@SuppressWarnings("unchecked")
			GloopChoicesObservable<?, ?> gloopChoices = (GloopChoicesObservable<?, ?>) object;
			if (!gloopChoices.getChoices().isEmpty()) {
				dlg.setChoices(gloopChoices.getChoices().stream().map(String::valueOf).collect(Collectors.toList()));
				dlg.setAllowOtherValues(gloopChoices.isAllowOtherValues());
			}
		} else if (object.getGloopObject() instanceof GloopBoolean) {
			dlg.setAllowOtherValues(false);
			dlg.setChoices(Arrays.asList("true", "false"));
		}
		if (dlg.open() == Dialog.OK) {
			// Every change goes into one Set Expression batch, so one undo reverts the deletion,
			// the addition and all the property updates together. The conflicting line is deleted
			// before the set step is added.
			BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("Set Expression");
			if (existingLine.isPresent()) {
				opBuilder.addOperation(GloopOperationFactory.createDeleteStep(existingLine.get()));
			}
			// A newly created set step is not yet in the lines; it is added only on OK, so a
			// cancelled dialog leaves no empty step behind.
			if (inputLine && !GloopUtil.getInputLines(contextEditingStep).contains(setStep)) {
				opBuilder.addOperation(GloopOperationFactory.createAddMaplineStep(
						GloopUtil.getInputLines(contextEditingStep), (MaplineStepObservable<?>) setStep));
			} else if (!inputLine && !GloopUtil.getOutputLines(contextEditingStep).contains(setStep)) {
				opBuilder.addOperation(GloopOperationFactory.createAddMaplineStep(
						GloopUtil.getOutputLines(contextEditingStep), (MaplineStepObservable<?>) setStep));
			}
			// Each property is written only when the dialog value differs from the step's current
			// value.
			if (!Objects.equals(dlg.getScript(), setStep.getExpression())) {
				opBuilder.addOperation(
						GloopOperationFactory.createSetProperty(setStep, "expression", dlg.getScript()));
			}
			if (dlg.isEvaluate() != setStep.isEvaluate()) {
				opBuilder.addOperation(
						GloopOperationFactory.createSetProperty(setStep, "evaluate", dlg.isEvaluate()));
			}
			if (dlg.getPriority() != setStep.getPriority()) {
				opBuilder.addOperation(
						GloopOperationFactory.createSetProperty(setStep, "priority", dlg.getPriority()));
			}
			if (dlg.isEnabled() != setStep.isEnabled()) {
				opBuilder.addOperation(
						GloopOperationFactory.createSetProperty(setStep, "enabled", dlg.isEnabled()));
			}
			undoManager.execute(opBuilder.build());
		}
	}

	/**
	 * Uses the active shell of the default display as the question dialog's parent.
	 */
	public static boolean shouldReplaceExistingMapline(MaplineStepObservable<?> mapline) {
		return shouldReplaceExistingMapline(Display.getDefault().getActiveShell(), mapline);
	}

	/**
	 * Returns true only when the user answers Yes. A set line is described by its target alone;
	 * any other line is described as from → to.
	 */
	public static boolean shouldReplaceExistingMapline(Shell shell, MaplineStepObservable<?> mapline) {
		String message = "Replace ";
		if (mapline instanceof SetStepObservable) {
			message += String.format("set expression at %s ?", mapline.getToString());
		} else {
			message += String.format("mapping %s \u2192 %s ?", mapline.getFromString(), mapline.getToString());
		}
		return MessageDialog.openQuestion(shell, "Replace", message);
	}

	/**
	 * Creates a fresh invokeable context factory for the service that owns the step, with special
	 * properties enabled, and returns its context array as is.
	 */
	private static GloopModelObservable[] getSetStepContext(AbstractContextEditingStepObservable<?> step,
			GloopResolver gloopResolver, boolean inputLine) {
		InvokeableGloopContextFactory contextFactory = new InvokeableGloopContextFactory(gloopResolver,
				GloopUtil.getGloopService(step));
		contextFactory.setIncludeSpecialProperties(true);

		GloopModelObservable context[] = contextFactory.makeContext(step);
		return context;
	}

	/**
	 * Lets the user pick an input property of an invoke or map step, finds or creates the set step
	 * for that path, and hands off to set-expression editing as an input line.
	 */
	private void editInputSetStepExpression(Shell shell, AbstractContextEditingStepObservable<?> contextStep,
			GloopContextFactory contextFactory, UndoManager undoManager, GloopResolver gloopResolver) {
		SetStepObservable setStep = null;
		GloopModelObservable targetModel = null;

		List<MaplineStepObservable<?>> inputLines = GloopUtil.getInputLines(contextStep);

		// An invoke step targets its own input model. A map step targets the second context model,
		// but only when the factory returns exactly two models.
		if (contextStep instanceof InvokeStepObservable) {
			targetModel = ((InvokeStepObservable<?>) contextStep).getInputModel();
		} else if (contextStep instanceof MapStepObservable) {
			GloopModelObservable context[] = contextFactory.makeContext(contextStep);
			if (context.length == 2) {
				targetModel = context[1];
			}
		}
		// When there is no target model, or it has no children, there is nothing to set.
		if (targetModel == null || !targetModel.hasChildren()) {
			return;
		}

		// A single leaf property is picked directly; otherwise the user chooses one
		GloopObjectObservable<?> targetObject = null;
		if (targetModel.getProperties().size() == 1) {
			targetObject = targetModel.getProperties().get(0);
			// A lone property that is itself a model with children is not a leaf, so the user
			// still picks from the dialog.
			if (targetObject instanceof GloopModelObservable && ((GloopModelObservable) targetObject).hasChildren()) {
				targetObject = null;
			}
		}

		if (targetObject == null) {
			GloopObjectSelectionDialog dlg = new GloopObjectSelectionDialog(shell,
					(contextStep instanceof MapStepObservable) ? "Select a property" : "Select an input property",
					"Select an input property", targetModel, null, gloopResolver);
			SetStepExpressionDecorator decorator = new SetStepExpressionDecorator(null);
			decorator.setLineSteps(inputLines);
			decorator.setOutputModel(targetModel);
			dlg.addDecorator(decorator);

			if (dlg.open() == Dialog.OK) {
				targetObject = dlg.getSelectedObject();
			}
		}
		if (targetObject == null) {
			return;
		}

		String targetPath = targetObject.getPath(false);
		// Reuses an existing set line whose target equals the chosen path. Otherwise it makes a
		// new set step with an empty expression, splitting the path on dots, so a.b.c becomes a,
		// b, c. A new step is not attached here.
		setStep = inputLines.stream().filter(SetStepObservable.class::isInstance).map(SetStepObservable.class::cast)
				.filter(line -> Objects.equals(line.getToString(), targetPath)).findFirst()
				.orElse((SetStepObservable) GloopObservableFactory.make(gloopResolver, contextStep,
					new SetStep(targetPath.split("\\."), "")));

		editSetStepExpression(shell, contextStep, setStep, true, undoManager, gloopResolver);
	}

	/**
	 * Expression-type steps are edited against the first context model and saved as one
	 * set-expression operation.
	 */
	private void editExpressionStep(Shell shell, GloopResolver gloopResolver, UndoManager undoManager,
			GloopContextFactory contextFactory, StepObservable<?> step) {
		ExpressionStepObservable expressionStep = (ExpressionStepObservable) step;
		GloopModelObservable context = contextFactory.makeContext(step)[0];
		EditGroovyScriptDialog dlg = null;
		// Break steps get a set-expression dialog that offers the valid labels as choices. The
		// LinkedHashSet drops duplicate labels and keeps their order. Priority is hidden because
		// it does not apply here.
		if (step.getStep() instanceof BreakStep) {
			SetStepExpressionDialog setDlg = new SetStepExpressionDialog(shell, gloopResolver,
					expressionStep.isEvaluate(), expressionStep.getExpression(), context, "");
			dlg = setDlg;
			dlg.setTitle("Edit Expression at step " + step.getLineNumber());
			setDlg.setChoices(new ArrayList<>(GloopUtil.collectValidLabels((BreakStep) step.getStep(), new LinkedHashSet<>())));
			setDlg.setShowPriority(false);
		} else {
			// The last argument is false only for fork steps.
			dlg = EditGroovyScriptDialog.makeEditExpression(shell, gloopResolver,
					expressionStep.isEvaluate(), expressionStep.getExpression(), context,
					step.getType(), step.getLineNumber(), !(step.getStep() instanceof ForkStep));
		}
		if (dlg.open() == Dialog.OK) {
			// The evaluate flag and the script are written in one operation, so one undo restores
			// both.
			undoManager.execute(GloopOperationFactory.createSetExpression(step, dlg.isEvaluate(), dlg.getScript()));
		}
	}
}
