package io.toro.coder.gloop.core.model;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.gloop.service.step.block.BlockStepChild;

/**
 * Observable of the try, catch or finally part of a block step. The try part shares the steps of the block; the
 * catch and finally parts hold their own steps, whose parent is the part.
 *
 * @param <T> the type of the wrapped part
 */
public class BlockStepChildObservable<T extends BlockStepChild> extends NestableStepObservable<T>
{
	/**
	 * @param steps the steps of the block for the try part, null for the catch and finally parts
	 */
	BlockStepChildObservable(BlockStepObservable parent, T child, IObservableList<StepObservable<?>> steps)
	{
		// A non-null list makes this part share the block's steps instead of holding its own.
		super(parent, child, steps);
	}

	@Override
	public BlockStepObservable getParent()
	{
		// The constructor only accepts a BlockStepObservable as parent, so the cast holds.
		return (BlockStepObservable) super.getParent();
	}

	/**
	 * @return the wrapped step (declared again so that raw uses of this type see its step type)
	 */
	@Override
	public T getStep()
	{
		return super.getStep();
	}

	/**
	 * @return try, catch or finally
	 */
	public String getChildType()
	{
		return getStep().getChildType();
	}

	public boolean isTryStep()
	{
		// Comparisons are exact and null-safe: an unknown or null child type makes all three tests
		// false.
		return "try".equals(getChildType());
	}

	public boolean isCatchStep()
	{
		return "catch".equals(getChildType());
	}

	public boolean isFinallyStep()
	{
		return "finally".equals(getChildType());
	}
}
