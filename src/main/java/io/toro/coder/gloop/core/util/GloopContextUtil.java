package io.toro.coder.gloop.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.step.Step;

/**
 * The Gloop context (pipeline) of the steps of a service, and lookups of objects by context path.
 * <p>
 * The context at a step holds the properties of the service's input and output models (one namespace), changed by
 * the enabled steps that run before it: those before it among its parent's steps, and those of its ancestors'
 * preceding siblings, each with its descendants. A step declares its variables into the target model of each
 * declaration (replacing a property of the same name), then drops the paths it unloads. Entering an iterate or while
 * step turns its input and output arrays into single items and adds the special properties {@code $gloopIndex} and
 * {@code $gloopCount}; entering the catch part of a block adds {@code $gloopException} (message, realException). A
 * catch part sees the effects of the try steps, a finally part those of the try and catch steps.
 */
public final class GloopContextUtil
{
	private static final String GLOOP_INDEX = "$gloopIndex"; //$NON-NLS-1$
	private static final String GLOOP_COUNT = "$gloopCount"; //$NON-NLS-1$
	private static final String GLOOP_EXCEPTION = "$gloopException"; //$NON-NLS-1$

	private GloopContextUtil()
	{
	}

	/**
	 * Makes the context of a step, as two models whose parent invokeable is the step (for a map line: its step):
	 * <ul>
	 * <li>[0], the input side: the context the step starts with (its map lines read from it);</li>
	 * <li>[1], the output side: the same plus the variables the step itself declares, which are the step's own
	 * declared objects (so that editing them edits the step); those that steps before it declared are there too,
	 * as themselves unless a later change had to be made within them. The paths the step unloads are still there.</li>
	 * </ul>
	 * All other properties are copies: changing the context does not change the service. The root models allow
	 * extra properties and are read-only if the service is.
	 *
	 * @param include whether the input side is the context within the step, as its expression or script sees it:
	 *        with the step's own declared variables (copies) and, for an iterate or while step or a catch part, the
	 *        items of its arrays and its special properties (on both sides)
	 */
	public static InvokeableContextObservable[] getContextForStep(GloopResolver resolver,
		InvokeableObservable<?> invokeable, boolean include)
	{
		return makeContext(resolver, invokeable, include, true);
	}

	/**
	 * Makes the context of a Gloop step of a service as {@link #getContextForStep(GloopResolver, InvokeableObservable,
	 * boolean)} does, made of copies only: [0] the input side, [1] the output side
	 */
	public static GloopModel[] getContextForStep(GloopResolver resolver, Step step, boolean include)
	{
		// The walk climbs to the root step so the whole tree is built. The step is then found in
		// it by identity.
		Step root = step;
		while (root.getParent() != null)
		{
			root = root.getParent();
		}
		InvokeableObservable<?> tree = root instanceof AbstractGloopService service
			? GloopObservableFactory.make(resolver, service) : GloopObservableFactory.make(resolver, null, root);
		InvokeableObservable<?> target = find(tree, step);
		// When the step is not in the tree, the context of the tree's root is made. link is false,
		// so every property is a copy.
		InvokeableContextObservable[] context = makeContext(resolver, target == null ? tree : target, include, false);
		return new GloopModel[] { context[0].getGloopObject(), context[1].getGloopObject() };
	}

	/**
	 * Finds the object at a path (from the index on) below a model, loading referenced models through the resolver
	 * when the path goes through them; an empty rest of the path gives the model itself
	 */
	public static Optional<GloopObject<?>> findGloopObject(GloopResolver resolver, GloopModel model, String[] path,
		int index)
	{
		if (model == null || path == null)
		{
			return Optional.empty();
		}
		GloopObject<?> current = model;
		// A negative index counts as 0. An index at or past the end gives the model itself.
		for (int i = Math.max(0, index); i < path.length; i++)
		{
			if (!(current instanceof GloopModel parent))
			{
				return Optional.empty();
			}
			// A reference model is loaded only when a resolver is given.
			if (parent.isReference() && !parent.isReferenceModelLoaded() && resolver != null)
			{
				parent.resolveModel(resolver);
			}
			current = null;
			// The first property with the segment's name wins.
			for (GloopObject<?> property : parent.<GloopObject<?>>getGloopProperties(true))
			{
				if (path[i].equals(property.getName()))
				{
					current = property;
					break;
				}
			}
			if (current == null)
			{
				return Optional.empty();
			}
		}
		return Optional.of(current);
	}

