package io.toro.coder.gloop.core.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.core.commands.operations.IUndoableOperation;

import io.toro.coder.core.databind.model.PropertyObservable;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable.HttpMethod;
import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.NestableStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.ChangeOperation.Changes;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.block.BlockStepType;

/**
 * Makes the undoable operations that change Gloop services, steps and models through their observables, to be run
 * by an undo manager. Undoing an operation gives back the same objects at the same positions.
 */
public final class GloopOperationFactory
{
	/**
	 * Direction values compared with equals; any other string makes a move operation change
	 * nothing.
	 */
	private static final String UP = "up"; //$NON-NLS-1$
	private static final String DOWN = "down"; //$NON-NLS-1$
	private static final String LEFT = "left"; //$NON-NLS-1$
	private static final String RIGHT = "right"; //$NON-NLS-1$

	private GloopOperationFactory()
	{
	}

	// ---- steps

	/**
	 * @param index the position among the parent's steps, -1 for the end
	 */
	public static IUndoableOperation createAddStep(InvokeableObservable<?> parent, StepObservable<?> step, int index)
	{
		// The label differs from the list variant; the list holds one step, so the index rule is
		// the same.
		return createAddSteps("Add Step", parent, List.of(step), index); //$NON-NLS-1$
	}

	/**
	 * @param index the position of the first step among the parent's steps, -1 for the end
	 */
	public static IUndoableOperation createAddSteps(InvokeableObservable<?> parent,
		List<? extends StepObservable<?>> steps, int index)
	{
		return createAddSteps("Add Steps", parent, steps, index); //$NON-NLS-1$
	}

	private static IUndoableOperation createAddSteps(String label, InvokeableObservable<?> parent,
		List<? extends StepObservable<?>> steps, int index)
	{
		// Copied now, so later changes to the caller's list do not change what the operation adds
		// on redo.
		List<StepObservable<?>> added = new ArrayList<>(steps);
		return new ChangeOperation(label, changes -> {
			// Checked when the operation runs; if the parent cannot hold steps, nothing is added
			// and undo has nothing to give back.
			if (!parent.canHaveSteps())
			{
				return;
			}
			int position = index;
			for (StepObservable<?> step : added)
			{
				changes.add(parent.getSteps(), position, step);
				// Each step goes right after the one before it, so the steps keep their order:
				// index 2 with three steps gives 2, 3, 4. With -1 every step is appended, which
				// keeps the order too.
				position = position < 0 ? -1 : position + 1;
			}
		});
	}

	/**
	 * Deletes a step, or a map line from its map or invoke step
	 */
	public static IUndoableOperation createDeleteStep(StepObservable<?> step)
	{
		return createRemoveSteps("Delete Step", List.of(step)); //$NON-NLS-1$
	}

	public static IUndoableOperation createDeleteSteps(List<? extends StepObservable<?>> steps)
	{
		return createRemoveSteps("Delete Steps", steps); //$NON-NLS-1$
	}

	/**
	 * Removes steps whose copies were put in the clipboard
	 */
	public static IUndoableOperation createCutSteps(List<? extends StepObservable<?>> steps)
	{
		return createRemoveSteps("Cut", steps); //$NON-NLS-1$
	}

	private static IUndoableOperation createRemoveSteps(String label, List<? extends StepObservable<?>> steps)
	{
		// Copied now, so the steps removed on redo are the ones given here.
		List<StepObservable<?>> removed = new ArrayList<>(steps);
		return new ChangeOperation(label, changes -> removed.forEach(step -> removeStep(changes, step)));
	}

	/**
	 * Moves steps one place up or down among their siblings, left out of the step holding them (after it) or right
	 * into the step before them (at the end of its steps)
	 *
	 * @param direction up, down, left or right
	 */
	public static IUndoableOperation createMoveSteps(List<? extends StepObservable<?>> steps, String direction)
	{
		List<StepObservable<?>> moved = new ArrayList<>(steps);
		// Try, catch and finally parts belong to their block step and are never moved on their
		// own.
		moved.removeIf(step -> step instanceof BlockStepChildObservable);
		return new ChangeOperation("Move Steps", changes -> { //$NON-NLS-1$
			if (UP.equals(direction) || DOWN.equals(direction))
			{
				// Each list is shifted on its own, so steps in different lists never pass each
				// other.
				for (Group<StepObservable<?>> group : groupByContainer(moved, GloopOperationFactory::containerOf))
				{
					shift(changes, group.container(), moved, UP.equals(direction));
				}
			}
			else if (LEFT.equals(direction))
			{
				// Keyed by identity: for each step moved out of, the step last put after it. The
				// next step out of the same holder goes after that one, so a and b out of a step
				// at index 3 land at 4 and 5, not b at 4 before a.
				Map<Object, Object> lastMoved = new IdentityHashMap<>();
				// Document order, so the chaining through lastMoved keeps the steps in their
				// order.
				for (StepObservable<?> step : inDocumentOrder(moved))
				{
					moveStepOut(changes, step, lastMoved);
				}
			}
			else if (RIGHT.equals(direction))
			{
				// Document order, so steps moved into the same step keep their order at its end.
				inDocumentOrder(moved).forEach(step -> moveStepIn(changes, step));
			}
		});
	}

