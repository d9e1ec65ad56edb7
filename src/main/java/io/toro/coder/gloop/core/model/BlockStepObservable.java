package io.toro.coder.gloop.core.model;

import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.block.BlockStepChild;
import io.toro.gloop.service.step.block.BlockStepType;

/**
 * Observable of a block step, or a try/catch/finally. Its own steps ({@link #getSteps()}) are the block (try)
 * steps, whose parent is this block; the catch and finally steps are held by {@link #getCatchStep()} and
 * {@link #getFinallyStep()}. The try part ({@link #getTryStep()}) shares the block's steps.
 */
public class BlockStepObservable extends NestableStepObservable<BlockStep>
{
	private final BlockStepChildObservable<BlockStepChild> tryStep;
	private final BlockStepChildObservable<BlockStepChild> catchStep;
	private final BlockStepChildObservable<BlockStepChild> finallyStep;

	public BlockStepObservable(InvokeableObservable<?> parent, BlockStep step)
	{
		super(parent, step);
		// Made after super, which creates the block's steps list; the try part gets that list, so
		// adding to either adds to both. Catch and finally get null and hold their own.
		tryStep = new BlockStepChildObservable<>(this, step.getBlockStepChild(), getSteps());
		catchStep = new BlockStepChildObservable<>(this, step.getCatchStepChild(), null);
		finallyStep = new BlockStepChildObservable<>(this, step.getFinallyStepChild(), null);
	}

	public BlockStepType getBlockType()
	{
		return getStep().getBlockType();
	}

	public void setBlockType(BlockStepType blockType)
	{
		BlockStepType oldValue = getBlockType();
		getStep().setBlockType(blockType);
		// Fires the value read back from the step, which can differ from the argument.
		firePropertyChange("blockType", oldValue, getBlockType());
	}

	/**
	 * @return the try part, holding the same steps as this block
	 */
	public BlockStepChildObservable<BlockStepChild> getTryStep()
	{
		return tryStep;
	}

	public BlockStepChildObservable<BlockStepChild> getCatchStep()
	{
		return catchStep;
	}

	public BlockStepChildObservable<BlockStepChild> getFinallyStep()
	{
		return finallyStep;
	}
}
