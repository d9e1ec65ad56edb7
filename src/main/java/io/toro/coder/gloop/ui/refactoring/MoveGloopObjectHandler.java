/*
 * Moves the selected Gloop objects under a Gloop model the user picks in a dialog. The first
 * selected object decides what the dialog browses: for a service, cloned input and output
 * properties merged under an invokeable context root; for an object adaptable to an input/output
 * provider, cloned provider models under a plain root; otherwise its real root model. A parent
 * chosen inside a clone is then resolved back to the real model by path. The move then runs as a
 * wizard-driven refactoring whose batch operation goes through the undo manager.
 */
package io.toro.coder.gloop.ui.refactoring;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.refactoring.move.MoveGloopObjectRefactoring;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.handlers.GloopHandlerUtil;
import io.toro.coder.gloop.ui.serviceviewer.GloopInputOutputProvider;
import io.toro.coder.gloop.ui.serviceviewer.property.GloopObjectSelectionDialog;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.GloopService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class MoveGloopObjectHandler extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// The command needs both an active undo manager and a Gloop resolver; without either it
		// does nothing.
		GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
			GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(gloopResolver -> {
				Shell shell = HandlerUtil.getActiveShell(event);
				
				List<GloopObjectObservable<?>> gloopObjects = GloopHandlerUtil.getFilteredSelectedGloopObjects(event);
				// An empty filtered selection ends the command before any dialog is shown.
				if (gloopObjects.isEmpty())
				{
					return;
				}
				
				GloopModelObservable contextModel = null;
				// Only the first selected object determines the target invokeable and the browsing
				// context for the whole selection.
				InvokeableObservable<?> targetInvokeable = getTargetInvokeable(gloopObjects.get(0));
				if (targetInvokeable instanceof GloopServiceObservable)
				{
					GloopServiceObservable gloopService = (GloopServiceObservable)targetInvokeable;
					
					// Input and output are cloned so the dialog browses copies; both property sets
					// are merged into one root whose parent invokeable is the service.
					GloopModelObservable inputClone = (GloopModelObservable)GloopObservableFactory.clone(
							gloopResolver, gloopService.getInputModel());
					GloopModelObservable outputClone = (GloopModelObservable)GloopObservableFactory.clone(
							gloopResolver, gloopService.getOutputModel());
					contextModel = new InvokeableContextObservable(gloopService, new GloopModel("root"));
					contextModel.getProperties().addAll(inputClone.getProperties());
					contextModel.getProperties().addAll(outputClone.getProperties());
					// The merged properties are re-parented onto the context root, and the mapping
					// step below checks whether a chosen model's root is an
					// InvokeableContextObservable.
					for (GloopObjectObservable<?> gloopObject : contextModel.getProperties())
					{
						gloopObject.setParent(contextModel);
					}
				}
				else
				{
					GloopInputOutputProvider ioProvider = Adapters.adapt(gloopObjects.get(0), GloopInputOutputProvider.class);
					if (ioProvider != null)
					{
						GloopModelObservable inputClone = (GloopModelObservable)GloopObservableFactory.clone(
								gloopResolver, ioProvider.getInput());
						GloopModelObservable outputClone = (GloopModelObservable)GloopObservableFactory.clone(
								gloopResolver, ioProvider.getOutput());
						contextModel = new GloopModelObservable(null, new GloopModel("root"));
						// A temporary service replaces the target invokeable, which makes
						// selectModel pass true and so lets models that disallow extra properties
						// be chosen.
						targetInvokeable = new GloopServiceObservable(new GloopService("tmp"));
						contextModel.getProperties().addAll(inputClone.getProperties());
						contextModel.getProperties().addAll(outputClone.getProperties());
					}
					else
					{
						// Without a provider the dialog browses the first object's real root model
						// directly.
						contextModel = GloopUtil.getRootModel(gloopObjects.get(0));
					}
				}
				
				selectModel(shell, contextModel, gloopObjects, gloopResolver, targetInvokeable)
					.ifPresent(newParent -> {
						// The selection was made in a cloned context; resolve it back to the real model
						GloopModelObservable rootModel = GloopUtil.getRootModel(newParent);
						if (rootModel instanceof InvokeableContextObservable)
						{
							InvokeableContextObservable invokeableContext = (InvokeableContextObservable)rootModel;
							
							if (invokeableContext.getParentInvokeable() instanceof GloopServiceObservable)
							{
								GloopServiceObservable gloopService = (GloopServiceObservable)invokeableContext.getParentInvokeable();
								// The chosen model's path is looked up in the service's real input
								// model first and then in its output model, keeping only matches
								// that are models. If a path exists on both sides, the input match
								// wins.
								Optional<GloopObjectObservable<?>> targetParent =
										GloopContextUtil.findGloopObject(gloopResolver, gloopService.getInputModel(), 
												GloopUtil.getPath(newParent, false), 0)
											.filter(GloopModelObservable.class::isInstance);
								if (!targetParent.isPresent())
								{
									targetParent =
											GloopContextUtil.findGloopObject(gloopResolver, gloopService.getOutputModel(), 
													GloopUtil.getPath(newParent, false), 0)
											.filter(GloopModelObservable.class::isInstance);
								}
								
								// A path that matches no model on either side abandons the move
								// without a message.
								if (!targetParent.isPresent())
								{
									return;
								}
								
								newParent = targetParent.map(GloopModelObservable.class::cast).get();
							}
						}
						else
						{
							// The provider is adapted again from the first selected object; when
							// present, the chosen path is resolved against its real input, then
							// its output, as for a service.
							GloopInputOutputProvider ioProvider = Adapters.adapt(gloopObjects.get(0), GloopInputOutputProvider.class);
							if (ioProvider != null)
							{
								Optional<GloopObjectObservable<?>> targetParent =
										GloopContextUtil.findGloopObject(gloopResolver, ioProvider.getInput(), 
												GloopUtil.getPath(newParent, false), 0)
											.filter(GloopModelObservable.class::isInstance);
								if (!targetParent.isPresent())
								{
									targetParent =
											GloopContextUtil.findGloopObject(gloopResolver, ioProvider.getOutput(), 
													GloopUtil.getPath(newParent, false), 0)
											.filter(GloopModelObservable.class::isInstance);
								}
								
								if (!targetParent.isPresent())
								{
									return;
								}
								
								newParent = targetParent.map(GloopModelObservable.class::cast).get();
							}
						}
						
						// newParent is now the real model, or the dialog's own selection when no
						// mapping applied.
						refactorMove(shell, undoManager, gloopResolver, gloopObjects, newParent);
					});
			});
		});
		return null;
	}

	/**
	 * Builds a move refactoring for the given objects and target parent and opens it in a wizard
	 * on the given shell. Its batch operation runs through the undo manager only when the wizard
	 * returns OK. It uses only its arguments.
	 */
	public static void refactorMove(
			Shell activeShell, UndoManager undoManager,
			GloopResolver gloopResolver,
			List<GloopObjectObservable<?>> gloopObjects, GloopModelObservable newParent)
	{
		MoveGloopObjectRefactoring refactoring = new MoveGloopObjectRefactoring(
				gloopResolver, gloopObjects, newParent);
		MoveGloopObjectRefactoringWizard wizard = new MoveGloopObjectRefactoringWizard(refactoring);
		
		RefactoringWizardOpenOperation op = new RefactoringWizardOpenOperation(wizard);
		try
		{
			if (op.run(activeShell, "Failed to move Gloop property") == Window.OK)
			{
				undoManager.execute(refactoring.getBatchOperationBuilder().build());
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Shows a model selection dialog rooted at contextModel, with the root itself selectable and
	 * the clear option hidden. The flag shared by the filter and the validator is true when the
	 * target is a service, which admits models that disallow extra properties. An empty selection
	 * passes validation, so isNoneSelected is what yields an empty result.
	 */
	private Optional<GloopModelObservable> selectModel(Shell parentShell, GloopModelObservable contextModel, 
			List<GloopObjectObservable<?>> selectedGloopObjects, GloopResolver gloopResolver,
			InvokeableObservable<?> targetInvokeable)
	{
		boolean selectableNotAllowExtraProp = targetInvokeable instanceof GloopServiceObservable;
		GloopObjectSelectionDialog dlg = new GloopObjectSelectionDialog(
				parentShell, "Select Gloop Model", "Select a Gloop model:", 
				contextModel, null, gloopResolver);
		dlg.setShowClear(false);
		dlg.setSelectableRootModel(true);
		dlg.setValidator(selection -> validateSelection(
				gloopResolver, selectableNotAllowExtraProp, selection, 
				selectedGloopObjects, targetInvokeable));
		dlg.setMatcherFilter(model -> filterModel(
				gloopResolver, selectableNotAllowExtraProp, targetInvokeable, model,
				selectedGloopObjects));
		if(dlg.open() == Window.OK && !dlg.isNoneSelected())
		{
			// The cast relies on the validator having rejected a first element that is not a
			// model.
			return Optional.of((GloopModelObservable)dlg.getSelectedObject());
		}
		else
		{
			return Optional.empty();
		}
	}

	/**
	 * Checks the first element of the dialog selection and accepts a null or empty selection. The
	 * element must be a model. When the flag is false and the model disallows extra properties, it
	 * must sit under a declared variable whose parent step is the same invokeable object
	 * (reference comparison). Each selected object is then checked in turn, and the first failure
	 * is returned.
	 */
	private IStatus validateSelection(
			GloopResolver gloopResolver,
			boolean selectableNotAllowExtraProp,
			Object[] selection, List<GloopObjectObservable<?>> selectedObjects,
			InvokeableObservable<?> invokeable)
	{
		if (selection != null && selection.length != 0)
		{
			Object element = selection[0];
			if (element instanceof GloopModelObservable)
			{
				GloopModelObservable model = (GloopModelObservable)element;
				if (!selectableNotAllowExtraProp && !model.isAllowExtraProperties())
				{
					DeclaredVariableObservable declaredVariable = GloopUtil.getDeclaredVariableParent(model);
					if (declaredVariable == null)
					{
						return new Status(
								IStatus.ERROR, "io.toro.coder.gloop.ui", 
								"The selected Gloop model doesn't allow extra properties");
					}
					
					if (invokeable != declaredVariable.getParentStep())
					{
						return new Status(
								IStatus.ERROR, "io.toro.coder.gloop.ui", 
								"The selected Gloop model doesn't allow extra properties");
					}
				}
				
				for (GloopObjectObservable<?> gloopObject : selectedObjects)
				{
					// The name is looked up as a one-segment path directly under the target; for
					// example, moving a property named id into a model that already holds id fails
					// here.
					if (GloopContextUtil.findGloopObject(gloopResolver, model, new String[] {gloopObject.getName()}, 0)
							.isPresent())
					{
						return new Status(
								IStatus.ERROR, "io.toro.coder.gloop.ui", 
								String.format("The selected Gloop model already has property with name '%s'", gloopObject.getName()));
					}
					
					if (gloopObject instanceof GloopModelObservable)
					{
						GloopModelObservable gloopModel = (GloopModelObservable)gloopObject;
						// Rejects a target that is a selected model itself or one that isParent
						// places under a selected model.
						if (gloopModel.equals(model) 
								|| GloopUtil.isParent(gloopModel, model))
						{
							return new Status(
									IStatus.ERROR, "io.toro.coder.gloop.ui", 
									"The selected Gloop model is a property of the selection");
						}
					}
				}
				
				return Status.OK_STATUS;
			}
			else
			{
				return new Status(
						IStatus.ERROR, "io.toro.coder.gloop.ui", 
						"A valid Gloop model must be selected");
			}
		}
		else
		{
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Supplies the dialog's candidates through findProperties with a predicate that hides each
	 * selected object (equal path) and anything isSubPath places under a selected object's path.
	 * When the flag is false, it also hides models that disallow extra properties, except those
	 * under a declared variable of the same step. This model rule mirrors validateSelection, so
	 * the two must change together.
	 */
	private List<GloopPropertyObservable> filterModel(
			GloopResolver gloopResolver, boolean canSelectNotallowedExtraProp,
			InvokeableObservable<?> targetInvokeable,
			GloopModelObservable model, List<GloopObjectObservable<?>> gloopObjects)
	{
		return GloopUtil.findProperties(gloopResolver, model, true, object -> {
			if (gloopObjects.stream()
					.map(o -> o.getPath(false))
					.anyMatch(path -> Objects.equals(path, object.getPath(false))))
			{
				return false;
			}
			
			for (GloopObjectObservable<?> gloopObject : gloopObjects)
			{
				if (GloopUtil.isSubPath(
						GloopUtil.getPath(gloopObject, false), 
						GloopUtil.getPath(object, false)))
				{
					return false;
				}
			}
			
			if (object instanceof GloopModelObservable)
			{
				GloopModelObservable testModel = (GloopModelObservable)object;
				if (!canSelectNotallowedExtraProp && !testModel.isAllowExtraProperties())
				{
					DeclaredVariableObservable declaredVariable = GloopUtil.getDeclaredVariableParent(testModel);
					if (declaredVariable == null)
					{
						return false;
					}
					
					if (targetInvokeable != declaredVariable.getParentStep())
					{
						return false;
					}
				}
			}
			
			return true;
		});
	}

	/**
	 * Returns a declared variable's parent step when the object descends from one and that step is
	 * set. Otherwise it returns what getGloopService gives for an invokeable context root's parent
	 * invokeable. Failing both it returns null, which sends execute into its non-service branch.
	 */
	private InvokeableObservable<?> getTargetInvokeable(GloopObjectObservable<?> gloopObject)
	{
		if (GloopUtil.isDeclaredVariableDescendant(gloopObject))
		{
			DeclaredVariableObservable declaredVariable = GloopUtil.getDeclaredVariableParent(gloopObject);
			if (declaredVariable != null && declaredVariable.getParentStep() != null)
			{
				return declaredVariable.getParentStep();
			}
		}
		
		GloopModelObservable rootModel = GloopUtil.getRootModel(gloopObject);
		if (rootModel instanceof InvokeableContextObservable)
		{
			InvokeableObservable<?> parent = ((InvokeableContextObservable)rootModel).getParentInvokeable();
			return GloopUtil.getGloopService(parent);
		}
		
		return null;
	}
	
}