	/**
	 * Moves steps into a parent, after a sibling
	 *
	 * @param sibling the step to put them after; the parent itself for the first position, null (or a step that is
	 *            not a child of the parent) for the end
	 */
	public static IUndoableOperation createMoveSteps(InvokeableObservable<?> targetParent,
		List<? extends StepObservable<?>> steps, InvokeableObservable<?> sibling)
	{
		List<StepObservable<?>> moved = new ArrayList<>(steps);
		// Map lines are left out, as are the target parent itself and its ancestors; moving a step
		// into itself or its own descendant would make a loop.
		moved.removeIf(step -> step instanceof BlockStepChildObservable || step instanceof MaplineStepObservable
			|| isAncestor(step, targetParent));
		return new ChangeOperation("Move Steps", changes -> { //$NON-NLS-1$
			if (targetParent.canHaveSteps())
			{
				moveAfter(changes, cast(targetParent.getSteps()), targetParent, sibling, moved,
					GloopOperationFactory::containerOf);
			}
		});
	}

	/**
	 * Puts a step of another type in place of each step (see {@link GloopObservableFactory#convertStepTo})
	 *
	 * @param type a step type name, e.g. fork, block
	 */
	public static IUndoableOperation createConvertStepTo(List<? extends StepObservable<?>> steps, String type)
	{
		List<StepObservable<?>> converted = new ArrayList<>(steps);
		return new ChangeOperation("Convert Step", changes -> { //$NON-NLS-1$
			for (StepObservable<?> step : converted)
			{
				List<Object> container = containerOf(step);
				// Steps in no list, or already of the type, are skipped.
				if (container == null || Objects.equals(step.getType(), type))
				{
					continue;
				}
				StepObservable<?> replacement = GloopObservableFactory.convertStepTo(step, type);
				if (replacement != null)
				{
					// The replacement takes the index the step had.
					int index = changes.remove(container, step);
					changes.add(container, index, replacement);
				}
			}
		});
	}

	/**
	 * Wraps steps in a new step of a type that holds steps, put where the first of them was
	 *
	 * @param type a step type name, e.g. block, fork, iterate
	 */
	public static IUndoableOperation createWrapIn(List<? extends StepObservable<?>> steps, String type)
	{
		// A type whose step cannot hold steps gives a null wrapper, and the operation then changes
		// nothing.
		StepObservable<?> wrapper = GloopObservableFactory.makeStepFromType(type);
		return createWrapIn(steps, wrapper instanceof NestableStepObservable<?> nestable ? nestable : null);
	}

	/**
	 * Wraps steps in a step that holds steps (not yet in the service), put where the first of them was
	 */
	public static IUndoableOperation createWrapIn(List<? extends StepObservable<?>> steps,
		NestableStepObservable<?> wrapper)
	{
		List<StepObservable<?>> wrapped = new ArrayList<>(steps);
		return new ChangeOperation("Wrap In", changes -> { //$NON-NLS-1$
			List<StepObservable<?>> ordered = inDocumentOrder(wrapped);
			// The wrapper cannot wrap itself, and steps in no list have no place to take.
			ordered.removeIf(step -> containerOf(step) == null || step == wrapper);
			if (wrapper == null || ordered.isEmpty())
			{
				return;
			}
			List<Object> container = containerOf(ordered.get(0));
			// Taken before any removal. Other selected steps in this list come after the first
			// one, so removing them leaves this index valid.
			int index = indexOf(container, ordered.get(0));
			// All steps leave their lists before the wrapper is added, so the index above still
			// points where the first step was.
			ordered.forEach(step -> changes.remove(containerOf(step), step));
			changes.add(container, index, wrapper);
			// Appended in document order, so the wrapped steps keep their order inside the
			// wrapper.
			ordered.forEach(step -> changes.add(wrapper.getSteps(), -1, step));
		});
	}

	public static IUndoableOperation createSetBlockType(BlockStepObservable blockStep, BlockStepType blockType)
	{
		return new ChangeOperation("Set Block Type", //$NON-NLS-1$
			changes -> changes.set(blockStep, "blockType", blockType)); //$NON-NLS-1$
	}

	/**
	 * Sets the expression of a step with one (fork, iterate, while, break, set) and whether it is evaluated
	 */
	public static IUndoableOperation createSetExpression(StepObservable<?> step, boolean evaluate, String expression)
	{
		return new ChangeOperation("Set Expression", changes -> { //$NON-NLS-1$
			changes.set(step, "evaluate", evaluate); //$NON-NLS-1$
			changes.set(step, "expression", expression); //$NON-NLS-1$
		});
	}

