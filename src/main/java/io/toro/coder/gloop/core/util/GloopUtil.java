package io.toro.coder.gloop.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable.HttpMethod;
import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopChoicesObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable.GloovyScriptLine;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.gloop.develop.model.FluxServiceMetadata;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceMetadata;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.block.BlockStep;
import io.toro.gloop.service.step.block.BlockStepType;
import io.toro.gloop.service.step.breakstep.BreakStep;
import io.toro.gloop.service.step.invoke.InvokeCodeStep;
import io.toro.gloop.service.step.invoke.InvokeFluxStep;
import io.toro.gloop.service.step.invoke.InvokeGloopStep;
import io.toro.gloop.service.step.invoke.InvokeStep;
import io.toro.gloop.service.step.iterate.IterateStep;
import io.toro.gloop.service.step.whilestep.WhileStep;

/**
 * Helpers on Gloop models, services and steps and their observables: paths, lookups, tree walks, predicates and
 * conversions. Paths of objects are the names from the root model down (without the root unless asked), as Gloop
 * context paths are: an object declared by a step starts with the target path of its declaration, the properties of
 * an array's item model continue the path of the array. Paths of steps are their line numbers from the root down.
 */
public final class GloopUtil
{
	/**
	 * Classes under this prefix are the built-in code of Integrate and have no file in a package.
	 */
	private static final String CORE_CODE_PREFIX = "io.toro.integrate"; //$NON-NLS-1$
	private static final String VOID = "void"; //$NON-NLS-1$
	/**
	 * One mapper is shared; Jackson's ObjectMapper can read from several threads once configured.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	private GloopUtil()
	{
	}

	// ---- paths

	/**
	 * @return the path of an object from its root model (with the root's name if includeRoot); for an array item the
	 *         path of its array and the item's name, e.g. names[2]
	 */
	public static String[] getPath(GloopPropertyObservable property, boolean includeRoot)
	{
		if (property instanceof GloopArrayItem item)
		{
			// An item without an array gives just its name. Otherwise the array's path is
			// extended, e.g. names then names[2].
			List<String> path = new ArrayList<>(item.getParent() == null ? List.of()
				: Arrays.asList(getPath(item.getParent(), includeRoot)));
			path.add(item.getName());
			return path.toArray(new String[0]);
		}
		return split(property.getPath(includeRoot));
	}

	/**
	 * @return the dotted path of a Gloop object from its root model (with the root's name if includeRoot)
	 */
	public static String getPath(GloopObject<?> object, boolean includeRoot)
	{
		List<String> names = new ArrayList<>();
		for (GloopObject<?> node = object; node != null; node = node.getParent())
		{
			// The root is skipped unless asked for. Inserting at 0 builds the path root first,
			// e.g. input.person.name, or person.name without the root.
			if (node.getParent() != null || includeRoot)
			{
				names.add(0, node.getName());
			}
		}
		return String.join(".", names); //$NON-NLS-1$
	}

	/**
	 * @return the line numbers of the step and its ancestors from the root down (the root's, 0 for a service, only
	 *         if includeRoot)
	 */
	public static String[] getPath(InvokeableObservable<?> invokeable, boolean includeRoot)
	{
		return split(invokeable.getPath(includeRoot));
	}

	/**
	 * @return whether the path starts with the prefix (or equals it)
	 */
	public static boolean isSubPath(String[] prefix, String[] path)
	{
		// copyOf cuts the path to the prefix length, so equal paths count and an empty prefix
		// matches every path. Null on either side is false.
		return prefix != null && path != null && prefix.length <= path.length
			&& Arrays.equals(prefix, Arrays.copyOf(path, prefix.length));
	}

	/**
	 * @return the path of the file an invoke step depends on, relative to the code folder of a package (service,
	 *         Flux service or Groovy class); null for the built-in code of Integrate or a step without target
	 */
	public static IPath getRelativePath(InvokeStep<?> step)
	{
		String namespace;
		String extension;
		if (step instanceof InvokeGloopStep gloop)
		{
			namespace = gloop.getName();
			extension = CoderGloopResolver.SERVICE_EXTENSION;
		}
		else if (step instanceof InvokeFluxStep flux)
		{
			namespace = flux.getNamespace();
			extension = "flux"; //$NON-NLS-1$
		}
		else if (step instanceof InvokeCodeStep code && code.getClassName() != null
			&& !code.getClassName().startsWith(CORE_CODE_PREFIX))
		{
			namespace = code.getClassName().replaceAll("\\$.*", ""); //$NON-NLS-1$ //$NON-NLS-2$
			extension = "groovy"; //$NON-NLS-1$
		}
		else
		{
			return null;
		}
		// An empty or null namespace has no file.
		return namespace == null || namespace.isEmpty() ? null
			: new Path(CoderResourceUtil.namespaceToPath(namespace)).addFileExtension(extension);
	}

	private static String[] split(String path)
	{
		// A null or empty path gives no segments. "".split would give one empty segment, which
		// would make the empty path look like a path of one name.
		return path == null || path.isEmpty() ? new String[0] : path.split("\\."); //$NON-NLS-1$
	}

	// ---- models and objects

	/**
	 * @return the children of an object in the tree: for a model its (loaded) referenced properties then its own;
	 *         then the items of an array. A new list.
	 */
	public static List<GloopPropertyObservable> getChildrenList(GloopObjectObservable<?> object)
	{
		List<GloopPropertyObservable> children = new ArrayList<>();
		if (object instanceof GloopModelObservable model)
		{
			children.addAll(GloopContextUtil.properties(model));
		}
		children.addAll(object.getArrayItems());
		return children;
	}

