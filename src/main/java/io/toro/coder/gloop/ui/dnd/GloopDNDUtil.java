/*
 * Static helpers that turn a drop target and a drop location from a viewer drop adapter into an
 * insertion point: the parent that receives the drop, the sibling it follows, and its index in the
 * parent's list. One group serves model trees of properties and array items; another serves
 * service step trees, where a mapline step is first replaced by its owning step and try, catch and
 * finally block children get their own rules. The sibling and index helpers take the parent found
 * by getTargetParent or getTargetArrayParent. Array item drops are validated, and a file can be
 * checked against the resolver's project.
 */
package io.toro.coder.gloop.ui.dnd;

import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.gloop.resolver.GloopResolver;

import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ViewerDropAdapter;

public abstract class GloopDNDUtil
{
	/**
	 * The private constructor, together with the abstract modifier, keeps the class from being
	 * instantiated; every member is static.
	 */
	private GloopDNDUtil()
	{
	}
	
	/**
	 * Dropping ON a model selects that model. A property resolves to its enclosing model, and an
	 * array item resolves to its array if that is a model, or else to the array's own parent
	 * model. Anything else falls back to the viewer's root model.
	 */
	public static GloopModelObservable getTargetParent(
		GloopModelViewer modelViewer, Object target, int location)
	{
		if (target instanceof GloopModelObservable && location == ViewerDropAdapter.LOCATION_ON)
		{
			return (GloopModelObservable)target;
		}
		
		if (target instanceof GloopObjectObservable)
		{
			GloopObjectObservable<?> object = (GloopObjectObservable<?>)target;
			
			if (object.getParent() instanceof GloopModelObservable)
			{
				return object.getParent();
			}
		}

		if (target instanceof GloopArrayItem)
		{
			GloopObjectObservable<?> parent = ((GloopArrayItem)target).getParent();
			
			if (parent instanceof GloopModelObservable)
			{
				return (GloopModelObservable)parent;
			}
			else if (parent != null && parent.getParent() instanceof GloopModelObservable)
			{
				return parent.getParent();
			}
		}
		
		return modelViewer.getGloopModel();
	}

	/**
	 * Returns the element the drop should follow, with the parent itself meaning the first
	 * position. For example, with properties [a, b, c], BEFORE b gives a, while BEFORE a, or a
	 * target not in the list (index -1), gives the parent. Any other location returns the target
	 * itself, and an array item returns its array.
	 */
	public static GloopObjectObservable<?> getTargetObjectSibling(
		GloopModelObservable targetParent, Object target, int location)
	{
		if (target == targetParent)
		{
			return null;
		}

		if (target instanceof GloopArrayItem)
		{
			return ((GloopArrayItem)target).getParent();
		}

		if (target instanceof GloopObjectObservable)
		{
			if (location == ViewerDropAdapter.LOCATION_BEFORE)
			{
				int targetIndex = targetParent.getProperties().indexOf(target);

				if (targetIndex <= 0)
				{
					return (GloopObjectObservable<?>)targetParent;
				}

				return (GloopObjectObservable<?>)targetParent.getProperties().get(
					targetIndex - 1);
			}
			else
			{
				return (GloopObjectObservable<?>)target;
			}
		}

		return null;
	}

	public static int getTargetIndex(GloopModelObservable parent, Object target,
		int location)
	{
		int index = parent.getProperties().indexOf(target);
		int size = parent.getProperties().size();
		
		if (index == -1 && !parent.getReferenceProperties().isEmpty())
		{
			if (parent.getReferenceProperties().indexOf(target) == 
				(parent.getReferenceProperties().size() - 1))
			{
				// If the target is the last reference property, we're dropping 
				// a property as the first property on the model, process the 
				// drop differently, set the target index to 0 and it will 
				// likely have to be pushed to the first index
				index = 0;
				return index;
			}
		}
		
		// Any location other than AFTER keeps the target's own index, so the drop lands ahead of
		// it. For example, with [a, b, c], AFTER b gives 2, AFTER c gives min(3, 3) = 3, and a
		// target that is not found appends at size.
		if (index >= 0)
		{
			if (location == ViewerDropAdapter.LOCATION_AFTER)
			{
				index = Math.min(index + 1, size);
			}
		}
		else
		{
			index = size;
		}

		return index;
	}

