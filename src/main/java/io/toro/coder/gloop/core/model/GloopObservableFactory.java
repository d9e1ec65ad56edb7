package io.toro.coder.gloop.core.model;

import java.util.HashSet;
import java.util.Set;

import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.property.GloopChar;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopNumber;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.breakstep.BreakStep;
import io.toro.gloop.service.step.concurrent.ConcurrentStep;
import io.toro.gloop.service.step.contextediting.AbstractContextEditingStep;
import io.toro.gloop.service.step.fork.ForkStep;
import io.toro.gloop.service.step.gloovy.GloovyStep;
import io.toro.gloop.service.step.invoke.InvokeCodeStep;
import io.toro.gloop.service.step.invoke.InvokeFluxStep;
import io.toro.gloop.service.step.invoke.InvokeGloopStep;
import io.toro.gloop.service.step.iterate.IterateStep;
import io.toro.gloop.service.step.map.MapStep;
import io.toro.gloop.service.step.mapline.MaplineStep;
import io.toro.gloop.service.step.nestable.NestableExpressionStep;
import io.toro.gloop.service.step.nestable.NestableStep;
import io.toro.gloop.service.step.random.RandomStep;
import io.toro.gloop.service.step.set.SetStep;
import io.toro.gloop.service.step.whilestep.WhileStep;

/**
 * Makes the observables of Gloop objects, services and steps (with those of their children), copies them and loads
 * the properties of referenced models.
 */
public final class GloopObservableFactory
{
	private GloopObservableFactory()
	{
	}

	/**
	 * Makes the observable of a Gloop object and its children
	 *
	 * @param loadReferences whether to load the referenced models (deeply) now rather than lazily
	 * @param parent the observable of the model the object belongs to, or null
	 */
	public static GloopObjectObservable<?> make(GloopResolver resolver, boolean loadReferences,
		GloopObjectObservable<?> parent, GloopObject<?> gloopObject)
	{
		// Only a model observable can be the parent; any other parent is dropped and the
		// observable gets none.
		GloopObjectObservable<?> observable = makeObservable(
			parent instanceof GloopModelObservable ? (GloopModelObservable) parent : null, gloopObject);
		if (loadReferences && observable instanceof GloopModelObservable model)
		{
			// Without loadReferences, referenced models stay unloaded until
			// loadReferenceProperties is called.
			loadReferenceProperties(resolver, true, model);
		}
		return observable;
	}

	/**
	 * Makes the observable of a service and its steps
	 */
	public static AbstractGloopServiceObservable<?> make(GloopResolver resolver, AbstractGloopService service)
	{
		// A GloopService gets an observable with steps; any other service is wrapped without
		// steps.
		if (service instanceof GloopService gloopService)
		{
			return new GloopServiceObservable(gloopService);
		}
		return new ServiceObservable(service);
	}

	/**
	 * Makes the observable of a step and its children
	 *
	 * @param parent the observable the step belongs to, or null
	 * @param <S> the type of the observable, as the caller expects it
	 */
	@SuppressWarnings("unchecked")
	public static <S extends StepObservable<?>> S make(GloopResolver resolver, InvokeableObservable<?> parent, Step step)
	{
		return (S) makeStepObservable(parent, step);
	}

	/**
	 * Makes a new step of a type (e.g. map, fork, invokeCode, see GloopCoreConstants.STEP_TYPE_LABEL) and its
	 * observable, without parent
	 *
	 * @return the observable, null for an unknown type
	 */
	public static StepObservable<?> makeStepFromType(String type)
	{
		AbstractGloopStep step = newStep(type);
		return step == null ? null : makeStepObservable(null, step);
	}

	/**
	 * Makes the observable of an input or output model of an invoke step
	 */
	public static InvokeableContextObservable makeInvokeableContext(GloopResolver resolver,
		InvokeStepObservable<?> invokeStep, GloopModel model)
	{
		return new InvokeableContextObservable(invokeStep, model);
	}

