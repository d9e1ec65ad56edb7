/*
 * Deletes a Gloop property and, in the constructor, plans an undoable operation for each place
 * that refers to it. The property is first resolved through GloopReferences, so a mapper copy
 * stands for the service's own object. Planning runs only if the checks find no fatal error. The
 * initial check returns the stored status, and the final check returns the warnings collected
 * while planning.
 */
package io.toro.coder.gloop.core.refactoring.delete;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.refactoring.GloopRefactoring;
import io.toro.coder.gloop.core.refactoring.GloopReferences;
import io.toro.coder.gloop.core.refactoring.GloopReferences.Reference;
import io.toro.coder.gloop.core.util.GloopUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Deletes a Gloop property with what refers to it in the pipeline of its service (see {@link GloopReferences}): the
 * map lines and set steps reading or writing it, the declarations within it and its unloaded paths; iterate and
 * while steps lose it as their arrays. Expressions and scripts naming it are left, with a warning. A copy of a
 * pipeline property, as the mapper shows it, stands for the property itself.
 */
public class DeleteGloopObjectRefactoring extends GloopRefactoring
{
	private final GloopObjectObservable<?> gloopObject;
	private final GloopReferences references;
	private final RefactoringStatus initialStatus;

	public DeleteGloopObjectRefactoring(GloopObjectObservable<?> gloopObject)
	{
		this.gloopObject = gloopObject;
		// Null both for a read-only object and when the copy's path means nothing in the service;
		// checkObject tests modifiability first to tell these two cases apart.
		this.references = GloopUtil.isModifiable(gloopObject) ? GloopReferences.of(null, gloopObject).orElse(null)
			: null;
		// Planning dereferences the references, so it must run only after the checks have passed.
		initialStatus = checkObject();
		if (!initialStatus.hasFatalError())
		{
			plan();
		}
	}

	@Override
	public String getName()
	{
		return "Delete Gloop Property";
	}

	@Override
	public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
	{
		return initialStatus;
	}

	@Override
	public RefactoringStatus checkFinalConditions(IProgressMonitor pm)
	{
		return getWarnings();
	}

	private RefactoringStatus checkObject()
	{
		if (!GloopUtil.isModifiable(gloopObject))
		{
			return RefactoringStatus.createFatalErrorStatus(String.format("'%s' is read-only", gloopObject.getName()));
		}
		if (references == null)
		{
			return RefactoringStatus.createFatalErrorStatus(
				String.format("'%s' is not in the pipeline of its service", gloopObject.getPath(false)));
		}
		GloopObjectObservable<?> real = references.getObject();
		// An object with neither a parent nor a declaring variable is rejected.
		if (real.getParent() == null && real.getDeclaredVariable() == null)
		{
			return RefactoringStatus.createFatalErrorStatus("Only the properties of a model can be deleted");
		}
		return new RefactoringStatus();
	}

	private void plan()
	{
		GloopObjectObservable<?> object = references.getObject();
		String[] path = references.getPath();
		// The deletion itself is planned first, so it leads the batch. Its description uses the
		// resolved path rather than the copy's.
		addOperation(() -> GloopOperationFactory.createDeleteGloopObject(object),
			String.format("Delete '%s'", join(path)));
		// A map line whose from and to paths both lie under the object is reported twice. This
		// identity-compared list makes sure the line is deleted only once.
		List<MaplineStepObservable<?>> lines = new ArrayList<>();
		for (Reference reference : references.find())
		{
			Object owner = reference.owner();
			switch (reference.kind())
			{
				case FROM, TO ->
				{
					MaplineStepObservable<?> line = (MaplineStepObservable<?>) owner;
					if (lines.stream().noneMatch(l -> l == line))
					{
						lines.add(line);
						addOperation(() -> GloopOperationFactory.createDeleteMaplineStep(line), String.format(
							"Delete %s (%s \u2192 %s)", label(line), join(line.getFrom()), join(line.getTo()))); //$NON-NLS-1$
					}
				}
				// Clears the iterate or while array. Through setProperty, a later set of the same
				// property on the same step replaces this planned value rather than adding a
				// second edit.
				case INPUT_PATH, OUTPUT_PATH -> setProperty((StepObservable<?>) owner, reference.kind().getProperty(), null);
				case TARGET_PATH ->
				{
					DeclaredVariableObservable declaration = (DeclaredVariableObservable) owner;
					AbstractContextEditingStepObservable<?> step = declaration.getParentStep();
					// Copies the declared variables now, so the operation deletes the ones
					// declared at planning time.
					List<GloopObjectObservable<?>> declared = new ArrayList<>(declaration.getVariables());
					addOperation(() -> GloopOperationFactory.createDeleteDeclaredGloopObject(step, declared),
						String.format("Delete the %s in %s", label(declaration), join(declaration.getTargetPath())));
				}
				case UNLOADED ->
				{
					List<String[]> unloaded = ((AbstractContextEditingStepObservable<?>) owner).getRemovedVariables();
					String[] unloadedPath = (String[]) reference.value();
					// Only reloads the unloaded path, since nothing is left to unload.
					addOperation(() -> GloopOperationFactory.createReloadProperty(unloaded, unloadedPath),
						String.format("%s: no longer unload %s", label(owner), join(unloadedPath))); //$NON-NLS-1$
				}
				// Covers expressions, scripts, the body parameter and URL paths, which are left as
				// they are and reported as warnings by checkFinalConditions.
				default -> warnUnchanged(reference, path);
			}
		}
	}
}