	/**
	 * An array item maps to the array that owns it, and an array property maps to itself. Anything
	 * else, including a non-array property, gives null.
	 */
	public static GloopObjectObservable<?> getTargetArrayParent(Object target)
	{
		if (target instanceof GloopArrayItem)
		{
			return ((GloopArrayItem)target).getParent();
		}

		if (target instanceof GloopObjectObservable)
		{
			GloopObjectObservable<?> object = (GloopObjectObservable<?>)target;

			if (object.isArray())
			{
				return object;
			}
		}

		return null;
	}

	/**
	 * Same pattern as the property sibling: with items [x, y], BEFORE y gives x, and BEFORE x
	 * gives the array itself. Any non-item target gives null.
	 */
	public static GloopPropertyObservable getTargetArraySibling(
		GloopObjectObservable<?> targetParent, Object target, int location)
	{
		if (target == targetParent)
		{
			return null;
		}

		if (target instanceof GloopArrayItem)
		{
			if (location == ViewerDropAdapter.LOCATION_BEFORE)
			{
				int targetIndex = targetParent.getArrayItems().indexOf(target);

				if (targetIndex <= 0)
				{
					return targetParent;
				}

				return (GloopPropertyObservable)targetParent.getArrayItems().get(targetIndex - 1);
			}
			else
			{
				return (GloopPropertyObservable)target;
			}
		}

		return null;
	}

	/**
	 * Dropping onto the array appends at its size. An item gives its own index whatever the
	 * location, and any other target, or an item not in this array, gives -1.
	 */
	public static int getTargetArrayIndex(GloopObjectObservable<?> targetParent,
		Object target)
	{
		if (target == targetParent)
		{
			return targetParent.getArrayItems().size();
		}

		if (target instanceof GloopArrayItem)
		{
			return targetParent.getArrayItems().indexOf(target);
		}

		return -1;
	}

