/*
 * Moves a set of Gloop properties into another model and rewrites the pipeline references to them.
 * The constructor does all the work up front: it looks up the pipeline references of each property
 * and of the target, validates the properties, then the target, and plans the operations only if
 * both checks pass. Each property is resolved to the real object it stands for. Its operation is
 * chosen by whether a step declares it: undeclared ones, and ones declared by the step that also
 * declares the target, move together in one operation, and the others are re-declared by their
 * step. Every reference is then retargeted to the path under the new parent.
 */
package io.toro.coder.gloop.core.refactoring.move;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.refactoring.GloopRefactoring;
import io.toro.coder.gloop.core.refactoring.GloopReferences;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.gloop.resolver.GloopResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Moves Gloop properties into another model and changes what refers to them in the pipeline of their service (see
 * {@link GloopReferences}). Properties of the service's input and output move within them; a property declared by a
 * step (or within a declared model) is declared by that step in the target model instead, unless the target is
 * declared by the same step. Copies of pipeline properties and models, as the mapper shows them, stand for the
 * properties and models themselves.
 */
public class MoveGloopObjectRefactoring extends GloopRefactoring
{
	private final GloopResolver resolver;
	private final List<GloopObjectObservable<?>> gloopObjects;
	private final GloopModelObservable newParent;
	/**
	 * One entry per selected object, at the same index as in gloopObjects; an entry is null when
	 * the object is read-only or has no pipeline references, and checkObjects reports exactly
	 * that.
	 */
	private final List<GloopReferences> references = new ArrayList<>();
	/**
	 * Null when no model was chosen or the chosen model has no pipeline references; checkTarget
	 * and plan then fall back to newParent itself.
	 */
	private final GloopReferences target;
	private final RefactoringStatus initialStatus;
	private final RefactoringStatus finalStatus;

	public MoveGloopObjectRefactoring(GloopResolver resolver, List<GloopObjectObservable<?>> gloopObjects,
		GloopModelObservable newParent)
	{
		this.resolver = resolver;
		// The selection is copied so its indices stay aligned with references even if the caller's
		// list changes later.
		this.gloopObjects = new ArrayList<>(gloopObjects);
		this.newParent = newParent;
		for (GloopObjectObservable<?> object : this.gloopObjects)
		{
			references.add(GloopUtil.isModifiable(object) ? GloopReferences.of(resolver, object).orElse(null) : null);
		}
		target = newParent == null ? null : GloopReferences.of(resolver, newParent).orElse(null);
		initialStatus = checkObjects();
		// The target is not checked after a fatal initial error, because checkTarget reads
		// references.get(i).getObject() and that can be null.
		finalStatus = initialStatus.hasFatalError() ? new RefactoringStatus() : checkTarget();
		if (!initialStatus.hasFatalError() && !finalStatus.hasFatalError())
		{
			plan();
		}
	}

	@Override
	public String getName()
	{
		return "Move Gloop Properties";
	}

	@Override
	public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
	{
		return initialStatus;
	}

	@Override
	public RefactoringStatus checkFinalConditions(IProgressMonitor pm)
	{
		// A new status is built on each call so that merging the superclass warnings never changes
		// the stored finalStatus.
		RefactoringStatus status = new RefactoringStatus();
		status.merge(finalStatus);
		status.merge(getWarnings());
		return status;
	}

	private RefactoringStatus checkObjects()
	{
		if (gloopObjects.isEmpty())
		{
			return RefactoringStatus.createFatalErrorStatus("No Gloop property to move");
		}
		for (int i = 0; i < gloopObjects.size(); i++)
		{
			GloopObjectObservable<?> object = gloopObjects.get(i);
			if (!GloopUtil.isModifiable(object))
			{
				return RefactoringStatus.createFatalErrorStatus(String.format("'%s' is read-only", object.getName()));
			}
			if (references.get(i) == null)
			{
				return RefactoringStatus.createFatalErrorStatus(
					String.format("'%s' is not in the pipeline of its service", object.getPath(false)));
			}
			GloopObjectObservable<?> real = references.get(i).getObject();
			// The real object has no parent and is not a declared variable only when it is a root
			// model, such as the service's input model itself.
			if (real.getParent() == null && real.getDeclaredVariable() == null)
			{
				return RefactoringStatus.createFatalErrorStatus("Only the properties of a model can be moved");
			}
			// Services are compared by identity against the first entry, so every entry must share
			// that one service.
			if (references.get(i).getService() != references.get(0).getService())
			{
				return RefactoringStatus.createFatalErrorStatus("The properties must be in the same service");
			}
		}
		return new RefactoringStatus();
	}

