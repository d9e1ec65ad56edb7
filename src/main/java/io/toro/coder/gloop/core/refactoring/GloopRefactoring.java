package io.toro.coder.gloop.core.refactoring;

import io.toro.coder.core.databind.model.PropertyObservable;
import io.toro.coder.core.operation.BatchOperation.BatchOperationBuilder;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.refactoring.GloopReferences.Reference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.NullChange;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Base of the refactorings of Gloop objects. A refactoring plans the undoable operations of its changes when it is
 * made, on the thread showing the objects (finding references may load referenced models), and hands them out as
 * one batch to run through the editor's undo manager, so that one undo restores everything. Its LTK change only
 * lists the changes for the preview and does nothing itself.
 */
public abstract class GloopRefactoring extends Refactoring
{
	/**
	 * Edits in the order they were planned; both the batch and the preview follow this order.
	 */
	private final List<Edit> edits = new ArrayList<>();
	private final RefactoringStatus warnings = new RefactoringStatus();

	/**
	 * @return the operations of the refactoring, made anew, as one batch
	 */
	public BatchOperationBuilder getBatchOperationBuilder()
	{
		BatchOperationBuilder builder = new BatchOperationBuilder(getName());
		// Each call asks every supplier for a new operation, so every builder gets its own
		// operations, and a property edit uses the value last set for it.
		edits.forEach(edit -> builder.addOperation(edit.operation.get()));
		return builder;
	}

	@Override
	public Change createChange(IProgressMonitor pm)
	{
		CompositeChange change = new CompositeChange(getName());
		// Edits without a description, such as the second half of a reload and unload pair, are
		// left out of the preview.
		edits.stream().map(Edit::description).filter(Objects::nonNull)
			.forEach(description -> change.add(new NullChange(description)));
		return change;
	}

	/**
	 * @return the warnings about references the refactoring leaves as they are
	 */
	protected RefactoringStatus getWarnings()
	{
		// Returns a copy so that a caller merging into the result cannot change the stored
		// warnings.
		RefactoringStatus status = new RefactoringStatus();
		status.merge(warnings);
		return status;
	}

	protected void warn(String message)
	{
		warnings.addWarning(message);
	}

	/**
	 * Plans an operation
	 */
	protected void addOperation(Supplier<IUndoableOperation> operation, String description)
	{
		edits.add(new Edit(null, null, null, operation, description));
	}

	/**
	 * Plans setting a property of an observable; setting it again changes the value set
	 */
	protected void setProperty(PropertyObservable owner, String property, Object value)
	{
		// Keeps one edit per owner and property. Setting it again keeps the first old value, so
		// the preview shows the original value and the final one, and one operation runs.
		Edit edit = findEdit(owner, property);
		if (edit != null)
		{
			edit.value = value;
			return;
		}
		Object oldValue = owner.getPropertyValue(property);
		Edit added = new Edit(owner, property, oldValue, null, null);
		added.value = value;
		// The supplier reads added.value when it is called, not now, so a later setProperty on the
		// same property changes what is set.
		added.operation = () -> GloopOperationFactory.createSetProperty(owner, property, added.value);
		edits.add(added);
	}

	/**
	 * @return the value of a property of an observable as the planned operations leave it
	 */
	protected Object getPlannedValue(PropertyObservable owner, String property)
	{
		Edit edit = findEdit(owner, property);
		// Later planning builds on earlier planning. For example, a second retarget of the same
		// path property starts from the value the first one planned.
		return edit != null ? edit.value : owner.getPropertyValue(property);
	}

	/**
	 * Plans changing the references to an object at a path to another path: paths starting with it get the new
	 * start, evaluated expressions mention the new path, an unloaded path is unloaded at the new path. Gloovy scripts
	 * and the REST settings of the service, unless renamed, are left as they are with a warning.
	 *
	 * @param newName the new name for a rename, null for a move
	 */
	protected void retarget(GloopReferences references, String[] newPath, String newName)
	{
		String[] oldPath = references.getPath();
		// Nothing refers elsewhere when the path stays the same, so nothing is planned and no
		// warning is given.
		if (Arrays.equals(oldPath, newPath))
		{
			return;
		}
		for (Reference reference : references.find())
		{
			Object owner = reference.owner();
			String property = reference.kind().getProperty();
			switch (reference.kind())
			{
				// For example, from [order, items] to [order, lines] turns [order, items, price]
				// into [order, lines, price]. Only values within the old path are reported, so the
				// prefix always matches.
				case FROM, TO, INPUT_PATH, OUTPUT_PATH, TARGET_PATH -> setProperty((PropertyObservable) owner, property,
					GloopReferences.replacePrefix((String[]) getPlannedValue((PropertyObservable) owner, property),
						oldPath, newPath));
				case EXPRESSION -> setProperty((PropertyObservable) owner, property, GloopReferences.rewrite(
					(String) getPlannedValue((PropertyObservable) owner, property), oldPath, newPath));
				case UNLOADED ->
				{
					List<String[]> list = ((AbstractContextEditingStepObservable<?>) owner).getRemovedVariables();
					String[] path = (String[]) reference.value();
					String[] newUnloaded = GloopReferences.replacePrefix(path, oldPath, newPath);
					// The old path is reloaded and the new one unloaded as two operations. Only
					// the first carries a description, so the preview shows the pair as one line.
					addOperation(() -> GloopOperationFactory.createReloadProperty(list, path), String.format(
						"%s: unload %s instead of %s", label(owner), join(newUnloaded), join(path))); //$NON-NLS-1$
					addOperation(() -> GloopOperationFactory.createUnloadProperty(list, newUnloaded), null);
				}
				case BODY_PARAMETER, URL_PATHS ->
				{
					// A move keeps the name, but the REST settings cannot follow a move, so they
					// are only warned about.
					if (newName == null)
					{
						warnUnchanged(reference, oldPath);
					}
					else if (reference.kind() == GloopReferences.Kind.BODY_PARAMETER)
					{
						setProperty((PropertyObservable) owner, property, newName);
					}
					else
					{
						// URL templates name the parameter in braces. For example, renaming id to
						// key turns /orders/{id} into /orders/{key}, in every URL path and at
						// every place in it.
						String oldParameter = "{" + oldPath[0] + "}"; //$NON-NLS-1$ //$NON-NLS-2$
						String newParameter = "{" + newName + "}"; //$NON-NLS-1$ //$NON-NLS-2$
						@SuppressWarnings("unchecked")
						List<String> urls = (List<String>) getPlannedValue((PropertyObservable) owner, property);
						setProperty((PropertyObservable) owner, property, urls.stream()
							.map(url -> url.replace(oldParameter, newParameter)).collect(Collectors.toList()));
					}
				}
				case SCRIPT -> warnUnchanged(reference, oldPath);
			}
		}
	}

