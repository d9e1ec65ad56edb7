package io.toro.coder.gloop.core.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.invoke.InvokeCodeStep;

/**
 * Observable of a step invoking a static method of a Groovy or Java class.
 */
public class InvokeCodeStepObservable extends InvokeStepObservable<InvokeCodeStep>
{
	public InvokeCodeStepObservable(InvokeableObservable<?> parent, InvokeCodeStep step)
	{
		super(parent, step);
	}

	/**
	 * @return the simple class name and the method name, e.g. LoggerMethods.info
	 */
	@Override
	public String getSignature()
	{
		// A null class name gives just ".method"; a name without a package is kept whole.
		String className = getStep().getClassName() == null ? "" : getStep().getClassName();
		return className.substring(className.lastIndexOf('.') + 1) + "." + getStep().getMethodName();
	}

	/**
	 * @return the parameter names (those of the input model) to the simple names of the method's parameter types
	 */
	@Override
	public Map<String, String> getParameterTypes()
	{
		List<GloopObject<?>> inputs = getInputGloopProperties();
		List<String> parameters = getStep().getParameters();
		Map<String, String> types = new LinkedHashMap<>();
		// Covers the longer of the two lists: surplus parameters are named arg<i>, and surplus
		// inputs fall back to their Gloop type label; e.g. 2 inputs and 3 parameters give a third
		// entry "arg2".
		for (int i = 0; i < Math.max(inputs.size(), parameters.size()); i++)
		{
			String name = i < inputs.size() ? inputs.get(i).getName() : "arg" + i;
			String type = i < parameters.size() ? simpleName(parameters.get(i)) : getTypeLabel(inputs.get(i));
			types.put(name, type);
		}
		return types;
	}

	/**
	 * @return the type names of the exceptions the method throws
	 */
	public List<String> getExceptions()
	{
		return getStep().getExceptions();
	}

	private static String simpleName(String typeName)
	{
		// Only the part before type arguments is shortened; e.g. java.util.List<java.lang.String>
		// gives List<java.lang.String>.
		String name = typeName.contains("<") ? typeName.substring(0, typeName.indexOf('<')) : typeName;
		return name.substring(name.lastIndexOf('.') + 1) + typeName.substring(name.length());
	}
}