	/**
	 * Finds the observable at a path (from the index on) below a model, loading the properties of referenced models
	 * through the resolver when the path goes through them; an empty rest of the path gives the model itself
	 */
	public static Optional<GloopObjectObservable<?>> findGloopObject(GloopResolver resolver, GloopModelObservable model,
		String[] path, int index)
	{
		if (model == null || path == null)
		{
			return Optional.empty();
		}
		GloopObjectObservable<?> current = model;
		// The loop stops once a segment is missing, and the result is then empty.
		for (int i = Math.max(0, index); i < path.length && current != null; i++)
		{
			if (!(current instanceof GloopModelObservable parent))
			{
				return Optional.empty();
			}
			loadReferences(resolver, parent);
			current = child(parent, path[i]);
		}
		return Optional.ofNullable(current);
	}

	static void loadReferences(GloopResolver resolver, GloopModelObservable model)
	{
		if (model.isReferenceModel())
		{
			GloopObservableFactory.loadReferenceProperties(resolver, false, model);
		}
	}

	/**
	 * @return the property (own or referenced) of the model with the name, or null (always for no name: a property
	 *         just added has none until the user names it)
	 */
	static GloopObjectObservable<?> child(GloopModelObservable model, String name)
	{
		for (GloopObjectObservable<?> property : properties(model))
		{
			if (name != null && name.equals(property.getName()))
			{
				return property;
			}
		}
		return null;
	}

	private static InvokeableContextObservable[] makeContext(GloopResolver resolver, InvokeableObservable<?> invokeable,
		boolean include, boolean link)
	{
		// A map line reads the context of its step.
		InvokeableObservable<?> target = invokeable instanceof MaplineStepObservable<?> && invokeable.getParent() != null
			? invokeable.getParent() : invokeable;
		List<InvokeableObservable<?>> chain = new ArrayList<>();
		// Built by prepending, so the chain runs from the root to the target.
		for (InvokeableObservable<?> node = target; node != null; node = node.getParent())
		{
			chain.add(0, node);
		}
		Context input = new Context(resolver, target, "input", false); //$NON-NLS-1$
		Context output = new Context(resolver, target, "output", link); //$NON-NLS-1$
		List<Context> contexts = List.of(input, output);
		// Without a service at the root, both sides start empty.
		if (chain.get(0) instanceof AbstractGloopServiceObservable<?> service)
		{
			contexts.forEach(context -> context.start(service));
		}
		// For each ancestor: the root has no scope to enter; any other ancestor's scope is
		// entered, then the steps that run before the next chain member within it are applied.
		for (int i = 0; i + 1 < chain.size(); i++)
		{
			InvokeableObservable<?> parent = chain.get(i);
			if (i > 0)
			{
				contexts.forEach(context -> context.enter(parent));
			}
			for (InvokeableObservable<?> before : stepsBefore(parent, chain.get(i + 1)))
			{
				contexts.forEach(context -> context.apply(before));
			}
		}
		if (include)
		{
			// The target's own scope is entered only for the view from within it. The input side
			// then gets copies of its declared variables.
			contexts.forEach(context -> context.enter(target));
			input.declare(target, false);
		}
		// The output side always gets the target's declarations, as the declared objects
		// themselves when link is set.
		output.declare(target, link);
		return new InvokeableContextObservable[] { input.root, output.root };
	}

	/**
	 * @return what runs before the child within the parent: its preceding steps, or the parts of a block before a
	 *         part. A step that is not among its parent's steps (a copy attached to the parent) stands where the
	 *         first step of the same content stands, or after all.
	 */
	private static List<InvokeableObservable<?>> stepsBefore(InvokeableObservable<?> parent, InvokeableObservable<?> child)
	{
		List<InvokeableObservable<?>> before = new ArrayList<>();
		if (parent instanceof BlockStepObservable block && child instanceof BlockStepChildObservable<?> part)
		{
			// A try part sees nothing of the block before it, a catch part sees the try part, and
			// a finally part sees the try and catch parts.
			if (!part.isTryStep())
			{
				before.add(block.getTryStep());
			}
			if (part.isFinallyStep())
			{
				before.add(block.getCatchStep());
			}
			return before;
		}
		List<StepObservable<?>> steps = parent.getSteps();
		int index = -1;
		// The search is by identity. Every non-match resets index to -1, and the loop stops at the
		// first match.
		for (int i = 0; i < steps.size() && index < 0; i++)
		{
			index = steps.get(i) == child ? i : -1;
		}
		if (index < 0 && child instanceof StepObservable<?> step)
		{
			// A copy is matched by marshalled content, taking the first equal step.
			String content = step.getStep().marshall();
			for (int i = 0; i < steps.size() && index < 0; i++)
			{
				index = content.equals(steps.get(i).getStep().marshall()) ? i : -1;
			}
		}
		// A child found nowhere stands after all the steps.
		before.addAll(steps.subList(0, index < 0 ? steps.size() : index));
		return before;
	}