	// ---- map lines

	/**
	 * Adds a line at the end of the lines of a map step or the input or output lines of an invoke step
	 */
	public static IUndoableOperation createAddMaplineStep(List<? extends MaplineStepObservable<?>> lines,
		MaplineStepObservable<?> line)
	{
		return new ChangeOperation("Add Map Line", changes -> changes.add(cast(lines), -1, line)); //$NON-NLS-1$
	}

	/**
	 * Adds lines at the end of a list of lines. A line whose target is the target of an existing line replaces it
	 * if replace says so for the existing and the new line, and is left out otherwise; replace is asked now.
	 */
	public static IUndoableOperation createAddMaplineSteps(List<? extends MaplineStepObservable<?>> lines,
		List<? extends MaplineStepObservable<?>> newLines,
		BiPredicate<MaplineStepObservable<?>, MaplineStepObservable<?>> replace)
	{
		// Worked out when the operation is made, so replace is asked once and redo repeats the
		// same choice.
		List<MaplineStepObservable<?>> replaced = new ArrayList<>();
		List<MaplineStepObservable<?>> added = new ArrayList<>();
		for (MaplineStepObservable<?> line : newLines)
		{
			// Targets are compared by content, since they are arrays. A line already chosen for
			// replacement is not matched again.
			MaplineStepObservable<?> existing = lines.stream()
				.filter(l -> Arrays.equals(l.getTo(), line.getTo()) && !containsIdentical(replaced, l))
				.findFirst().orElse(null);
			if (existing != null)
			{
				if (!replace.test(existing, line))
				{
					continue;
				}
				replaced.add(existing);
			}
			added.add(line);
		}
		return new ChangeOperation("Add Map Lines", changes -> { //$NON-NLS-1$
			// Replaced lines go first; the new lines are then appended in the given order.
			replaced.forEach(line -> changes.remove(cast(lines), line));
			added.forEach(line -> changes.add(cast(lines), -1, line));
		});
	}

	public static IUndoableOperation createDeleteMaplineStep(MaplineStepObservable<?> line)
	{
		return createRemoveSteps("Delete Map Line", List.of(line)); //$NON-NLS-1$
	}

	public static IUndoableOperation createDeleteMaplineSteps(List<? extends MaplineStepObservable<?>> lines)
	{
		return createRemoveSteps("Delete Map Lines", lines); //$NON-NLS-1$
	}

	// ---- Gloop objects

	/**
	 * Adds an object to a model; it is renamed if another property of the model has its name
	 *
	 * @param index the position among the model's own properties, -1 for the end
	 */
	public static IUndoableOperation createAddGloopObject(GloopModelObservable parent, GloopObjectObservable<?> object,
		int index)
	{
		return createAddGloopObjects("Add Property", parent, List.of(object), index); //$NON-NLS-1$
	}

	/**
	 * Adds objects to a model; those whose names other properties of the model have are renamed
	 *
	 * @param index the position of the first object among the model's own properties, -1 for the end
	 */
	public static IUndoableOperation createAddGloopObjects(GloopModelObservable parent,
		List<? extends GloopObjectObservable<?>> objects, int index)
	{
		return createAddGloopObjects("Add Properties", parent, objects, index); //$NON-NLS-1$
	}

	private static IUndoableOperation createAddGloopObjects(String label, GloopModelObservable parent,
		List<? extends GloopObjectObservable<?>> objects, int index)
	{
		// Copied now, so later changes to the caller's list do not change what redo adds.
		List<GloopObjectObservable<?>> added = new ArrayList<>(objects);
		return new ChangeOperation(label, changes -> {
			int position = index;
			for (GloopObjectObservable<?> object : added)
			{
				// Renaming goes through changes, so undo gives the old name back.
				makeNameUnique(changes, parent, object);
				changes.add(parent.getProperties(), position, object);
				// -1 stays -1, so with it every object is appended; otherwise each goes right
				// after the one before it.
				position = position < 0 ? -1 : position + 1;
			}
		});
	}

	/**
	 * Deletes an object from its model (and from its declaration if it is a declared object)
	 */
	public static IUndoableOperation createDeleteGloopObject(GloopObjectObservable<?> object)
	{
		return createDeleteGloopObjects("Delete Property", List.of(object)); //$NON-NLS-1$
	}

	public static IUndoableOperation createDeleteGloopObjects(List<? extends GloopObjectObservable<?>> objects)
	{
		return createDeleteGloopObjects("Delete Properties", objects); //$NON-NLS-1$
	}

	private static IUndoableOperation createDeleteGloopObjects(String label,
		List<? extends GloopObjectObservable<?>> objects)
	{
		List<GloopObjectObservable<?>> deleted = new ArrayList<>(objects);
		return new ChangeOperation(label, changes -> deleted.forEach(object -> removeObject(changes, object, null)));
	}

