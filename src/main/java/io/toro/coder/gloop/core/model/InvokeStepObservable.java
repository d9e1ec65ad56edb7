package io.toro.coder.gloop.core.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.coder.gloop.core.GloopCoreConstants;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.invoke.InvokeStep;

/**
 * Observable of an invoke step: the input and output models of the invoked service (observed as
 * {@link InvokeableContextObservable}s of this step) and the input and output map lines, both fired as "lines".
 *
 * @param <T> the type of the wrapped step
 */
@SuppressWarnings("rawtypes")
public abstract class InvokeStepObservable<T extends InvokeStep> extends AbstractContextEditingStepObservable<T>
	implements AsyncableStep<T>
{
	private final IObservableList<MaplineStepObservable<?>> inputLines;
	private final IObservableList<MaplineStepObservable<?>> outputLines;
	private GloopModelObservable inputModel;
	private GloopModelObservable outputModel;

	protected InvokeStepObservable(InvokeableObservable<?> parent, T step)
	{
		super(parent, step);
		// Both lists fire under the same "lines" property, so the event name alone does not tell
		// input from output lines; use isInputLine.
		inputLines = createStepList("lines", MaplineStepObservable.class, step.getInputs());
		outputLines = createStepList("lines", MaplineStepObservable.class, step.getOutputs());
		// The first fill runs without events or mirroring, so the step's own inputs and outputs
		// are not added to it a second time.
		withoutEvents(() -> {
			reloadSteps(inputLines, step.getInputs());
			reloadSteps(outputLines, step.getOutputs());
		});
		// Wrapped with this step as parent invokeable, so changes to the models are passed on to
		// this step.
		inputModel = new InvokeableContextObservable(this, step.getInputModel(false));
		outputModel = new InvokeableContextObservable(this, step.getOutputModel(false));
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
	 * @return the lines mapping the context to the input of the invoked service; changing the list changes the step
	 */
	public IObservableList<MaplineStepObservable<?>> getInputLines()
	{
		return inputLines;
	}

	/**
	 * @return the lines mapping the output of the invoked service to the context; changing the list changes the step
	 */
	public IObservableList<MaplineStepObservable<?>> getOutputLines()
	{
		return outputLines;
	}

	/**
	 * Adds an input (or output) line at the index (at the end for an index out of range); the step gets it too
	 */
	public void addLine(boolean input, int index, MaplineStepObservable<?> line)
	{
		List<MaplineStepObservable<?>> lines = input ? inputLines : outputLines;
		// An index below 0 or past the end appends; e.g. index 7 on 3 lines adds at 3.
		lines.add(index < 0 || index > lines.size() ? lines.size() : index, line);
	}

	/**
	 * Removes an input or output line
	 *
	 * @return the index it had in its list, -1 if it was not a line of this step
	 */
	public int removeLine(MaplineStepObservable<?> line)
	{
		// Input lines are searched first, and a line found there is not looked for among the
		// outputs.
		for (List<MaplineStepObservable<?>> lines : List.of(inputLines, outputLines))
		{
			int index = lines.indexOf(line);
			if (index >= 0)
			{
				lines.remove(index);
				return index;
			}
		}
		return -1;
	}

	/**
	 * @return whether the line is an input line of this step
	 */
	public boolean isInputLine(MaplineStepObservable<?> line)
	{
		return inputLines.contains(line);
	}

	/**
	 * @return the input model of the invoked service
	 */
	public GloopModelObservable getInputModel()
	{
		return inputModel;
	}

	/**
	 * Sets the input model of the invoked service, e.g. after the service changed; the step gets its model
	 */
	public void setInputModel(GloopModelObservable inputModel)
	{
		GloopModelObservable oldValue = this.inputModel;
		// attach makes this step the model's parent invokeable, so the new model's events reach
		// this step.
		this.inputModel = attach(inputModel);
		// The step gets the unwrapped Gloop model, or null to clear it.
		getStep().setInputModel(inputModel == null ? null : inputModel.getGloopObject());
		firePropertyChange("inputModel", oldValue, this.inputModel);
	}

	/**
	 * @return the output model of the invoked service
	 */
	public GloopModelObservable getOutputModel()
	{
		return outputModel;
	}

	/**
	 * Sets the output model of the invoked service, e.g. after the service changed; the step gets its model
	 */
	public void setOutputModel(GloopModelObservable outputModel)
	{
		GloopModelObservable oldValue = this.outputModel;
		this.outputModel = attach(outputModel);
		getStep().setOutputModel(outputModel == null ? null : outputModel.getGloopObject());
		firePropertyChange("outputModel", oldValue, this.outputModel);
	}

	private GloopModelObservable attach(GloopModelObservable model)
	{
		if (model == null)
		{
			return null;
		}
		// Only context observables carry a parent invokeable; other models are kept as given.
		if (model instanceof InvokeableContextObservable context)
		{
			context.setParentInvokeable(this);
		}
		return model;
	}

	@Override
	public boolean isAsync()
	{
		return getStep().isAsync();
	}

	@Override
	public void setAsync(boolean async)
	{
		boolean oldValue = isAsync();
		getStep().setAsync(async);
		firePropertyChange("async", oldValue, async);
	}

	/**
	 * @return what the step invokes, as shown in its label
	 */
	public abstract String getSignature();

	/**
	 * @return the input parameters of the invoked service: names to type labels, in order
	 */
	public Map<String, String> getParameterTypes()
	{
		Map<String, String> types = new LinkedHashMap<>();
		for (GloopObject<?> property : getInputGloopProperties())
		{
			types.put(property.getName(), getTypeLabel(property));
		}
		return types;
	}

	List<GloopObject<?>> getInputGloopProperties()
	{
		GloopModel model = inputModel == null ? null : inputModel.getGloopObject();
		// With no input model the step has no parameters: an empty list, never null.
		return model == null ? List.of() : model.<GloopObject<?>>getGloopProperties();
	}

	/**
	 * @return the label of the type of a Gloop object, e.g. String, Integer[], the name of a referenced model
	 */
	static String getTypeLabel(GloopObject<?> object)
	{
		String label;
		// A referenced model is labeled with the name taken from its reference, not with its type.
		if (object instanceof GloopModel model && model.getReference() != null)
		{
			label = GloopModel.getNameFromReference(model.getReference());
		}
		else
		{
			// A type with no entry in the label map is shown by its raw type name.
			label = GloopCoreConstants.GLOOP_OBJ_TYPE_TO_LABEL.getOrDefault(object.getType(), object.getType());
		}
		// Arrays get [] after the label; e.g. String becomes String[].
		return object.isArray() ? label + "[]" : label;
	}
}