	/**
	 * Copies an object and its children (keeping the referenced models loaded); the copy has no parent. The copy of
	 * an array item is an item of the same array, not yet added to it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends GloopPropertyObservable> T clone(GloopResolver resolver, T property)
	{
		if (property instanceof GloopArrayItem item)
		{
			// Item models are copied deeply. Any other item value is reused as the same object,
			// not copied.
			Object value = item.getRawValue() instanceof GloopObjectObservable<?> object ? clone(resolver, object)
				: item.getValue();
			// The copy points at the same array but is not among its items, so getIndex gives -1
			// until the copy is added.
			return (T) new GloopArrayItem(item.getParent(), value);
		}
		GloopObjectObservable<?> object = (GloopObjectObservable<?>) property;
		if (object instanceof MockGloopObject)
		{
			// A mock object is copied by name only.
			return (T) new MockGloopObject(object.getName());
		}
		GloopObject<?> source = object.getGloopObject();
		// Models are copied with cloneWithReference. Observables for referenced models that are
		// already loaded are rebuilt below.
		GloopObject<?> copy = source instanceof GloopModel model ? model.cloneWithReference() : source.clone();
		GloopObjectObservable<?> clone;
		if (object instanceof InvokeableContextObservable context)
		{
			// A copy of an invoke context stays tied to the same invoke step.
			clone = new InvokeableContextObservable(context.getParentInvokeable(), (GloopModel) copy);
		}
		else
		{
			clone = makeObservable(null, copy);
		}
		if (clone instanceof GloopModelObservable model)
		{
			// Only referenced models the copy already has loaded get their observables rebuilt;
			// nothing is resolved.
			reloadLoadedReferences(model);
		}
		return (T) clone;
	}

	/**
	 * Copies a step and its children; the copy has no parent
	 */
	public static StepObservable<?> clone(StepObservable<?> step, GloopResolver resolver)
	{
		// The Gloop step is cloned first, and new observables are made from the clone.
		return makeStepObservable(null, step.getStep().clone());
	}

	/**
	 * Makes a step of another type in place of one: same label, comments and enabled flag; copies of the child steps
	 * (between steps holding children), the expression (between expression steps), the declared and unloaded
	 * variables (between context editing steps). The new observable has the same parent but is not yet in its steps;
	 * the old step is left unchanged.
	 *
	 * @param type a step type name, e.g. fork, block, random
	 * @return the new step, null for an unknown type
	 */
	public static StepObservable<?> convertStepTo(StepObservable<?> step, String type)
	{
		AbstractGloopStep source = step.getStep();
		AbstractGloopStep target = newStep(type);
		if (target == null)
		{
			return null;
		}
		target.setLabel(source.getLabel());
		target.setComments(source.getComments());
		target.setEnabled(source.isEnabled());
		if (source instanceof NestableStep from && target instanceof NestableStep to)
		{
			// Each child is cloned, so the new step and the old step never share a child step.
			from.children().forEach(child -> to.children().add(((AbstractGloopStep) child).clone()));
		}
		// The expression and the evaluate flag move between nestable expression steps and break
		// steps, in either direction.
		if (source instanceof NestableExpressionStep from && target instanceof NestableExpressionStep to)
		{
			to.setExpression(from.getExpression());
			to.setEvaluate(from.isEvaluate());
		}
		else if (source instanceof BreakStep from && target instanceof NestableExpressionStep to)
		{
			to.setExpression(from.getExpression());
			to.setEvaluate(from.isEvaluate());
		}
		else if (source instanceof NestableExpressionStep from && target instanceof BreakStep to)
		{
			to.setExpression(from.getExpression());
			to.setEvaluate(from.isEvaluate());
		}
		if (source instanceof AbstractContextEditingStep from && target instanceof AbstractContextEditingStep to)
		{
			// The whole source step is cloned to get independent copies of its variables, which
			// leaves the source's lists untouched.
			AbstractContextEditingStep copy = (AbstractContextEditingStep) from.clone();
			to.getAddedVariables().addAll(copy.getAddedVariables());
			to.getRemovedVariables().addAll(copy.getRemovedVariables());
		}
		// The new observable shares the old one's parent but is not added to its steps.
		return makeStepObservable(step.getParent(), target);
	}