	/**
	 * Removes objects and array items whose copies were put in the clipboard
	 */
	public static IUndoableOperation createCut(List<? extends GloopPropertyObservable> properties)
	{
		List<GloopPropertyObservable> removed = new ArrayList<>(properties);
		return new ChangeOperation("Cut", changes -> { //$NON-NLS-1$
			for (GloopPropertyObservable property : removed)
			{
				// Items are removed from their array's items; an item with no parent is left
				// alone.
				if (property instanceof GloopArrayItem item && item.getParent() != null)
				{
					changes.remove(item.getParent().getArrayItems(), item);
				}
				else if (property instanceof GloopObjectObservable<?> object)
				{
					removeObject(changes, object, null);
				}
			}
		});
	}

	/**
	 * Moves objects one place up or down among the properties of their model, left out of their model (after it)
	 * or right into the model before them (at the end). Objects are not moved into a model that has a property of
	 * their name.
	 *
	 * @param direction up, down, left or right
	 */
	public static IUndoableOperation createMoveGloopObjects(List<? extends GloopObjectObservable<?>> objects,
		String direction)
	{
		List<GloopObjectObservable<?>> moved = new ArrayList<>(objects);
		return new ChangeOperation("Move Properties", changes -> { //$NON-NLS-1$
			if (UP.equals(direction) || DOWN.equals(direction))
			{
				// Objects are shifted within their own model's properties only.
				for (Group<GloopObjectObservable<?>> group : groupByContainer(moved, GloopOperationFactory::containerOf))
				{
					shift(changes, group.container(), moved, UP.equals(direction));
				}
			}
			else if (LEFT.equals(direction))
			{
				// Keyed by identity; see the same map for steps: objects out of one model land
				// after it in their order.
				Map<Object, Object> lastMoved = new IdentityHashMap<>();
				moved.forEach(object -> moveObjectOut(changes, object, lastMoved));
			}
			else if (RIGHT.equals(direction))
			{
				moved.forEach(object -> moveObjectIn(changes, object));
			}
		});
	}

	/**
	 * Moves objects into a model, after a sibling
	 *
	 * @param sibling the property to put them after; the model itself for the first position, null (or an object
	 *            that is not a property of the model) for the end
	 */
	public static IUndoableOperation createMoveGloopObjects(GloopModelObservable targetParent,
		List<? extends GloopObjectObservable<?>> objects, GloopObjectObservable<?> sibling)
	{
		List<GloopObjectObservable<?>> moved = new ArrayList<>(objects);
		// The target model and its ancestors are left out, so a model is never moved into itself.
		moved.removeIf(object -> isAncestor(object, targetParent));
		return new ChangeOperation("Move Properties", //$NON-NLS-1$
			changes -> moveAfter(changes, cast(targetParent.getProperties()), targetParent, sibling, moved,
				GloopOperationFactory::containerOf));
	}

	/**
	 * Puts an object of another type in place of each object (see {@link GloopObservableFactory#convertTo}), in its
	 * model and in its declaration
	 *
	 * @param type a Gloop type name, e.g. string, integer, model
	 */
	public static IUndoableOperation createConvertTo(List<? extends GloopObjectObservable<?>> objects, String type)
	{
		List<GloopObjectObservable<?>> converted = new ArrayList<>(objects);
		return new ChangeOperation("Convert Property", changes -> { //$NON-NLS-1$
			for (GloopObjectObservable<?> object : converted)
			{
				if (Objects.equals(object.getType(), type))
				{
					continue;
				}
				GloopObjectObservable<?> replacement = GloopObservableFactory.convertTo(object, type);
				DeclaredVariableObservable variable = object.getDeclaredVariable();
				GloopModelObservable parent = object.getParent();
				if (variable != null)
				{
					// The replacement takes the object's place in the declaration as well as in
					// its model.
					int index = changes.remove(variable.getVariables(), object);
					changes.add(variable.getVariables(), index, replacement);
				}
				if (parent != null)
				{
					int index = changes.remove(parent.getProperties(), object);
					// The object may have a parent without being among its properties; then only
					// the declaration gets the replacement.
					if (index >= 0)
					{
						changes.add(parent.getProperties(), index, replacement);
					}
				}
			}
		});
	}

	// ---- array items

	/**
	 * Adds a new item at the end of an array
	 */
	public static AddArrayItemOperation createAddArrayItem(GloopResolver resolver, GloopObjectObservable<?> array)
	{
		return new AddArrayItemOperation(resolver, array, -1);
	}

	/**
	 * Adds a new item to an array at the index
	 */
	public static AddArrayItemOperation createAddArrayItem(GloopResolver resolver, GloopObjectObservable<?> array,
		int index)
	{
		return new AddArrayItemOperation(resolver, array, index);
	}

	public static IUndoableOperation createDeleteArrayItem(GloopObjectObservable<?> array, GloopArrayItem item)
	{
		return new ChangeOperation("Delete Element", //$NON-NLS-1$
			changes -> changes.remove(array.getArrayItems(), item));
	}