	private RefactoringStatus checkTarget()
	{
		if (newParent == null)
		{
			return RefactoringStatus.createFatalErrorStatus("A Gloop model must be selected to move to");
		}
		if (GloopUtil.isReadOnly(newParent) || newParent.isReferenceModel())
		{
			return RefactoringStatus.createFatalErrorStatus(
				String.format("Properties cannot be added to the Gloop model '%s'", newParent.getName()));
		}
		// The target's real object is cast to a model because it stands for newParent, which is a
		// model.
		GloopModelObservable realParent = target == null ? null : (GloopModelObservable) target.getObject();
		for (int i = 0; i < gloopObjects.size(); i++)
		{
			GloopObjectObservable<?> object = gloopObjects.get(i);
			GloopObjectObservable<?> real = references.get(i).getObject();
			// Both the shown copy and the real object are tested, so choosing a model inside the
			// selection fails on either side.
			if (object == newParent || GloopUtil.isParent(object, newParent) || real == realParent
				|| realParent != null && GloopUtil.isParent(real, realParent))
			{
				return RefactoringStatus.createFatalErrorStatus("The selected Gloop model is a property of the selection");
			}
			if (GloopUtil.containsProperty(newParent, object, object.getName())
				|| realParent != null && GloopUtil.containsProperty(realParent, real, real.getName()))
			{
				return RefactoringStatus.createFatalErrorStatus(
					String.format("The selected Gloop model already has a property named '%s'", object.getName()));
			}
			// A property with no declaring step belongs to the service input or output. It may
			// move only to a model that has a real counterpart in the same service and that no
			// step declares.
			if (references.get(i).getDeclaringStep() == null && (realParent == null
				|| target.getService() != references.get(i).getService()
				|| target.getService() != null && target.getDeclaringStep() != null))
			{
				return RefactoringStatus.createFatalErrorStatus(
					"The properties of a service can only be moved within its input and output models");
			}
		}
		return new RefactoringStatus();
	}

	private void plan()
	{
		List<GloopObjectObservable<?>> moved = new ArrayList<>();
		for (GloopReferences reference : references)
		{
			GloopObjectObservable<?> object = reference.getObject();
			AbstractContextEditingStepObservable<?> step = reference.getDeclaringStep();
			// These are moved directly. Otherwise the move would re-declare the object by the same
			// step that already declares the target, which is redundant.
			if (step == null || target != null && target.getDeclaringStep() == step)
			{
				moved.add(object);
				continue;
			}
			// Declared by the step in the target model of the step's context
			GloopModelObservable context = GloopUtil.getRootModel(newParent);
			// The path of newParent inside its context model; an empty path means newParent is
			// that root, so the label uses its name.
			String[] targetPath = GloopUtil.getPath(newParent, false);
			addOperation(() -> GloopOperationFactory.createMoveDeclaredGloopObject(resolver, context, step, object,
				targetPath), String.format("Declare '%s' in '%s' by %s", object.getName(), //$NON-NLS-1$
					targetPath.length == 0 ? newParent.getName() : join(targetPath), label(step)));
		}
		if (!moved.isEmpty())
		{
			// target is non-null here: checkTarget required a real parent for undeclared objects,
			// and the shared-step case tested target directly.
			GloopModelObservable realParent = (GloopModelObservable) target.getObject();
			addOperation(() -> GloopOperationFactory.createMoveGloopObjects(realParent, moved, null),
				String.format("Move %s into '%s'", moved.stream().map(o -> "'" + o.getName() + "'") //$NON-NLS-1$ //$NON-NLS-2$
					.collect(Collectors.joining(", ")), //$NON-NLS-1$
					realParent.getPath(false).isEmpty() ? realParent.getName() : realParent.getPath(false)));
		}
		String[] parentPath = Optional.ofNullable(target).map(GloopReferences::getPath)
			.orElseGet(() -> GloopUtil.getPath(newParent, false));
		for (GloopReferences reference : references)
		{
			// For example, parentPath ["order", "lines"] and the name "qty" give ["order",
			// "lines", "qty"].
			String[] newPath = Arrays.copyOf(parentPath, parentPath.length + 1);
			newPath[parentPath.length] = reference.getObject().getName();
			retarget(reference, newPath, null);
		}
	}
}