	/**
	 * Makes an object of another type in place of one: same name, comments, array and null settings, the value
	 * converted if it converts; the new observable has the same parent but is not yet in its properties
	 *
	 * @param type a Gloop type name, e.g. string, integer, model
	 */
	public static GloopObjectObservable<?> convertTo(GloopObjectObservable<?> object, String type)
	{
		GloopObject<?> source = object.getGloopObject();
		GloopObject<?> target = GloopObjectRegistry.getRegisteredObjectByType(type, source.getName());
		target.setComments(source.getComments());
		target.setAlias(source.getAlias());
		target.setAllowNull(source.isAllowNull());
		target.setRequired(source.isRequired());
		target.setNamespaceUri(source.getNamespaceUri());
		target.setArray(source.isArray());
		target.setMinArraySize(source.getMinArraySize());
		target.setMaxArraySize(source.getMaxArraySize());
		target.setValidateExpression(source.getValidateExpression());
		target.setOutputExpression(source.getOutputExpression());
		// The XML attribute flag is copied only when the new object is not an array.
		if (!target.isArray())
		{
			target.setXmlAttribute(source.isXmlAttribute());
		}
		try
		{
			// The default goes through its text form so that the new type parses it; for example,
			// an integer default of 42 becomes "42" for a string. A default that does not parse
			// becomes null.
			target.setDefaultValue(source.getRawDefaultValue() == null ? null
				: target.parseVal(String.valueOf(source.getRawDefaultValue())));
		}
		catch (IllegalArgumentException e)
		{
			target.setDefaultValue(null);
		}
		// Values carry over only when neither object is a model. A value that fails to convert
		// becomes null.
		if (!(source instanceof GloopModel) && !(target instanceof GloopModel) && source.getValue() != null)
		{
			try
			{
				target.setValue(source.getValue());
			}
			catch (IllegalArgumentException e)
			{
				target.setValue(null);
			}
		}
		// The new observable keeps the old one's parent but is not among that parent's properties.
		return makeObservable(object.getParent(), target);
	}

	/**
	 * Makes the property observables of a model anew from the Gloop model
	 *
	 * @param loadReferences whether to load the referenced models (deeply) too
	 */
	public static void loadProperties(GloopResolver resolver, boolean loadReferences, GloopModelObservable model)
	{
		model.reloadProperties();
		if (loadReferences)
		{
			loadReferenceProperties(resolver, true, model);
		}
	}

	/**
	 * Loads the referenced model of a reference model through the resolver, if not loaded, and makes the
	 * observables of its properties. Nothing for a model that is not a reference or whose reference is not found.
	 *
	 * @param deep whether to load the referenced models of the properties too
	 */
	public static void loadReferenceProperties(GloopResolver resolver, boolean deep, GloopModelObservable model)
	{
		loadReferenceProperties(resolver, deep, model, new HashSet<>());
	}

	private static void loadReferenceProperties(GloopResolver resolver, boolean deep, GloopModelObservable model,
		Set<String> loading)
	{
		GloopModel gloopModel = model.getGloopObject();
		String reference = gloopModel.getReference();
		// A referenced model is resolved at most once, and only when a resolver is given. Without
		// a resolver, observables are still rebuilt from whatever is loaded.
		if (reference != null && !gloopModel.isReferenceModelLoaded() && resolver != null)
		{
			gloopModel.resolveModel(resolver);
		}
		model.reloadReferenceProperties();
		// loading holds the references on the current path. Meeting one again stops the descent,
		// so models that reference themselves do not recurse forever. Models that are not
		// references are not tracked.
		if (!deep || reference != null && !loading.add(reference))
		{
			return;
		}
		// Both the referenced properties and the model's own properties are walked, since either
		// can hold reference models.
		for (GloopObjectObservable<?> property : model.getReferenceProperties())
		{
			if (property instanceof GloopModelObservable child)
			{
				loadReferenceProperties(resolver, true, child, loading);
			}
		}
		for (GloopObjectObservable<?> property : model.getProperties())
		{
			if (property instanceof GloopModelObservable child)
			{
				loadReferenceProperties(resolver, true, child, loading);
			}
		}
		if (reference != null)
		{
			// The reference is removed on the way back, so the same reference in a sibling branch
			// is still loaded.
			loading.remove(reference);
		}
	}

	private static void reloadLoadedReferences(GloopModelObservable model)
	{
		if (model.getGloopObject().isReferenceModelLoaded())
		{
			model.reloadReferenceProperties();
		}
		for (GloopObjectObservable<?> property : model.getProperties())
		{
			if (property instanceof GloopModelObservable child)
			{
				reloadLoadedReferences(child);
			}
		}
	}