	/**
	 * Moves items one place up or down in their arrays
	 *
	 * @param direction up or down
	 */
	public static IUndoableOperation createMoveArrayItems(List<GloopArrayItem> items, String direction)
	{
		List<GloopArrayItem> moved = new ArrayList<>(items);
		// Items with no parent have no list to move in.
		moved.removeIf(item -> item.getParent() == null);
		return new ChangeOperation("Move Elements", changes -> { //$NON-NLS-1$
			if (UP.equals(direction) || DOWN.equals(direction))
			{
				for (Group<GloopArrayItem> group : groupByContainer(moved, i -> cast(i.getParent().getArrayItems())))
				{
					shift(changes, group.container(), moved, UP.equals(direction));
				}
			}
		});
	}

	// ---- declared and unloaded variables

	/**
	 * Declares objects in a context editing step, in a model of its context: they join the declaration of that
	 * model's path (made if there is none) and the model. Objects whose names other properties of the model have are
	 * renamed; the referenced models of declared models are loaded.
	 *
	 * @param contextModel the root model of the context the target model is in
	 */
	public static IUndoableOperation createDeclareGloopObjects(GloopResolver resolver,
		GloopModelObservable contextModel, AbstractContextEditingStepObservable<?> step,
		GloopModelObservable targetParent, List<? extends GloopObjectObservable<?>> objects)
	{
		List<GloopObjectObservable<?>> declared = new ArrayList<>(objects);
		return new ChangeOperation("Declare Property", changes -> { //$NON-NLS-1$
			// Found or made once, before the loop; all objects join the same declaration.
			DeclaredVariableObservable variable = declaration(changes, step, targetPath(contextModel, targetParent));
			for (GloopObjectObservable<?> object : declared)
			{
				// The name is made unique before the object joins the model, against the
				// properties it has then.
				makeNameUnique(changes, targetParent, object);
				changes.add(variable.getVariables(), -1, object);
				changes.add(targetParent.getProperties(), -1, object);
				if (object instanceof GloopModelObservable model)
				{
					GloopObservableFactory.loadReferenceProperties(resolver, true, model);
				}
			}
		});
	}

	/**
	 * Deletes declared objects from their declarations and their context models (a declaration left empty is
	 * deleted too), or objects within declared models from their models
	 */
	public static IUndoableOperation createDeleteDeclaredGloopObject(AbstractContextEditingStepObservable<?> step,
		List<? extends GloopObjectObservable<?>> objects)
	{
		List<GloopObjectObservable<?>> deleted = new ArrayList<>(objects);
		return new ChangeOperation("Delete Declared Property", //$NON-NLS-1$
			changes -> deleted.forEach(object -> removeObject(changes, object, step)));
	}

	/**
	 * Moves a declared object to the declaration of another model of the step's context (made if there is none) and
	 * into that model
	 *
	 * @param contextModel the root model of the step's output context
	 * @param targetPath the path of the model in the context, empty for the root
	 */
	public static IUndoableOperation createMoveDeclaredGloopObject(GloopResolver resolver,
		GloopModelObservable contextModel, AbstractContextEditingStepObservable<?> step,
		GloopObjectObservable<?> object, String[] targetPath)
	{
		return new ChangeOperation("Move Declared Property", changes -> { //$NON-NLS-1$
			DeclaredVariableObservable current = findDeclaration(object, step);
			// A null path counts as the root, the same as an empty one, so moving to the current
			// declaration changes nothing.
			if (current != null && samePath(current.getTargetPath(), targetPath))
			{
				return;
			}
			// Removing first can delete the old declaration if the object was its last variable;
			// the target one is then found or made.
			removeObject(changes, object, step);
			changes.add(declaration(changes, step, targetPath).getVariables(), -1, object);
			GloopModelObservable target = findModel(resolver, contextModel, targetPath);
			// With no model at the path, the object is only in the declaration.
			if (target != null)
			{
				changes.add(target.getProperties(), -1, object);
			}
		});
	}

	/**
	 * Reloads an unloaded property: removes its path from the unloaded paths of a step
	 */
	public static IUndoableOperation createReloadProperty(List<String[]> removedVariables, String[] path)
	{
		// Paths are matched by content, as arrays are never equal by identity.
		return new ModifyListOperation<>("Reload Property", removedVariables, path, false, //$NON-NLS-1$
			p -> Arrays.equals(p, path));
	}

	/**
	 * Unloads a property: adds its path to the unloaded paths of a step
	 */
	public static IUndoableOperation createUnloadProperty(List<String[]> removedVariables, String[] path)
	{
		return new ModifyListOperation<>("Unload Property", removedVariables, path, true, //$NON-NLS-1$
			p -> Arrays.equals(p, path));
	}

	// ---- properties

