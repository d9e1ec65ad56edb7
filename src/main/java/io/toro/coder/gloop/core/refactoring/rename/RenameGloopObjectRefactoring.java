/*
 * Renames one Gloop property and retargets everything in its service's pipeline that refers to it.
 * The constructor validates the selection first and the new name second. When both pass, it sets
 * the name on the real object that the selected copy stands for and retargets the references to
 * the property's path with its last segment replaced. The two statuses are computed once and
 * returned by the condition checks.
 */
package io.toro.coder.gloop.core.refactoring.rename;

import io.toro.coder.gloop.core.GloopCoreConstants;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.refactoring.GloopRefactoring;
import io.toro.coder.gloop.core.refactoring.GloopReferences;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.gloop.object.GloopObjectUtils;

import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Renames a Gloop property and changes what refers to it in the pipeline of its service (see
 * {@link GloopReferences}). A copy of a pipeline property, as the mapper shows it, stands for the property itself.
 */
public class RenameGloopObjectRefactoring extends GloopRefactoring
{
	private final GloopPropertyObservable property;
	private final String newName;
	/**
	 * Null when the property is not an object, is read-only, or cannot be found in its service's
	 * pipeline; checkProperty turns each case into a fatal error.
	 */
	private final GloopReferences references;
	private final RefactoringStatus initialStatus;
	private final RefactoringStatus finalStatus;

	public RenameGloopObjectRefactoring(GloopPropertyObservable property, String newName)
	{
		this.property = property;
		this.newName = newName;
		// No resolver is passed here, unlike the move refactoring.
		this.references = property instanceof GloopObjectObservable<?> object && GloopUtil.isModifiable(object)
			? GloopReferences.of(null, object).orElse(null) : null;
		initialStatus = checkProperty();
		// The name is not checked after a fatal property error, because checkName dereferences
		// references.
		finalStatus = initialStatus.hasFatalError() ? new RefactoringStatus() : checkName();
		if (!initialStatus.hasFatalError() && !finalStatus.hasFatalError())
		{
			setProperty(references.getObject(), "name", newName); //$NON-NLS-1$
			String[] newPath = references.getPath();
			// For example, the path ["customer", "id"] renamed to "key" becomes ["customer",
			// "key"].
			newPath[newPath.length - 1] = newName;
			retarget(references, newPath, newName);
		}
	}

	@Override
	public String getName()
	{
		return "Rename Gloop Property";
	}

	@Override
	public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
	{
		return initialStatus;
	}

	@Override
	public RefactoringStatus checkFinalConditions(IProgressMonitor pm)
	{
		// A new status is built on each call so the stored finalStatus is not changed by merging
		// the warnings.
		RefactoringStatus status = new RefactoringStatus();
		status.merge(finalStatus);
		status.merge(getWarnings());
		return status;
	}

	private RefactoringStatus checkProperty()
	{
		if (!(property instanceof GloopObjectObservable<?> object))
		{
			return RefactoringStatus.createFatalErrorStatus("Only Gloop properties can be renamed");
		}
		if (!GloopUtil.isModifiable(object))
		{
			return RefactoringStatus.createFatalErrorStatus(String.format("'%s' is read-only", object.getName()));
		}
		if (references == null)
		{
			return RefactoringStatus.createFatalErrorStatus(
				String.format("'%s' is not in the pipeline of its service", object.getPath(false)));
		}
		GloopObjectObservable<?> real = references.getObject();
		// Neither a parent nor a declaration marks a root model, such as the service's output
		// itself.
		if (real.getParent() == null && real.getDeclaredVariable() == null)
		{
			return RefactoringStatus.createFatalErrorStatus("Only the properties of a model can be renamed");
		}
		return new RefactoringStatus();
	}

	// The rules of the name cell of the model viewer: not empty, no Gloop keyword, not the name (or the sanitised
	// name) of another property of the parent model or of the declaration
	private RefactoringStatus checkName()
	{
		GloopObjectObservable<?> object = (GloopObjectObservable<?>) property;
		GloopObjectObservable<?> real = references.getObject();
		if (newName == null || newName.isEmpty())
		{
			return RefactoringStatus.createFatalErrorStatus("The name cannot be empty");
		}
		if (GloopCoreConstants.GLOOP_KEYWORDS.contains(newName))
		{
			return RefactoringStatus.createFatalErrorStatus(
				String.format("'%s' is a Gloop keyword and cannot be used as a name", newName));
		}
		// The test is against the real name, so renaming a copy shown under another name still
		// fails when the real property already has this name.
		if (newName.equals(real.getName()))
		{
			return RefactoringStatus.createFatalErrorStatus(String.format("The property is named '%s' already", newName));
		}
		String sanitised = GloopObjectUtils.sanitiseObjectName(newName);
		// The copy's parent is always checked. The real parent is checked only for undeclared
		// properties, because a declared variable's siblings are the other variables of its
		// declaration, which are tested below.
		boolean exists = isTaken(object.getParent(), object, sanitised)
			|| real.getDeclaredVariable() == null && isTaken(real.getParent(), real, sanitised);
		DeclaredVariableObservable declaration = real.getDeclaredVariable();
		if (declaration != null)
		{
			// Other variables of the same declaration clash on either the raw or the sanitised
			// name; the real object itself is skipped by identity.
			exists |= declaration.getVariables().stream()
				.anyMatch(o -> o != real && (newName.equals(o.getName()) || sanitised.equals(o.getName())));
		}
		if (exists)
		{
			return RefactoringStatus.createFatalErrorStatus(
				String.format("A property named '%s' already exists in the parent model", newName));
		}
		return new RefactoringStatus();
	}

	private boolean isTaken(GloopModelObservable parent, GloopObjectObservable<?> except, String sanitised)
	{
		// A null parent never clashes. The sanitised name is looked up separately only when it
		// differs from the raw name, which saves a second identical search.
		return parent != null && (GloopUtil.containsProperty(parent, except, newName)
			|| !Objects.equals(sanitised, newName) && GloopUtil.containsProperty(parent, except, sanitised));
	}
}