	/**
	 * Makes the observable of a Gloop object of its type
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static GloopObjectObservable<?> makeObservable(GloopModelObservable parent, GloopObject<?> gloopObject)
	{
		if (gloopObject instanceof GloopModel model)
		{
			return new GloopModelObservable(parent, model);
		}
		if (gloopObject instanceof GloopString string)
		{
			return new GloopStringObservable(parent, string);
		}
		if (gloopObject instanceof GloopNumber number)
		{
			return new GloopNumberObservable(parent, number);
		}
		if (gloopObject instanceof GloopChar character)
		{
			return new GloopCharObservable(parent, character);
		}
		if (gloopObject instanceof GloopDate date)
		{
			return new GloopDateObservable(parent, date);
		}
		if (gloopObject instanceof GloopObjectObject object)
		{
			return new GloopObjectObjectObservable(parent, object);
		}
		// Types without a typed observable get the plain one.
		return new GloopObjectObservable<>(parent, gloopObject);
	}

	/**
	 * Makes the observable of a step of its type
	 *
	 * @throws IllegalArgumentException for a service or an unknown kind of step
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static StepObservable<?> makeStepObservable(InvokeableObservable<?> parent, Step step)
	{
		// Checks run in order and the first match wins, so a step type must be checked before any
		// type it extends.
		if (step instanceof SetStep set)
		{
			return new SetStepObservable(parent, set);
		}
		if (step instanceof MaplineStep line)
		{
			return new MaplineStepObservable<>(parent, line);
		}
		if (step instanceof MapStep map)
		{
			return new MapStepObservable(parent, map);
		}
		if (step instanceof GloovyStep gloovy)
		{
			return new GloovyStepObservable(parent, gloovy);
		}
		if (step instanceof InvokeCodeStep invoke)
		{
			return new InvokeCodeStepObservable(parent, invoke);
		}
		if (step instanceof InvokeGloopStep invoke)
		{
			return new InvokeGloopStepObservable<>(parent, invoke);
		}
		if (step instanceof InvokeFluxStep invoke)
		{
			return new InvokeFluxStepObservable(parent, invoke);
		}
		if (step instanceof WhileStep whileStep)
		{
			return new WhileStepObservable(parent, whileStep);
		}
		if (step instanceof IterateStep iterate)
		{
			return new IterateStepObservable<>(parent, iterate);
		}
		if (step instanceof NestableExpressionStep expression)
		{
			return new NestableExpressionStepObservable(parent, expression);
		}
		if (step instanceof BlockStep block)
		{
			return new BlockStepObservable(parent, block);
		}
		if (step instanceof ConcurrentStep concurrent)
		{
			return new ConcurrentStepObservable(parent, concurrent);
		}
		if (step instanceof NestableStep nestable)
		{
			return new NestableStepObservable(parent, nestable);
		}
		if (step instanceof BreakStep breakStep)
		{
			return new BreakStepObservable(parent, breakStep);
		}
		throw new IllegalArgumentException("No observable for " + step); //$NON-NLS-1$
	}

	/**
	 * @return a new step of a type name, null for an unknown type
	 */
	static AbstractGloopStep newStep(String type)
	{
		if (type == null)
		{
			return null;
		}
		// Type names are case-sensitive; unknown names give null.
		switch (type)
		{
			case "map":
				return new MapStep();
			case "fork":
				return new ForkStep();
			case "block":
				return new BlockStep();
			case "iterate":
				return new IterateStep();
			case "while":
				return new WhileStep();
			case "break":
				return new BreakStep();
			case "gloovy":
				return new GloovyStep();
			case "concurrent":
				return new ConcurrentStep();
			case "random":
				return new RandomStep();
			case "invokeCode":
				return new InvokeCodeStep();
			case "invokeGloop":
				return new InvokeGloopStep();
			case "invokeFlux":
				return new InvokeFluxStep();
			case "mapline":
				return new MaplineStep();
			case "set":
				return new SetStep();
			default:
				return null;
		}
	}

	/**
	 * Observable of a service without steps, e.g. a custom SQL service
	 */
	private static final class ServiceObservable extends AbstractGloopServiceObservable<AbstractGloopService>
	{
		ServiceObservable(AbstractGloopService service)
		{
			super(service);
		}
	}
}