	/**
	 * Sets a property of an observable by its name, e.g. name, array, label, comments, enabled, value
	 */
	public static IUndoableOperation createSetProperty(PropertyObservable observable, String propertyName,
		Object value)
	{
		return new ChangeOperation("Set " + propertyName, //$NON-NLS-1$
			changes -> changes.set(observable, propertyName, value));
	}

	public static IUndoableOperation createSetHttpMethods(AbstractGloopServiceObservable<?> service,
		Set<HttpMethod> httpMethods)
	{
		return new ChangeOperation("Set HTTP Methods", //$NON-NLS-1$
			changes -> changes.set(service, "httpMethods", httpMethods)); //$NON-NLS-1$
	}

	// ---- helpers

	/**
	 * @return the list holding a step: the steps of its parent, or the lines of its map step or the input or
	 *         output lines of its invoke step; null if it is in none
	 */
	private static List<Object> containerOf(StepObservable<?> step)
	{
		InvokeableObservable<?> parent = step.getParent();
		// Only a step among the map's lines counts as a line; otherwise the map's steps are
		// checked below.
		if (parent instanceof MapStepObservable map && indexOf(map.getLines(), step) >= 0)
		{
			return cast(map.getLines());
		}
		if (parent instanceof InvokeStepObservable<?> invoke)
		{
			for (List<?> lines : List.of(invoke.getInputLines(), invoke.getOutputLines()))
			{
				if (indexOf(lines, step) >= 0)
				{
					return cast(lines);
				}
			}
		}
		// A parent that does not list the step is not its container.
		return parent != null && indexOf(parent.getSteps(), step) >= 0 ? cast(parent.getSteps()) : null;
	}

	/**
	 * @return the own properties of the model holding an object, null if it is in none
	 */
	private static List<Object> containerOf(GloopObjectObservable<?> object)
	{
		GloopModelObservable parent = object.getParent();
		return parent != null && indexOf(parent.getProperties(), object) >= 0 ? cast(parent.getProperties()) : null;
	}

	private static void removeStep(Changes changes, StepObservable<?> step)
	{
		List<Object> container = containerOf(step);
		if (container != null)
		{
			changes.remove(container, step);
		}
	}

	// Moves a step after the step holding it (after the block for the steps of a try, catch or finally)
	private static void moveStepOut(Changes changes, StepObservable<?> step, Map<Object, Object> lastMoved)
	{
		List<Object> container = containerOf(step);
		InvokeableObservable<?> anchor = step.getParent();
		if (container == null || step instanceof MaplineStepObservable || anchor == null)
		{
			return;
		}
		// Steps of a try, catch or finally part go after the block holding the part, not after the
		// part.
		if (anchor instanceof BlockStepChildObservable<?> part)
		{
			anchor = part.getParent();
		}
		if (!(anchor instanceof StepObservable<?> anchorStep))
		{
			return;
		}
		List<Object> target = containerOf(anchorStep);
		if (target == null)
		{
			return;
		}
		changes.remove(container, step);
		// After the last step already moved out of this holder, or right after the holder.
		changes.add(target, indexOf(target, lastMoved.getOrDefault(anchor, anchor)) + 1, step);
		lastMoved.put(anchor, step);
	}

	// Moves a step to the end of the steps of the step before it, if that one holds steps
	private static void moveStepIn(Changes changes, StepObservable<?> step)
	{
		List<Object> container = containerOf(step);
		if (container == null || step instanceof MaplineStepObservable)
		{
			return;
		}
		int index = indexOf(container, step);
		// Only a step before it that can hold steps takes it; block parts are left out.
		if (index > 0 && container.get(index - 1) instanceof NestableStepObservable<?> previous
			&& !(previous instanceof BlockStepChildObservable) && previous.canHaveSteps())
		{
			changes.remove(container, step);
			changes.add(cast(previous.getSteps()), -1, step);
		}
	}

	// Moves an object after the model holding it, within that model's parent
	private static void moveObjectOut(Changes changes, GloopObjectObservable<?> object, Map<Object, Object> lastMoved)
	{
		GloopModelObservable parent = object.getParent();
		GloopModelObservable grandParent = parent == null ? null : parent.getParent();
		// The model must be among its parent's properties, and the parent must have no other
		// property of the object's name.
		if (grandParent == null || indexOf(grandParent.getProperties(), parent) < 0
			|| hasPropertyNamed(grandParent, object.getName(), object))
		{
			return;
		}
		changes.remove(parent.getProperties(), object);
		changes.add(grandParent.getProperties(),
			indexOf(grandParent.getProperties(), lastMoved.getOrDefault(parent, parent)) + 1, object);
		lastMoved.put(parent, object);
	}

	// Moves an object to the end of the model before it, if it is a model of its own properties
	private static void moveObjectIn(Changes changes, GloopObjectObservable<?> object)
	{
		List<Object> properties = containerOf(object);
		int index = properties == null ? -1 : indexOf(properties, object);
		// Reference models are left out, and so is a model that has a property of the object's
		// name.
		if (index > 0 && properties.get(index - 1) instanceof GloopModelObservable previous
			&& !previous.isReferenceModel() && !hasPropertyNamed(previous, object.getName(), object))
		{
			changes.remove(properties, object);
			changes.add(previous.getProperties(), -1, object);
		}
	}