	/**
	 * @return the children of a model, as {@link #getChildrenList(GloopObjectObservable)}; none without a model
	 */
	public static Iterable<GloopPropertyObservable> getChildrenIterator(GloopModelObservable model)
	{
		return model == null ? List.of() : getChildrenList(model);
	}

	/**
	 * @return whether the model has a property of the name
	 */
	public static boolean containsProperty(GloopModelObservable model, String name)
	{
		return containsProperty(model, null, name);
	}

	/**
	 * @return whether the model has a property of the name other than the one given
	 */
	public static boolean containsProperty(GloopModelObservable model, GloopPropertyObservable except, String name)
	{
		return GloopContextUtil.properties(model).stream()
			.anyMatch(property -> property != except && Objects.equals(property.getName(), name));
	}

	/**
	 * @return the name, or if a property has it the name followed by the first number that makes it unique
	 */
	public static String generateUniqueName(List<? extends GloopPropertyObservable> properties, String name)
	{
		Set<String> names = properties.stream().map(GloopPropertyObservable::getName).collect(Collectors.toSet());
		String unique = name;
		// The name itself is tried first, then numbers from 1. For example, with name and name1
		// taken, name2 is returned.
		for (int i = 1; names.contains(unique); i++)
		{
			unique = name + i;
		}
		return unique;
	}

	/**
	 * @return a name unique among the properties of the model, as {@link #generateUniqueName(List, String)}
	 */
	public static String generateUniqueName(GloopModelObservable model, String name)
	{
		return generateUniqueName(GloopContextUtil.properties(model), name);
	}

	/**
	 * @return the top model of the tree an object is in (through the arrays of item models), the object itself if it
	 *         is a model without parent; null for an object without parent
	 */
	public static GloopModelObservable getRootModel(GloopPropertyObservable property)
	{
		GloopPropertyObservable root = property;
		for (GloopPropertyObservable parent = treeParent(property); parent != null; parent = treeParent(parent))
		{
			root = parent;
		}
		return root instanceof GloopModelObservable model ? model : null;
	}

	/**
	 * @return for a property of a referenced model, the outermost reference model it was loaded into; null if it is
	 *         not such a property
	 */
	public static GloopModelObservable getRootReferenceModel(GloopObjectObservable<?> object)
	{
		GloopModelObservable reference = null;
		// The walk goes up while the object is a reference property and dereferences its parent,
		// so a reference property must have one. Each parent that lists the object among its
		// reference properties replaces the last, so the outermost one wins.
		for (GloopObjectObservable<?> current = object; current.isReferenceProperty(); current = current.getParent())
		{
			if (current.getParent().getReferenceProperties().contains(current))
			{
				reference = current.getParent();
			}
		}
		return reference;
	}