	/**
	 * Warns that a reference is left as it is
	 */
	protected void warnUnchanged(Reference reference, String[] path)
	{
		String what = switch (reference.kind())
		{
			case SCRIPT -> "The script of " + label(reference.owner()); //$NON-NLS-1$
			case EXPRESSION -> "The expression of " + label(reference.owner()); //$NON-NLS-1$
			case BODY_PARAMETER -> "The REST body parameter of " + label(reference.owner()); //$NON-NLS-1$
			case URL_PATHS -> "A REST URL path of " + label(reference.owner()); //$NON-NLS-1$
			default -> label(reference.owner());
		};
		warn(String.format("%s names '%s'; it is not changed", what, join(path))); //$NON-NLS-1$
	}

	/**
	 * @return a label of a step, line, declaration, object or service for messages
	 */
	protected static String label(Object owner)
	{
		// The types are tested in this order, so an owner matching several of them gets the first
		// label. Lines and declarations are labelled through their parent step, recursively.
		if (owner instanceof SetStepObservable line)
		{
			return "set step of " + label(line.getParent()); //$NON-NLS-1$
		}
		if (owner instanceof MaplineStepObservable<?> line)
		{
			return "map line of " + label(line.getParent()); //$NON-NLS-1$
		}
		if (owner instanceof StepObservable<?> step)
		{
			return String.format("%s step %s", step.getType(), step.getPath(false)); //$NON-NLS-1$
		}
		if (owner instanceof DeclaredVariableObservable variable)
		{
			return "declaration of " + label(variable.getParentStep()); //$NON-NLS-1$
		}
		if (owner instanceof GloopObjectObservable<?> object)
		{
			return String.format("'%s'", object.getPath(false)); //$NON-NLS-1$
		}
		if (owner instanceof AbstractGloopServiceObservable<?> service)
		{
			return String.format("service '%s'", service.getName()); //$NON-NLS-1$
		}
		return owner instanceof InvokeableObservable<?> invokeable ? invokeable.getPath(false) : String.valueOf(owner);
	}

	protected static String join(String[] path)
	{
		// A null path becomes an empty string so that messages can still be formatted.
		return path == null ? "" : String.join(".", path); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private Edit findEdit(PropertyObservable owner, String property)
	{
		// Owners compare by identity and property names by equality.
		return edits.stream().filter(edit -> edit.owner == owner && property.equals(edit.property)).findFirst()
			.orElse(null);
	}

	/**
	 * A planned operation; for setting a property, the property and the values
	 */
	private static final class Edit
	{
		private final PropertyObservable owner;
		private final String property;
		private final Object oldValue;
		private final String text;
		private Supplier<IUndoableOperation> operation;
		private Object value;

		Edit(PropertyObservable owner, String property, Object oldValue, Supplier<IUndoableOperation> operation,
			String text)
		{
			this.owner = owner;
			this.property = property;
			this.oldValue = oldValue;
			this.operation = operation;
			this.text = text;
		}

		String description()
		{
			// An operation added through addOperation has no owner and shows its own text, which
			// may be null.
			if (owner == null)
			{
				return text;
			}
			// For example, "map line of …: from order.items → order.lines".
			return String.format("%s: %s %s \u2192 %s", label(owner), property, format(oldValue), format(value)); //$NON-NLS-1$
		}

		private static String format(Object value)
		{
			if (value instanceof String[] path)
			{
				return join(path);
			}
			if (value instanceof Collection<?> values)
			{
				return values.stream().map(Objects::toString).collect(Collectors.joining(", ")); //$NON-NLS-1$
			}
			// Paths are shown joined with dots, collections joined with commas, other values
			// quoted, and null as "(none)".
			return value == null ? "(none)" : "'" + value + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