	/**
	 * Removes an object from its model and, for a declared object, from its declaration, deleting the declaration
	 * if it is left empty
	 *
	 * @param step the step to look for the declaration in, if the object does not know it; or null
	 */
	private static void removeObject(Changes changes, GloopObjectObservable<?> object,
		AbstractContextEditingStepObservable<?> step)
	{
		DeclaredVariableObservable variable = findDeclaration(object, step);
		if (object.getParent() != null)
		{
			changes.remove(object.getParent().getProperties(), object);
		}
		if (variable != null)
		{
			changes.remove(variable.getVariables(), object);
			// The declaration's own step comes first; the given step is used only when the
			// declaration has none.
			AbstractContextEditingStepObservable<?> declaringStep = variable.getParentStep() != null
				? variable.getParentStep() : step;
			// A declaration whose last variable was removed is itself removed.
			if (variable.getVariables().isEmpty() && declaringStep != null)
			{
				changes.remove(declaringStep.getDeclaredVariables(), variable);
			}
		}
	}

	private static DeclaredVariableObservable findDeclaration(GloopObjectObservable<?> object,
		AbstractContextEditingStepObservable<?> step)
	{
		// The object's own declaration comes first; the step is searched only when the object has
		// none and a step is given.
		if (object.getDeclaredVariable() != null || step == null)
		{
			return object.getDeclaredVariable();
		}
		return step.getDeclaredVariables().stream()
			.filter(variable -> indexOf(variable.getVariables(), object) >= 0)
			.findFirst().orElse(null);
	}

	/**
	 * @return the declaration of the target path in the step, made and added if there is none
	 */
	private static DeclaredVariableObservable declaration(Changes changes, AbstractContextEditingStepObservable<?> step,
		String[] targetPath)
	{
		DeclaredVariableObservable variable = step.findDeclaredVariable(targetPath);
		if (variable == null)
		{
			variable = new DeclaredVariableObservable(targetPath);
			changes.add(step.getDeclaredVariables(), -1, variable);
		}
		return variable;
	}

	/**
	 * @return the path of a model within the context, empty for the root of the context
	 */
	private static String[] targetPath(GloopModelObservable contextModel, GloopModelObservable model)
	{
		// The context root has an empty path; a model at "a.b" gives {"a", "b"}.
		String path = model == contextModel ? "" : model.getPath(false); //$NON-NLS-1$
		return path.isEmpty() ? new String[0] : path.split("\\."); //$NON-NLS-1$
	}

	private static boolean samePath(String[] path, String[] other)
	{
		return Arrays.equals(path == null ? new String[0] : path, other == null ? new String[0] : other);
	}

	/**
	 * @return the model at the path within the context model (loading referenced models on the way), null if there
	 *         is none
	 */
	private static GloopModelObservable findModel(GloopResolver resolver, GloopModelObservable contextModel,
		String[] path)
	{
		GloopModelObservable model = contextModel;
		for (int i = 0; path != null && i < path.length && model != null; i++)
		{
			// Reference properties are loaded when first needed, so the path can go through a
			// referenced model.
			if (model.isReferenceModel() && model.getReferenceProperties().isEmpty())
			{
				GloopObservableFactory.loadReferenceProperties(resolver, false, model);
			}
			String name = path[i];
			// Own and reference properties are both searched; the first model of the name wins,
			// and a name with no model ends the search with null.
			model = (GloopModelObservable) Stream
				.concat(model.getProperties().stream(), model.getReferenceProperties().stream())
				.filter(p -> p instanceof GloopModelObservable && Objects.equals(p.getName(), name))
				.findFirst().orElse(null);
		}
		return model;
	}

	// Renames an object if another property of the model has its name; an unnamed one is named "property" (made unique)
	private static void makeNameUnique(Changes changes, GloopModelObservable model, GloopObjectObservable<?> object)
	{
		String name = object.getName();
		// A null or blank name becomes "property", which is then made unique.
		name = name == null || name.isBlank() ? "property" : name; //$NON-NLS-1$
		// Renamed when the name was replaced above or another property has it. The rename goes
		// through changes so undo restores it.
		if (!name.equals(object.getName()) || hasPropertyNamed(model, name, object))
		{
			changes.set(object, "name", GloopUtil.generateUniqueName(model, name)); //$NON-NLS-1$
		}
	}

	private static boolean hasPropertyNamed(GloopModelObservable model, String name, GloopObjectObservable<?> except)
	{
		return Stream.concat(model.getProperties().stream(), model.getReferenceProperties().stream())
			.anyMatch(p -> p != except && Objects.equals(p.getName(), name));
	}

