package io.toro.coder.gloop.core.model;

import io.toro.gloop.object.property.GloopModel;

/**
 * Observable of a root model of an invokeable: the input or output model of a service or invoke step, or a context
 * model made for a step. Changes of the input and output models are passed on to their service or step.
 */
public class InvokeableContextObservable extends GloopModelObservable
{
	private InvokeableObservable<?> parentInvokeable;

	public InvokeableContextObservable(InvokeableObservable<?> parentInvokeable, GloopModel gloopObject)
	{
		// Created as a root with no parent node; events reach the invokeable through
		// getEventParent instead.
		super(null, gloopObject);
		this.parentInvokeable = parentInvokeable;
	}

	/**
	 * @return the invokeable (service, step) the model belongs to, or null
	 */
	public InvokeableObservable<?> getParentInvokeable()
	{
		return parentInvokeable;
	}

	public void setParentInvokeable(InvokeableObservable<?> parentInvokeable)
	{
		this.parentInvokeable = parentInvokeable;
	}

	@Override
	protected AbstractGloopObservable getEventParent()
	{
		AbstractGloopObservable parent = super.getEventParent();
		// Events go to the invokeable only while this is still its input or output model, so a
		// replaced model stops passing changes on even if its parentInvokeable was not cleared.
		return parent != null ? parent : isModelOf(parentInvokeable) ? parentInvokeable : null;
	}

	/**
	 * @return whether this is the input or output model of the service or invoke step
	 */
	private boolean isModelOf(InvokeableObservable<?> invokeable)
	{
		if (invokeable instanceof AbstractGloopServiceObservable<?> service)
		{
			return service.getInputModel() == this || service.getOutputModel() == this;
		}
		if (invokeable instanceof InvokeStepObservable<?> invokeStep)
		{
			return invokeStep.getInputModel() == this || invokeStep.getOutputModel() == this;
		}
		return false;
	}

	@Override
	public boolean isReadOnly()
	{
		// Models of a read-only service are read-only too; models of a step follow only their own
		// state.
		return super.isReadOnly()
			|| parentInvokeable instanceof AbstractGloopServiceObservable<?> service && service.isReadOnly();
	}
}