	/**
	 * @return the observable of the Gloop step (or service) within a tree, or null
	 */
	private static InvokeableObservable<?> find(InvokeableObservable<?> node, Object invokeable)
	{
		if (node.getInvokeable() == invokeable)
		{
			return node;
		}
		// The children are copied so that adding parts and lines leaves the node's steps as they
		// are.
		List<InvokeableObservable<?>> children = new ArrayList<>(node.getSteps());
		if (node instanceof BlockStepObservable block)
		{
			// the try part holds the block's own steps
			if (block.getTryStep().getInvokeable() == invokeable)
			{
				return block.getTryStep();
			}
			children.add(block.getCatchStep());
			children.add(block.getFinallyStep());
		}
		else if (node instanceof MapStepObservable map)
		{
			children.addAll(map.getLines());
		}
		else if (node instanceof InvokeStepObservable<?> invoke)
		{
			children.addAll(invoke.getInputLines());
			children.addAll(invoke.getOutputLines());
		}
		for (InvokeableObservable<?> child : children)
		{
			InvokeableObservable<?> found = find(child, invokeable);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * @return the loaded referenced properties, then the own properties of a model
	 */
	static List<GloopObjectObservable<?>> properties(GloopModelObservable model)
	{
		// Referenced properties come first, so child() prefers a referenced property over an own
		// one of the same name.
		List<GloopObjectObservable<?>> properties = new ArrayList<>(model.getReferenceProperties());
		properties.addAll(model.getProperties());
		return properties;
	}

	/**
	 * One side of a context being made: a root model changed by the steps in the order they run
	 */
	private static final class Context
	{
		private final GloopResolver resolver;
		private final InvokeableContextObservable root;
		// whether the declared objects of the steps are added themselves rather than copies
		private final boolean link;

		Context(GloopResolver resolver, InvokeableObservable<?> target, String name, boolean link)
		{
			this.resolver = resolver;
			this.link = link;
			root = new InvokeableContextObservable(target, new GloopModel(name));
			// Extra properties are allowed on each root, on both sides.
			root.setAllowExtraProperties(true);
		}

		/**
		 * Adds copies of the properties of the service's input and output models (input first)
		 */
		void start(AbstractGloopServiceObservable<?> service)
		{
			for (GloopModelObservable model : List.of(service.getInputModel(), service.getOutputModel()))
			{
				loadReferences(resolver, model);
				for (GloopObjectObservable<?> property : properties(model))
				{
					// When names clash, the first property added stays. A property of the input
					// model therefore wins over one of the output model.
					if (child(root, property.getName()) == null)
					{
						root.getProperties().add(GloopObservableFactory.clone(resolver, property));
					}
				}
			}
			root.setReadOnly(service.isReadOnly());
		}

		/**
		 * Applies what a step and its descendants change, unless it is disabled
		 */
		void apply(InvokeableObservable<?> invokeable)
		{
			// A disabled step is skipped together with all its descendants.
			if (invokeable instanceof StepObservable<?> step && !step.isEnabled())
			{
				return;
			}
			if (invokeable instanceof AbstractContextEditingStepObservable<?> step)
			{
				declare(step, link);
				// Removals come after the step's declarations and are iterated over a copy.
				for (String[] path : new ArrayList<>(step.getRemovedVariables()))
				{
					remove(path);
				}
			}
			List<? extends InvokeableObservable<?>> children = invokeable instanceof BlockStepObservable block
				? GloopUtil.getBlockStepChildren(block) : invokeable.getSteps();
			for (InvokeableObservable<?> child : new ArrayList<>(children))
			{
				apply(child);
			}
		}

		/**
		 * Adds the variables the step declares to their target models
		 *
		 * @param real whether to add the declared objects themselves rather than copies
		 */
		void declare(InvokeableObservable<?> invokeable, boolean real)
		{
			if (!(invokeable instanceof AbstractContextEditingStepObservable<?> step))
			{
				return;
			}
			for (DeclaredVariableObservable variable : step.getDeclaredVariables())
			{
				String[] targetPath = variable.getTargetPath();
				// A null target path means the root. A target that is not a model drops the
				// declaration.
				GloopObjectObservable<?> target = targetPath == null ? root : own(targetPath);
				if (target instanceof GloopModelObservable model)
				{
					for (GloopObjectObservable<?> object : new ArrayList<>(variable.getVariables()))
					{
						// A property of the same name is replaced rather than duplicated.
						put(model, real ? object : GloopObservableFactory.clone(resolver, object));
					}
				}
			}
		}

		/**
		 * Applies the scope of a step to the context of its children
		 */
		void enter(InvokeableObservable<?> scope)
		{
			if (scope instanceof IterateStepObservable<?> iterate)
			{
				itemize(iterate.getInputPath());
				itemize(iterate.getOutputPath());
				// put replaces an outer iterate's special properties, so the innermost scope's
				// properties are the ones seen.
				put(root, special(new GloopInteger(GLOOP_INDEX)));
				put(root, special(new GloopInteger(GLOOP_COUNT)));
			}
			else if (scope instanceof BlockStepChildObservable<?> part && part.isCatchStep())
			{
				GloopModel exception = new GloopModel(GLOOP_EXCEPTION);
				exception.addChild(new GloopString("message")); //$NON-NLS-1$
				GloopObjectObject realException = new GloopObjectObject("realException"); //$NON-NLS-1$
				realException.setObjectClassName(Throwable.class.getName());
				exception.addChild(realException);
				put(root, special(exception));
			}
		}

		private GloopObjectObservable<?> special(GloopObject<?> object)
		{
			return GloopObservableFactory.make(resolver, false, null, object);
		}

		// Replaces the array at the path by a single item of it
		private void itemize(String[] path)
		{
			// A null or empty path, or a missing parent, leaves the context unchanged.
			GloopModelObservable parent = path == null || path.length == 0 ? null : parent(path);
			GloopObjectObservable<?> array = parent == null ? null : child(parent, path[path.length - 1]);
			if (array != null && array.isArray())
			{
				GloopObjectObservable<?> item = GloopObservableFactory.clone(resolver, array);
				item.withoutEvents(() -> item.setArray(false));
				replace(parent, array, item);
			}
		}

		private void remove(String[] path)
		{
			GloopModelObservable parent = path == null || path.length == 0 ? null : parent(path);
			GloopObjectObservable<?> object = parent == null ? null : child(parent, path[path.length - 1]);
			// The own properties are tried first, then the referenced ones.
			if (object != null && !parent.getProperties().remove(object))
			{
				parent.getReferenceProperties().remove(object);
			}
		}

		// The model holding the last segment of a path, made own
		private GloopModelObservable parent(String[] path)
		{
			// Example: {"a", "b", "c"} makes {"a", "b"} own and returns it, so the last segment
			// can be changed within it.
			GloopObjectObservable<?> parent = own(Arrays.copyOf(path, path.length - 1));
			if (parent instanceof GloopModelObservable model)
			{
				loadReferences(resolver, model);
				return model;
			}
			return null;
		}

		/**
		 * @return the object at the path, after replacing the declared objects of other steps on the way by copies so
		 *         that changes within them do not change the steps; null if there is none
		 */
		private GloopObjectObservable<?> own(String[] path)
		{
			GloopObjectObservable<?> current = root;
			for (String name : path)
			{
				if (!(current instanceof GloopModelObservable model))
				{
					return null;
				}
				loadReferences(resolver, model);
				GloopObjectObservable<?> child = child(model, name);
				// A step's declared object is swapped for a copy before it is descended into.
				// Changes below it then change only the context.
				if (child != null && child.getDeclaredVariable() != null)
				{
					GloopObjectObservable<?> copy = GloopObservableFactory.clone(resolver, child);
					replace(model, child, copy);
					child = copy;
				}
				current = child;
			}
			return current;
		}

		// Adds the object to the model, in place of a property of the same name
		private void put(GloopModelObservable model, GloopObjectObservable<?> object)
		{
			GloopObjectObservable<?> existing = child(model, object.getName());
			if (existing != null)
			{
				replace(model, existing, object);
			}
			else
			{
				model.getProperties().add(object);
			}
		}

		private static void replace(GloopModelObservable model, GloopObjectObservable<?> old,
			GloopObjectObservable<?> replacement)
		{
			int index = model.getProperties().indexOf(old);
			if (index >= 0)
			{
				model.getProperties().set(index, replacement);
			}
			else
			{
				// Otherwise the old property is one of the model's referenced properties, and it
				// is replaced at its position there.
				model.getReferenceProperties().set(model.getReferenceProperties().indexOf(old), replacement);
			}
		}
	}
}