	private static boolean isAncestor(InvokeableObservable<?> invokeable, InvokeableObservable<?> descendant)
	{
		// The descendant itself counts, so an element is its own ancestor here.
		for (InvokeableObservable<?> i = descendant; i != null; i = i.getParent())
		{
			if (i == invokeable)
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isAncestor(GloopObjectObservable<?> object, GloopModelObservable descendant)
	{
		for (GloopObjectObservable<?> o = descendant; o != null; o = o.getParent())
		{
			if (o == object)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves elements one place up or down in a list; touching elements move as a block, those at the end of the
	 * list stay
	 */
	private static void shift(Changes changes, List<Object> list, List<?> selected, boolean up)
	{
		// bound is the first index a selected element may not pass: the list end, or a selected
		// element that could not move. For [a, b, c, d] with b and c selected, up gives [b, c, a,
		// d]; with a and b selected nothing moves.
		int size = list.size();
		int bound = up ? 0 : size - 1;
		for (int n = 0; n < size; n++)
		{
			int i = up ? n : size - 1 - n;
			// Moving the element swaps only positions i-1 and i (or i and i+1), so the elements
			// not yet visited keep their indexes.
			Object element = list.get(i);
			if (!containsIdentical(selected, element))
			{
				continue;
			}
			if (i == bound)
			{
				bound = up ? i + 1 : i - 1;
				continue;
			}
			changes.remove(list, element);
			changes.add(list, up ? i - 1 : i + 1, element);
			bound = i;
		}
	}

	/**
	 * Moves elements from their lists into a target list, after the sibling
	 *
	 * @param parent the owner of the target list: as sibling, puts the elements first
	 * @param sibling the element to put them after (if it is moved, the first element before it that stays); null
	 *            or an element not in the target list puts them last
	 */
	private static <E> void moveAfter(Changes changes, List<Object> target, Object parent, Object sibling,
		List<E> elements, Function<E, List<Object>> containerOf)
	{
		// A copy taken before any removal, for finding the sibling's earlier neighbours.
		List<Object> before = new ArrayList<>(target);
		Object anchor = sibling;
		// A sibling that is itself moved is replaced by the element before it in the copy, until
		// one stays or the parent is reached. With target [a, b, c] and b, c moved after c, the
		// anchor becomes a.
		while (anchor != parent && containsIdentical(elements, anchor) && indexOf(before, anchor) >= 0)
		{
			int index = indexOf(before, anchor);
			anchor = index > 0 ? before.get(index - 1) : parent;
		}
		for (E element : elements)
		{
			List<Object> container = containerOf.apply(element);
			if (container != null)
			{
				changes.remove(container, element);
			}
		}
		// Computed after the removals, as they shift positions in the target. An anchor not in the
		// target gives -1, so the elements are appended.
		int index = anchor == parent ? 0 : indexOf(target, anchor) >= 0 ? indexOf(target, anchor) + 1 : -1;
		for (E element : elements)
		{
			changes.add(target, index, element);
			// -1 stays -1, so the elements keep their order either way.
			index = index < 0 ? -1 : index + 1;
		}
	}

	/**
	 * @return the steps sorted by their lists (in the order the lists first come) and their positions in them
	 */
	private static List<StepObservable<?>> inDocumentOrder(List<StepObservable<?>> steps)
	{
		List<StepObservable<?>> ordered = new ArrayList<>();
		for (Group<StepObservable<?>> group : groupByContainer(steps, GloopOperationFactory::containerOf))
		{
			List<StepObservable<?>> members = new ArrayList<>(group.members());
			// Positions are looked up in the list, so the input order within a list does not
			// count.
			members.sort(Comparator.comparingInt(step -> indexOf(group.container(), step)));
			ordered.addAll(members);
		}
		return ordered;
	}

	/**
	 * @return the elements grouped by the list holding them (compared by identity), in the order the lists first
	 *         come; elements in no list are left out
	 */
	private static <E> List<Group<E>> groupByContainer(List<E> elements, Function<E, List<Object>> containerOf)
	{
		List<Group<E>> groups = new ArrayList<>();
		for (E element : elements)
		{
			List<Object> container = containerOf.apply(element);
			if (container != null)
			{
				// Lists are compared by identity, so two lists with equal contents stay apart.
				Group<E> group = groups.stream().filter(g -> g.container() == container).findFirst().orElse(null);
				if (group == null)
				{
					group = new Group<>(container, new ArrayList<>());
					groups.add(group);
				}
				group.members().add(element);
			}
		}
		return groups;
	}

	/**
	 * Elements held by the same list
	 */
	private record Group<E>(List<Object> container, List<E> members)
	{
	}

	private static int indexOf(List<?> list, Object element)
	{
		return ChangeOperation.indexOf(list, element);
	}

	private static boolean containsIdentical(List<?> list, Object element)
	{
		return ChangeOperation.containsIdentical(list, element);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> cast(List<?> list)
	{
		return (List<Object>) list;
	}
}