	/**
	 * Accepts only a non-empty list dropped onto an array property, or onto an item, which is
	 * judged by its parent array. Each dragged item's parent must have the same type as the target
	 * array. When respectArrayRules is set and the array is full, every item must already belong
	 * to that array, so only reordering is allowed.
	 */
	public static boolean isValidArrayItemDrop(Object target,
		List<GloopArrayItem> arrayItems, boolean respectArrayRules)
	{
		if (arrayItems == null || arrayItems.isEmpty())
		{
			return false;
		}

		if (target instanceof GloopArrayItem)
		{
			GloopArrayItem targetItem = (GloopArrayItem)target;

			if (targetItem.getParent() != null)
			{
				if (!isValidArrayItemDrop(targetItem.getParent(), arrayItems,
					respectArrayRules))
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else if (target instanceof GloopObjectObservable)
		{
			GloopObjectObservable<?> targetObject = (GloopObjectObservable<?>)target;

			if (!targetObject.isArray())
			{
				return false;
			}

			if (respectArrayRules)
			{
				if (GloopUtil.isArrayFull(targetObject))
				{
					// If array is full only allow moves of it's items
					if (!arrayItems.stream().allMatch(item
						-> GloopUtil.isParent(targetObject, item)))
					{
						return false;
					}
				}
			}

			// This type check runs whether or not array rules are respected, and an item without a
			// parent fails it.
			if (!arrayItems.stream().allMatch(
				item -> item.getParent() != null
					&& item.getParent().getType().equals(targetObject.getType())))
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	public static InvokeableObservable<?> getTargetParent(
		GloopServiceViewer gloopViewer, Object target, int location)
	{
		// The target is cast before any instanceof test, so it must be an InvokeableObservable.
		if (GloopUtil.isParent((InvokeableObservable<?>)target)
			&& location == ViewerDropAdapter.LOCATION_ON)
		{
			return (InvokeableObservable<?>)target;
		}

		if (target instanceof StepObservable)
		{
			StepObservable<?> step = (StepObservable<?>)target;
			
			if (step instanceof MaplineStepObservable)
			{
				step = (StepObservable<?>)step.getParent();
			}
			
			// Between block children, BEFORE resolves to the preceding child, or to the try child
			// itself. AFTER resolves to the following child, or to the finally child itself. For
			// example, AFTER a try child gives the catch child. Other locations, or a child of
			// none of the three kinds, fall through to the step's parent.
			if ((Object)step instanceof BlockStepChildObservable)
			{
				BlockStepChildObservable blockStepChild = (BlockStepChildObservable)(Object)step;
				
				if (location == ViewerDropAdapter.LOCATION_BEFORE)
				{
					if (blockStepChild.isTryStep())
					{
						return (InvokeableObservable<?>)blockStepChild;
					}
					else if (blockStepChild.isCatchStep())
					{
						return blockStepChild.getParent().getTryStep();
					}
					else if (blockStepChild.isFinallyStep())
					{
						return (InvokeableObservable<?>)blockStepChild.getParent().getCatchStep();
					}
				}
				else if (location == ViewerDropAdapter.LOCATION_AFTER)
				{
					if (blockStepChild.isTryStep())
					{
						return (InvokeableObservable<?>)blockStepChild.getParent().getCatchStep();
					}
					else if (blockStepChild.isCatchStep())
					{
						return (InvokeableObservable<?>)blockStepChild.getParent().getFinallyStep();
					}
					else if (blockStepChild.isFinallyStep())
					{
						return (InvokeableObservable<?>)blockStepChild;
					}
				}
			}
			
			return (InvokeableObservable<?>) step.getParent();
		}

		return (InvokeableObservable<?>)gloopViewer.getGloopService();
	}

	/**
	 * With steps [s1, s2, s3], BEFORE s2 gives s1, and BEFORE s1 gives the parent. Other locations
	 * return the target itself.
	 */
	public static InvokeableObservable<?> getTargetStepSibling(
		InvokeableObservable<?> targetParent, Object target, int location)
	{
		if (target instanceof MaplineStepObservable)
		{
			target = ((MaplineStepObservable)target).getParent();
		}

		if (target == targetParent)
		{
			return null;
		}

		if (target instanceof StepObservable)
		{
			if (location == ViewerDropAdapter.LOCATION_BEFORE)
			{
				// When both the parent and the target are block children, such as BEFORE a catch
				// child whose parent resolved to the try child, the sibling is the parent's last
				// step, or the target when the parent has no steps.
				if (targetParent instanceof BlockStepChildObservable
					&& target instanceof BlockStepChildObservable)
				{
					BlockStepChildObservable blockStepChild = 
						(BlockStepChildObservable)targetParent;
					
					if (!blockStepChild.getSteps().isEmpty())
					{
						return (InvokeableObservable<?>)blockStepChild.getSteps().get(
							blockStepChild.getSteps().size() - 1);
					}
					
					return (StepObservable<?>)target;
				}
				
				List<StepObservable<?>> steps = GloopUtil.getSteps(targetParent);

				int targetIndex = steps.indexOf(target);

				if (targetIndex <= 0)
				{
					return targetParent;
				}

				return steps.get(targetIndex - 1);
			}
			else
			{
				return (StepObservable<?>)target;
			}
		}

		return null;
	}

	/**
	 * Mirrors the model index without the reference-property case. A mapline target counts as its
	 * owning step, and an unknown target appends at the end.
	 */
	public static int getTargetIndex(InvokeableObservable<?> parent,
		Object target, int location)
	{
		if (target instanceof MaplineStepObservable)
		{
			target = ((MaplineStepObservable)target).getParent();
		}

		List<StepObservable<?>> steps = GloopUtil.getSteps(parent);
		int index = steps.indexOf(target);
		int size = steps.size();

		if (index >= 0)
		{
			if (location == ViewerDropAdapter.LOCATION_AFTER)
			{
				index = Math.min(index + 1, size);
			}
		}
		else
		{
			index = size;
		}

		return index;
	}

	public static boolean validateFile(GloopResolver gloopResolver, IFile file)
	{
		// The file must belong to the project the resolver is rooted at
		if (gloopResolver instanceof CoderGloopResolver)
		{
			// Any other resolver type skips this check and accepts the file. Objects.equals lets a
			// null root match only a null project name.
			String instanceName = ((CoderGloopResolver) gloopResolver).getRoot();

			if (!Objects.equals(file.getProject().getName(), instanceName))
			{
				return false;
			}
		}

		return true;
	}
}