	/**
	 * @return whether the parent is an ancestor of the child in the tree of objects and array items
	 */
	public static boolean isParent(GloopPropertyObservable parent, GloopPropertyObservable child)
	{
		for (GloopPropertyObservable ancestor = treeParent(child); ancestor != null; ancestor = treeParent(ancestor))
		{
			if (ancestor == parent)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the model is an ancestor of the Gloop object
	 */
	public static boolean isParent(GloopModel parent, GloopObject<?> child)
	{
		for (GloopModel ancestor = child.getParent(); ancestor != null; ancestor = ancestor.getParent())
		{
			if (ancestor == parent)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the objects that have the same parent as the first one
	 */
	public static List<GloopPropertyObservable> filterByFirstParent(List<? extends GloopPropertyObservable> properties)
	{
		if (properties.isEmpty())
		{
			return new ArrayList<>();
		}
		// If the first object has no tree parent, only objects without one are kept, since the
		// comparison is by identity.
		GloopPropertyObservable parent = treeParent(properties.get(0));
		return properties.stream().filter(property -> treeParent(property) == parent).collect(Collectors.toList());
	}

	/**
	 * @return the properties below the model (with deep, at any depth, loading referenced models through the
	 *         resolver; array items and the models they hold included) that the filter accepts, depth first
	 */
	public static List<GloopPropertyObservable> findProperties(GloopResolver resolver, GloopModelObservable model,
		boolean deep, Predicate<GloopPropertyObservable> filter)
	{
		List<GloopPropertyObservable> found = new ArrayList<>();
		collect(resolver, model, deep, filter, found, new HashSet<>());
		return found;
	}

	/**
	 * @return the properties at any depth below the model whose names contain the text, ignoring case
	 */
	public static List<GloopPropertyObservable> findProperties(GloopResolver resolver, GloopModelObservable model,
		String name)
	{
		// A null text becomes empty, which every named property contains.
		String text = name == null ? "" : name.toLowerCase(); //$NON-NLS-1$
		return findProperties(resolver, model, true,
			property -> property.getName() != null && property.getName().toLowerCase().contains(text));
	}

	/**
	 * @return the properties below the model (with deep, at any depth) whose names start with the text, ignoring case
	 */
	public static List<GloopPropertyObservable> findPropertiesByPartialName(GloopResolver resolver,
		GloopModelObservable model, boolean deep, String partialName)
	{
		String text = partialName == null ? "" : partialName.toLowerCase(); //$NON-NLS-1$
		return findProperties(resolver, model, deep,
			property -> property.getName() != null && property.getName().toLowerCase().startsWith(text));
	}

	/**
	 * @return the arrays at any depth below the model
	 */
	public static List<GloopObjectObservable<?>> findArrays(GloopResolver resolver, GloopModelObservable model)
	{
		return findProperties(resolver, model, true,
			property -> property instanceof GloopObjectObservable<?> object && object.isArray()).stream()
				.map(property -> (GloopObjectObservable<?>) property).collect(Collectors.toList());
	}

	/**
	 * @return the object at the dotted path below the model (loading referenced models through the resolver); the
	 *         model itself for an empty path
	 */
	public static Optional<GloopPropertyObservable> findPropertyByPath(GloopResolver resolver,
		GloopModelObservable model, String path)
	{
		// A null path finds nothing, while an empty one splits to no segments and returns the
		// model itself.
		return path == null ? Optional.empty()
			: GloopContextUtil.findGloopObject(resolver, model, split(path), 0).map(GloopPropertyObservable.class::cast);
	}

	/**
	 * @return the lines whose 'from' path (but for set steps) is in the input model and whose 'to' path is in the
	 *         output model
	 */
	public static List<MaplineStepObservable<?>> filterValidMaplines(GloopResolver resolver,
		GloopModelObservable inputModel, GloopModelObservable outputModel, List<MaplineStepObservable<?>> lines)
	{
		return lines.stream()
			.filter(line -> line instanceof SetStepObservable
				|| GloopContextUtil.findGloopObject(resolver, inputModel, line.getFrom(), 0).isPresent())
			.filter(line -> GloopContextUtil.findGloopObject(resolver, outputModel, line.getTo(), 0).isPresent())
			.collect(Collectors.toList());
	}

	/**
	 * @return the set step among the lines that sets the object
	 */
	public static Optional<SetStepObservable> findSetStep(List<? extends MaplineStepObservable<?>> lines,
		GloopObjectObservable<?> object)
	{
		String[] path = getPath(object, false);
		// When several set steps target the same path, the first in list order wins.
		return lines.stream().filter(SetStepObservable.class::isInstance).map(SetStepObservable.class::cast)
			.filter(line -> Arrays.equals(line.getTo(), path)).findFirst();
	}

	/**
	 * @return whether the array has as many items as its maximum size allows
	 */
	public static boolean isArrayFull(GloopObjectObservable<?> array)
	{
		// A null maximum means no limit. Using >= also counts an array holding more items than its
		// maximum as full.
		return array.isArray() && array.getMaxArraySize() != null
			&& array.getArrayItems().size() >= array.getMaxArraySize();
	}

	/**
	 * @return whether the value is one of the choices (each item for a collection), or any value is allowed
	 */
	public static boolean isValidChoice(GloopChoicesObservable<?, ?> choices, Object value)
	{
		// A null value, allowed other values or an empty choice list all accept anything.
		if (value == null || choices.isAllowOtherValues() || choices.getChoices().isEmpty())
		{
			return true;
		}
		if (value instanceof Collection<?> values)
		{
			// Each item must be a choice; an empty collection passes.
			return values.stream().allMatch(item -> isValidChoice(choices, item));
		}
		try
		{
			// The value is compared in the form convertItem gives it. A value it rejects with
			// IllegalArgumentException is not a choice.
			return choices.getChoices().contains(choices.getGloopObject().convertItem(value));
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	/**
	 * @return whether the object can't be changed: a property of a referenced model, within a read-only model (e.g.
	 *         of a read-only service), or of the input or output model of an invoke step (the invoked signature)
	 */
	public static boolean isReadOnly(GloopPropertyObservable property)
	{
		// A reference property is read-only regardless of where it sits, so it is checked before
		// the walk.
		if (property instanceof GloopObjectObservable<?> object && object.isReferenceProperty())
		{
			return true;
		}
		for (GloopPropertyObservable node = property; node != null; node = treeParent(node))
		{
			if (node instanceof GloopModelObservable model && model.isReadOnly())
			{
				return true;
			}
			// Walking up through the ancestors makes everything inside an invoke step's input or
			// output model read-only, not just the models themselves.
			if (node instanceof InvokeableContextObservable context
				&& context.getParentInvokeable() instanceof InvokeStepObservable<?> invokeStep
				&& (invokeStep.getInputModel() == context || invokeStep.getOutputModel() == context))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the object can be changed, see {@link #isReadOnly(GloopPropertyObservable)}
	 */
	public static boolean isModifiable(GloopPropertyObservable property)
	{
		return !isReadOnly(property);
	}

	/**
	 * @return the default value of an object as text (items of arrays separated by commas), null if there is none
	 */
	public static String getRawDefaultValue(GloopObject<?> object)
	{
		Object value = object.getRawDefaultValue();
		if (value instanceof Collection<?> items)
		{
			return items.stream().map(String::valueOf).collect(Collectors.joining(",")); //$NON-NLS-1$
		}
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * @return the fully qualified name of the Java class of an object's values (the declared class of an object
	 *         property), e.g. java.lang.String, byte[]
	 */
	public static String getTypeClassName(GloopObject<?> object)
	{
		if (object instanceof GloopObjectObject any)
		{
			return any.getObjectClassName();
		}
		Class<?> type = object.getTypeClass();
		// getName on an array class gives a JVM descriptor such as [B; getCanonicalName gives
		// byte[].
		return type.isArray() ? type.getCanonicalName() : type.getName();
	}

	/**
	 * @return the namespaces of the models referenced by the model (itself included) and its properties at any
	 *         depth, each with the dotted path of the first property referencing it (the model's name for itself)
	 */
	public static Map<String, String> collectReferences(GloopModel model)
	{
		Map<String, String> references = new LinkedHashMap<>();
		if (model.getReference() != null)
		{
			// The model's own reference is put first, so it keeps the model's name even if a
			// property references the same namespace.
			references.put(model.getReference(), model.getName());
		}
		collectReferences(model, "", references); //$NON-NLS-1$
		return references;
	}

	private static void collectReferences(GloopModel model, String prefix, Map<String, String> references)
	{
		for (GloopObject<?> property : model.<GloopObject<?>>getGloopProperties(false))
		{
			if (property instanceof GloopModel child)
			{
				String path = prefix + child.getName();
				if (child.getReference() != null)
				{
					// putIfAbsent keeps the first path found depth-first. The LinkedHashMap
					// returns the namespaces in discovery order.
					references.putIfAbsent(child.getReference(), path);
				}
				// Descent continues into referenced models too, with a dotted prefix, e.g.
				// address.city.
				collectReferences(child, path + ".", references); //$NON-NLS-1$
			}
		}
	}

	// ---- declared variables

	/**
	 * @return the declaration of the object or (recursive) of its nearest declared ancestor, or null
	 */
	public static DeclaredVariableObservable getDeclaredVariableParent(GloopPropertyObservable property,
		boolean recursive)
	{
		// Without recursive the loop runs once, checking only the object itself.
		for (GloopPropertyObservable node = property; node != null; node = recursive ? treeParent(node) : null)
		{
			if (node instanceof GloopObjectObservable<?> object && object.getDeclaredVariable() != null)
			{
				return object.getDeclaredVariable();
			}
		}
		return null;
	}

	/**
	 * @return the declaration of the object or of its nearest declared ancestor, or null
	 */
	public static DeclaredVariableObservable getDeclaredVariableParent(GloopPropertyObservable property)
	{
		return getDeclaredVariableParent(property, true);
	}

	/**
	 * @return whether the object is declared by a step, itself or as part of a declared object
	 */
	public static boolean isDeclaredVariableDescendant(GloopPropertyObservable property)
	{
		return getDeclaredVariableParent(property) != null;
	}

	/**
	 * @return whether the object is within a declared object (below it, not the declared object itself)
	 */
	public static boolean isDeclaredVariableChildren(GloopPropertyObservable property)
	{
		GloopPropertyObservable parent = treeParent(property);
		// Starting at the parent leaves out the declared object itself.
		return parent != null && getDeclaredVariableParent(parent) != null;
	}

	/**
	 * @return whether the object is declared, itself or as part of a declared object, by the step
	 */
	public static boolean isDeclaredWithinStep(AbstractContextEditingStepObservable<?> step,
		GloopPropertyObservable property)
	{
		return step != null && isDeclaredWithinStep(step.getDeclaredVariables(), property);
	}

	/**
	 * @return whether the object is declared, itself or as part of a declared object, by one of the declarations
	 */
	public static boolean isDeclaredWithinStep(List<DeclaredVariableObservable> declaredVariables,
		GloopPropertyObservable property)
	{
		DeclaredVariableObservable declaredVariable = getDeclaredVariableParent(property);
		return declaredVariable != null && declaredVariables.contains(declaredVariable);
	}

	/**
	 * @return the context editing step of a declaration, of a declared object (or of the root context model it is
	 *         in), a map line or the step itself; null if there is none
	 */
	public static AbstractContextEditingStepObservable<?> getContextEditingStep(Object element)
	{
		if (element instanceof DeclaredVariableObservable declaredVariable)
		{
			return declaredVariable.getParentStep();
		}
		if (element instanceof GloopPropertyObservable property)
		{
			DeclaredVariableObservable declaredVariable = getDeclaredVariableParent(property);
			if (declaredVariable != null)
			{
				return declaredVariable.getParentStep();
			}
			// A declaration takes precedence. Otherwise the step owning the root context model is
			// used, and it falls through to the final check. Anything else ends as null.
			element = getRootModel(property) instanceof InvokeableContextObservable context
				? context.getParentInvokeable() : null;
		}
		if (element instanceof MaplineStepObservable<?> line)
		{
			// A map line resolves to the step holding it.
			element = line.getParent();
		}
		return element instanceof AbstractContextEditingStepObservable<?> step ? step : null;
	}

	// ---- services and steps

	/**
	 * @return the context of a step, see {@link GloopContextUtil#getContextForStep(GloopResolver, InvokeableObservable,
	 *         boolean)}
	 */
	public static InvokeableContextObservable[] getContextForStep(GloopResolver resolver,
		InvokeableObservable<?> invokeable, boolean include)
	{
		return GloopContextUtil.getContextForStep(resolver, invokeable, include);
	}

	/**
	 * @return the Gloop service observable at the root of the step's tree, or null
	 */
	public static GloopServiceObservable getGloopService(InvokeableObservable<?> invokeable)
	{
		InvokeableObservable<?> root = invokeable;
		while (root != null && root.getParent() != null)
		{
			root = root.getParent();
		}
		return root instanceof GloopServiceObservable service ? service : null;
	}

	/**
	 * @return the Gloop service at the root of the step's tree, or null
	 */
	public static GloopService getGloopService(Step step)
	{
		Step root = step;
		while (root != null && root.getParent() != null)
		{
			root = root.getParent();
		}
		return root instanceof GloopService service ? service : null;
	}

	/**
	 * @return the child steps of an invokeable (empty for those without)
	 */
	public static List<StepObservable<?>> getSteps(InvokeableObservable<?> invokeable)
	{
		return invokeable == null ? Collections.emptyList() : invokeable.getSteps();
	}

	/**
	 * @return the children of a block step in the tree: its steps for a plain block, otherwise its try part and, as
	 *         its type has them, its catch and finally parts
	 */
	public static List<StepObservable<?>> getBlockStepChildren(BlockStepObservable block)
	{
		if (block.getBlockType() == BlockStepType.BLOCK)
		{
			// The list is a copy, so callers can change it without touching the block.
			return new ArrayList<>(block.getSteps());
		}
		List<StepObservable<?>> parts = new ArrayList<>();
		parts.add(block.getTryStep());
		// Which parts exist depends on the names of the BlockStepType constants: a name containing
		// CATCH or FINALLY adds that part. Renaming a constant changes what is returned. The try
		// part is always added.
		if (block.getBlockType().name().contains("CATCH")) //$NON-NLS-1$
		{
			parts.add(block.getCatchStep());
		}
		if (block.getBlockType().name().contains("FINALLY")) //$NON-NLS-1$
		{
			parts.add(block.getFinallyStep());
		}
		return parts;
	}

	/**
	 * @return the child steps of a Gloop step or service; for a block the try, catch and finally steps
	 */
	public static List<AbstractGloopStep> getChildren(Step step)
	{
		List<Step> children = new ArrayList<>(step.children());
		if (step instanceof BlockStep block)
		{
			children.addAll(block.getCatchChildren());
			children.addAll(block.getFinallyChildren());
		}
		return children.stream().filter(AbstractGloopStep.class::isInstance).map(AbstractGloopStep.class::cast)
			.collect(Collectors.toList());
	}

	/**
	 * @return the lines mapping into an invoke step (its input lines) or the lines of a map step; empty for others
	 */
	public static List<MaplineStepObservable<?>> getInputLines(StepObservable<?> step)
	{
		if (step instanceof InvokeStepObservable<?> invokeStep)
		{
			return invokeStep.getInputLines();
		}
		return step instanceof MapStepObservable map ? map.getLines() : Collections.emptyList();
	}

	/**
	 * @return the lines mapping out of an invoke step (its output lines) or the lines of a map step; empty for
	 *         others
	 */
	public static List<MaplineStepObservable<?>> getOutputLines(StepObservable<?> step)
	{
		if (step instanceof InvokeStepObservable<?> invokeStep)
		{
			return invokeStep.getOutputLines();
		}
		return step instanceof MapStepObservable map ? map.getLines() : Collections.emptyList();
	}

	/**
	 * Finds a step by its line in the tree below the root (the try, catch and finally parts of a block counting as
	 * lines, as Gloop numbers them)
	 *
	 * @param mapLine the index of a line of the step (of its input lines for an invoke step) to find instead, or -1;
	 *        the step itself if it has no such line
	 */
	public static Optional<StepObservable<?>> findStepByLine(InvokeableObservable<?> root, int stepLine, int mapLine)
	{
		// Counting starts at the root's own line, so a search from a nested step keeps the numbers
		// the whole service gives.
		int[] line = { root.getLineNumber() };
		StepObservable<?> step = findStepByLine(root, stepLine, line);
		// A map line index outside the step's input lines, or -1, falls back to the step itself.
		if (step != null && mapLine >= 0 && mapLine < getInputLines(step).size())
		{
			return Optional.of(getInputLines(step).get(mapLine));
		}
		return Optional.ofNullable(step);
	}

	private static StepObservable<?> findStepByLine(InvokeableObservable<?> node, int stepLine, int[] line)
	{
		for (StepObservable<?> child : lineChildren(node))
		{
			// The counter is shared through the array so numbering runs on across the recursion in
			// pre-order. For example, with the root at 0, its first child is 1, that child's first
			// child is 2, and the root's second child is 3.
			line[0]++;
			if (line[0] == stepLine)
			{
				return child;
			}
			StepObservable<?> found = findStepByLine(child, stepLine, line);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static List<StepObservable<?>> lineChildren(InvokeableObservable<?> node)
	{
		return node instanceof BlockStepObservable block ? getBlockStepChildren(block) : node.getSteps();
	}

	/**
	 * @return the step with the highest line among the steps and their descendants
	 */
	public static Optional<StepObservable<?>> getLastStep(List<StepObservable<?>> steps)
	{
		StepObservable<?> last = null;
		// Descending into the last child until it has none yields the last step in pre-order,
		// which has the highest line. lineChildren is only reached after a non-empty list set
		// last, and an empty input gives an empty Optional.
		for (List<StepObservable<?>> children = steps; !children.isEmpty(); children = lineChildren(last))
		{
			last = children.get(children.size() - 1);
		}
		return Optional.ofNullable(last);
	}

	/**
	 * Adds the step and its descendants (block parts and map lines included) to the list
	 *
	 * @return the list
	 */
	public static List<StepObservable<?>> collectSteps(StepObservable<?> step, List<StepObservable<?>> steps)
	{
		steps.add(step);
		List<StepObservable<?>> children = new ArrayList<>(lineChildren(step));
		if (step instanceof MapStepObservable map)
		{
			children.addAll(map.getLines());
		}
		else if (step instanceof InvokeStepObservable<?> invokeStep)
		{
			children.addAll(invokeStep.getInputLines());
			children.addAll(invokeStep.getOutputLines());
		}
		for (StepObservable<?> child : children)
		{
			// A step already in the list is skipped, so one reached twice is collected once.
			if (!steps.contains(child))
			{
				collectSteps(child, steps);
			}
		}
		return steps;
	}

	/**
	 * @return the steps that have the same parent as the first one
	 */
	public static List<StepObservable<?>> filterStepsByFirstParent(List<? extends StepObservable<?>> steps)
	{
		return filterStepsByFirstParent(steps, true);
	}

	/**
	 * @param sameParent whether to keep only the steps that have the same parent as the first one; otherwise all
	 *        steps but those within another of the steps
	 */
	public static List<StepObservable<?>> filterStepsByFirstParent(List<? extends StepObservable<?>> steps,
		boolean sameParent)
	{
		if (steps.isEmpty())
		{
			return new ArrayList<>();
		}
		InvokeableObservable<?> parent = steps.get(0).getParent();
		return steps.stream()
			.filter(step -> sameParent ? step.getParent() == parent
				: steps.stream().noneMatch(other -> other != step && isParent(other, step)))
			.collect(Collectors.toList());
	}

	/**
	 * @return whether the parent is an ancestor of the child (the try part of a block counting as the parent of the
	 *         block's steps)
	 */
	public static boolean isParent(InvokeableObservable<?> parent, InvokeableObservable<?> child)
	{
		// The loop stops before a node without parent, so the root itself is never matched as a
		// node.
		for (InvokeableObservable<?> node = child; node != null && node.getParent() != null; node = node.getParent())
		{
			// && binds tighter than ||, so this reads: the direct parent matches, or the parent is
			// a try part whose steps hold the node. A block's steps have the block itself as
			// parent, not its try part, so the try part can only be matched through membership.
			if (node.getParent() == parent || parent instanceof BlockStepChildObservable<?> part && part.isTryStep()
				&& node.getParent() == part.getParent() && part.getSteps().contains(node))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the invokeable can hold child steps
	 */
	public static boolean isParent(InvokeableObservable<?> invokeable)
	{
		return invokeable != null && invokeable.canHaveSteps();
	}

	/**
	 * @return whether the Gloop step is an ancestor of the other
	 */
	public static boolean isParent(AbstractGloopStep parent, AbstractGloopStep child)
	{
		for (Step ancestor = child.getParent(); ancestor != null; ancestor = ancestor.getParent())
		{
			if (ancestor == parent)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether a step of the parent has the label
	 */
	public static boolean hasLabel(InvokeableObservable<?> parent, String label)
	{
		// An empty or null label never matches. Only the direct steps of the parent are checked.
		return parent != null && label != null && !label.isEmpty()
			&& parent.getSteps().stream().anyMatch(step -> label.equals(step.getLabel()));
	}

	/**
	 * @return whether an ancestor of the step is an iterate or while step
	 */
	public static boolean hasIterateParent(InvokeableObservable<?> invokeable)
	{
		for (InvokeableObservable<?> parent = invokeable.getParent(); parent != null; parent = parent.getParent())
		{
			if (parent instanceof IterateStepObservable)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether an ancestor of the Gloop step is of exactly the type (a while step is not an iterate step here)
	 */
	public static boolean hasStepTypeAsParent(Step step, Class<? extends Step> type)
	{
		for (Step parent = step.getParent(); parent != null; parent = parent.getParent())
		{
			// Only the exact class counts; subclasses of the type do not.
			if (parent.getClass() == type)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the labels of the ancestors of the step, nearest first
	 *
	 * @return the set
	 */
	public static Set<String> collectParentLabel(Step step, Set<String> labels)
	{
		for (Step parent = step.getParent(); parent != null; parent = parent.getParent())
		{
			// Null and blank labels are skipped. Order in the set depends on the set the caller
			// passes.
			if (parent instanceof AbstractGloopStep parentStep && parentStep.getLabel() != null
				&& !parentStep.getLabel().isBlank())
			{
				labels.add(parentStep.getLabel());
			}
		}
		return labels;
	}

	/**
	 * Adds what a break step can break from: the labels of its ancestors, then the keywords $gloopParent,
	 * $gloopIterate and $gloopWhile (with such a parent), $gloopService and $gloopAll
	 *
	 * @return the set
	 */
	public static Set<String> collectValidLabels(BreakStep step, Set<String> labels)
	{
		collectParentLabel(step, labels);
		labels.add("$gloopParent"); //$NON-NLS-1$
		if (hasStepTypeAsParent(step, IterateStep.class))
		{
			labels.add("$gloopIterate"); //$NON-NLS-1$
		}
		if (hasStepTypeAsParent(step, WhileStep.class))
		{
			labels.add("$gloopWhile"); //$NON-NLS-1$
		}
		labels.add("$gloopService"); //$NON-NLS-1$
		labels.add("$gloopAll"); //$NON-NLS-1$
		return labels;
	}

	/**
	 * @return whether the step or one of its ancestors is disabled
	 */
	public static boolean isDisabled(StepObservable<?> step)
	{
		for (InvokeableObservable<?> node = step; node != null; node = node.getParent())
		{
			if (node instanceof StepObservable<?> ancestor && !ancestor.isEnabled())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the service of the invokeable's tree is read-only
	 */
	public static boolean isReadOnly(InvokeableObservable<?> invokeable)
	{
		InvokeableObservable<?> root = invokeable;
		// The invokeable must not be null, unlike the lookup by service above.
		while (root.getParent() != null)
		{
			root = root.getParent();
		}
		return root instanceof AbstractGloopServiceObservable<?> service && service.isReadOnly();
	}

	/**
	 * @return whether one of the methods takes a request body
	 */
	public static boolean hasBodyMethods(Collection<HttpMethod> methods)
	{
		return methods != null && methods.stream().anyMatch(HttpMethod::hasBody);
	}

	// ---- selections

	/**
	 * @return whether the element is or adapts to a step
	 */
	public static boolean isAdaptableToStep(Object element)
	{
		return adaptToStep(element) != null;
	}

	/**
	 * @return the step the element is or adapts to (the Gloovy step of a script line), or null
	 */
	public static StepObservable<?> adaptToStep(Object element)
	{
		return adaptToInvokeable(element) instanceof StepObservable<?> step ? step : null;
	}

	/**
	 * @return whether the element is or adapts to a service or step
	 */
	public static boolean isAdaptableToInvokeable(Object element)
	{
		return adaptToInvokeable(element) != null;
	}

	/**
	 * @return the service or step the element is or adapts to (the Gloovy step of a script line), or null
	 */
	public static InvokeableObservable<?> adaptToInvokeable(Object element)
	{
		// A script line is handled before Adapters, and null returns early.
		if (element instanceof GloovyScriptLine line)
		{
			return line.getGloovyStep();
		}
		return element == null ? null : Adapters.adapt(element, InvokeableObservable.class);
	}

	// ---- invoke steps and metadata

	/**
	 * @return a new invoke step for the described service: an invoke code, Flux or Gloop step with copies of its
	 *         input and output models and its comments
	 */
	public static InvokeStep<?> convertToInvokeStep(GloopServiceMetadata metadata)
	{
		InvokeStep<?> step;
		if (metadata instanceof GloopCodeServiceMetadata code)
		{
			InvokeCodeStep invokeCode = new InvokeCodeStep(code.getClassName(), code.getMethodName(),
				code.getParameters());
			invokeCode.getExceptions().addAll(code.getExceptions());
			step = invokeCode;
		}
		else if (metadata instanceof FluxServiceMetadata)
		{
			step = new InvokeFluxStep(metadata.getName());
		}
		else
		{
			step = new InvokeGloopStep(metadata.getName());
		}
		return withModels(step, metadata.getInput(), metadata.getOutput(), metadata.getComments());
	}

	/**
	 * @return a new step invoking the service, with copies of its input and output models and its comments
	 */
	public static InvokeStep<?> convertToInvokeStep(AbstractGloopService service)
	{
		return withModels(new InvokeGloopStep(service.getName()), service.getInput(), service.getOutput(),
			service.getComments());
	}

	private static InvokeStep<?> withModels(InvokeStep<?> step, GloopModel input, GloopModel output, String comments)
	{
		step.setInputModel(input.cloneWithReference());
		step.setOutputModel(output.cloneWithReference());
		step.setOriginalComments(comments);
		return step;
	}

	/**
	 * @return the metadata of the method an invoke code step invokes, as far as the step knows it (return type from
	 *         its output model, no source line)
	 */
	public static GloopCodeServiceMetadata converToMetadata(InvokeCodeStep step)
	{
		GloopModel output = step.getOutputModel(false);
		List<GloopObject<?>> results = output.<GloopObject<?>>getGloopProperties();
		String returnType = VOID;
		if (!results.isEmpty())
		{
			GloopObject<?> result = results.get(0);
			// Array values that are not models get [] appended, e.g. java.lang.String[]; a single
			// result gives its type alone.
			returnType = getTypeClassName(result) + (result.isArray() && !(result instanceof GloopModel) ? "[]" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// -1 stands for the absent source line.
		return new GloopCodeServiceMetadata(step.getClassName(), step.getMethodName(), step.getParameters(), returnType,
			step.getExceptions(), step.getOriginalComments(), step.getInputModel(false), output, -1);
	}

	/**
	 * @return the metadata of the service an invoke Gloop step invokes, as far as the step knows it
	 */
	public static GloopServiceMetadata converToMetadata(InvokeGloopStep step)
	{
		return new GloopServiceMetadata(step.getName(), step.getOriginalComments(), step.getInputModel(false),
			step.getOutputModel(false));
	}

	/**
	 * @return the metadata of the Flux service an invoke Flux step invokes, as far as the step knows it
	 */
	public static FluxServiceMetadata converToMetadata(InvokeFluxStep step)
	{
		return new FluxServiceMetadata(step.getNamespace(), step.getOriginalComments(), step.getInputModel(false),
			step.getOutputModel(false));
	}

	/**
	 * @return the simple name of what the invoke step returns: void, the type of a method's result, or GloopModel
	 */
	public static String getReturnType(InvokeStepObservable<?> invokeStep)
	{
		InvokeStep<?> step = invokeStep.getStep();
		if (step instanceof InvokeCodeStep code)
		{
			return converToMetadata(code).getReturnType(true);
		}
		// For Gloop and Flux steps, any output property makes the return type GloopModel.
		return step.getOutputModel(false).getGloopProperties().isEmpty() ? VOID : GloopModel.class.getSimpleName();
	}

	/**
	 * @return the parameters of a described service as in a signature, e.g. "String name, Person person"
	 */
	public static String getMetadataParameters(GloopServiceMetadata metadata)
	{
		List<GloopObject<?>> inputs = metadata.getInput().<GloopObject<?>>getGloopProperties();
		// Declared parameter types exist only for code services and are matched by index.
		List<String> types = metadata instanceof GloopCodeServiceMetadata code ? code.getParameters() : List.of();
		List<String> parameters = new ArrayList<>();
		for (int i = 0; i < inputs.size(); i++)
		{
			GloopObject<?> input = inputs.get(i);
			String type;
			if (input instanceof GloopModel model)
			{
				// A referenced model is shown by the name of its reference, otherwise as
				// GloopModel.
				type = model.getReference() != null ? GloopModel.getNameFromReference(model.getReference())
					: GloopModel.class.getSimpleName();
				type += model.isArray() ? "[]" : ""; //$NON-NLS-1$ //$NON-NLS-2$
			}
			else if (i < types.size())
			{
				// Package qualifiers are stripped, e.g. java.util.List<java.lang.String> gives
				// List<String>.
				type = types.get(i).replaceAll("[\\w$]+\\.", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				// Inputs beyond the declared types fall back to the simple name of their value
				// class.
				type = CoderResourceUtil.getNameFromNamespace(getTypeClassName(input)) + (input.isArray() ? "[]" : ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			parameters.add(type + " " + input.getName()); //$NON-NLS-1$
		}
		return String.join(", ", parameters); //$NON-NLS-1$
	}

	// ---- files

	/**
	 * @return whether the file is a Gloop model: a .model file whose content, if any, is not another kind of Gloop
	 *         object
	 */
	public static boolean isGloopModelFile(IFile file)
	{
		String type = getContentType(file);
		return CoderGloopResolver.MODEL_EXTENSION.equals(file.getFileExtension())
			&& (type == null || "model".equals(type)); //$NON-NLS-1$
	}

	/**
	 * @return whether the file is a plain Gloop service: a .gloop file whose content, if any, is not a service of
	 *         another type (e.g. a custom SQL service)
	 */
	public static boolean isGloopServiceFile(IFile file)
	{
		String type = getContentType(file);
		return CoderGloopResolver.SERVICE_EXTENSION.equals(file.getFileExtension())
			&& (type == null || new GloopService().getType().equals(type));
	}

	// The "type" of the JSON object in the file, null if it has none or can't be read
	private static String getContentType(IFile file)
	{
		if (!file.exists())
		{
			return null;
		}
		try (InputStream in = file.getContents(true))
		{
			JsonNode type = JSON.readTree(in).get("type"); //$NON-NLS-1$
			return type == null || !type.isTextual() ? null : type.asText();
		}
		catch (CoreException | IOException | RuntimeException e)
		{
			return null;
		}
	}

	// ---- tree

	// The parent of a node in the tree of objects: the model holding an object, the array of an item, the array item
	// holding an item model
	private static GloopPropertyObservable treeParent(GloopPropertyObservable property)
	{
		// An object without a parent can still be an item model held by an array item. The item is
		// then its tree parent, which is how paths, roots and read-only checks pass through
		// arrays.
		if (property instanceof GloopObjectObservable<?> object && object.getParent() == null)
		{
			return object.getArrayItem();
		}
		return property.getParent();
	}

	/**
	 * Walks the properties below a model, loading referenced models; a reference namespace already being walked
	 * is not walked again
	 */
	private static void collect(GloopResolver resolver, GloopModelObservable model, boolean deep,
		Predicate<GloopPropertyObservable> filter, List<GloopPropertyObservable> found, Set<String> walking)
	{
		String reference = model.getReference();
		// A namespace already on the current chain of referenced models ends the walk here. A
		// model that references itself, directly or through others, would otherwise load and
		// recurse without end.
		if (reference != null && !walking.add(reference))
		{
			return;
		}
		// References are loaded before the children are listed, because getChildrenList includes
		// the loaded referenced properties and would miss them otherwise.
		GloopContextUtil.loadReferences(resolver, model);
		for (GloopPropertyObservable child : getChildrenList(model))
		{
			if (filter.test(child))
			{
				found.add(child);
			}
			if (deep)
			{
				collect(resolver, child, filter, found, walking);
			}
		}
		if (reference != null)
		{
			// The namespace is released once its subtree is done, so the set only holds the chain
			// being walked. Two sibling properties referencing the same model are then both
			// walked; only a reference back into the chain is cut.
			walking.remove(reference);
		}
	}

	private static void collect(GloopResolver resolver, GloopPropertyObservable property,
		Predicate<GloopPropertyObservable> filter, List<GloopPropertyObservable> found, Set<String> walking)
	{
		if (property instanceof GloopModelObservable model)
		{
			collect(resolver, model, true, filter, found, walking);
		}
		else if (property instanceof GloopArrayItem item && item.getRawValue() instanceof GloopModelObservable model)
		{
			collect(resolver, model, true, filter, found, walking);
		}
		else if (property instanceof GloopObjectObservable<?> object)
		{
			for (GloopArrayItem item : object.getArrayItems())
			{
				if (filter.test(item))
				{
					found.add(item);
				}
			}
		}
	}
}
