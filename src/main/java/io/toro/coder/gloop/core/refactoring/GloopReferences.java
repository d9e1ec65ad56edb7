package io.toro.coder.gloop.core.refactoring;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.ExpressionStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.NestableExpressionStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.gloop.resolver.GloopResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * What refers to a Gloop object in the steps of the service whose pipeline it is in: map lines, set steps,
 * declarations, unloaded paths, iterate and while arrays and evaluated expressions naming its context path, and the
 * REST body parameter and URL paths for a property of the service's input. A place refers to the object if, where
 * it is in the run of the service, the path means that object: the service's input and output properties count
 * until a step declares another object at their path or unloads it, a declared object from its step on.
 */
public final class GloopReferences
{
	/**
	 * The kinds of places referring to an object, with the observable property holding them
	 */
	public enum Kind
	{
		/** The 'from' path of a map line */
		FROM("from"), //$NON-NLS-1$
		/** The 'to' path of a map line or set step */
		TO("to"), //$NON-NLS-1$
		/** The input array of an iterate or while step */
		INPUT_PATH("inputPath"), //$NON-NLS-1$
		/** The output array of an iterate or while step */
		OUTPUT_PATH("outputPath"), //$NON-NLS-1$
		/** The target model of a declaration */
		TARGET_PATH("targetPath"), //$NON-NLS-1$
		/** An unloaded path of a step; the owner is the step */
		UNLOADED("removedVariables"), //$NON-NLS-1$
		/** An evaluated expression of a set, fork, iterate or while step */
		EXPRESSION("expression"), //$NON-NLS-1$
		/** The script of a Gloovy step */
		SCRIPT("gloovyScript"), //$NON-NLS-1$
		/** The REST body parameter of the service */
		BODY_PARAMETER("bodyParameter"), //$NON-NLS-1$
		/** The REST URL paths of the service */
		URL_PATHS("urlPaths"); //$NON-NLS-1$

		private final String property;

		Kind(String property)
		{
			this.property = property;
		}

		public String getProperty()
		{
			return property;
		}
	}

	/**
	 * A place referring to the object
	 *
	 * @param owner the line, step, declaration or service holding it
	 * @param value the path, or the expression, script, body parameter or URL paths
	 */
	public record Reference(Kind kind, Object owner, Object value)
	{
	}

	/**
	 * A single- or double-quoted literal, with backslash escapes allowed inside.
	 */
	private static final Pattern STRING = Pattern.compile("'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\""); //$NON-NLS-1$
	/**
	 * The content of a ${} placeholder runs to the first closing brace.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$
	/**
	 * What may come between two segments: an optional index, an optional '?', then a dot, e.g.
	 * "[0]?.". It is captured so that rewrite can keep it.
	 */
	private static final String SEPARATOR = "((?:\\[[^\\]]*\\])?\\??\\.)"; //$NON-NLS-1$

	private final GloopResolver resolver;
	private final AbstractGloopServiceObservable<?> service;
	private final GloopObjectObservable<?> object;
	private final String[] path;
	private final AbstractContextEditingStepObservable<?> declaringStep;

	// State of a walk through the service
	private GloopObjectObservable<?> origin;
	private List<Reference> references;
	private InvokeableObservable<?> stopAt;
	private boolean stopOutput;
	private boolean stopped;

	private GloopReferences(GloopResolver resolver, AbstractGloopServiceObservable<?> service,
		GloopObjectObservable<?> object, String[] path)
	{
		this.resolver = resolver;
		this.service = service;
		this.object = object;
		this.path = path;
		DeclaredVariableObservable declaration = object == null ? null : GloopUtil.getDeclaredVariableParent(object);
		this.declaringStep = declaration == null ? null : declaration.getParentStep();
	}

	/**
	 * Finds the object a Gloop object stands for: the object itself if it belongs to a service (a property of its
	 * input or output, or declared by one of its steps) or to no service (e.g. a property of a model file); for a
	 * copy in the context of a step, as the mapper shows the pipeline, the object of the service that the copy's
	 * path means at that step.
	 *
	 * @return empty if the copy's path means nothing in the service
	 */
	public static Optional<GloopReferences> of(GloopResolver resolver, GloopObjectObservable<?> object)
	{
		DeclaredVariableObservable declaration = GloopUtil.getDeclaredVariableParent(object);
		GloopModelObservable root = GloopUtil.getRootModel(object);
		InvokeableObservable<?> scope = declaration != null ? declaration.getParentStep()
			: root instanceof InvokeableContextObservable context ? context.getParentInvokeable() : null;
		AbstractGloopServiceObservable<?> service = scope == null ? null : serviceOf(scope);
		if (service == null)
		{
			return Optional.of(new GloopReferences(resolver, null, object, GloopUtil.getPath(object, false)));
		}
		InvokeableObservable<?> step = inTree(scope);
		String[] path = GloopUtil.getPath(object, false);
		// The object is given up if its step cannot be matched in the service's tree, or if it is
		// the root of a model other than the service's input and output.
		if (step == null || path.length == 0 && root != service.getInputModel() && root != service.getOutputModel())
		{
			return Optional.empty();
		}
		// The object counts as its own when it is declared by a step that is in the tree itself,
		// or when it is a property of the service's input or output.
		boolean own = declaration != null ? step == scope
			: root == service.getInputModel() || root == service.getOutputModel();
		if (own)
		{
			return Optional.of(new GloopReferences(resolver, service, object, path));
		}
		// A declared copy, or a copy under a root named output, is looked up as it stands after
		// the step's declarations.
		boolean output = declaration != null || root != null && "output".equals(root.getName()); //$NON-NLS-1$
		// This walk only resolves the path. Its object is null, so isOurs is false throughout and
		// nothing is reported.
		GloopObjectObservable<?> found = new GloopReferences(resolver, service, null, path).originAt(step, output);
		return Optional.ofNullable(found)
			.map(o -> new GloopReferences(resolver, service, o, GloopUtil.getPath(o, false)));
	}

	/**
	 * @return the object referred to
	 */
	public GloopObjectObservable<?> getObject()
	{
		return object;
	}

	/**
	 * @return the service whose pipeline the object is in, null if it is in none
	 */
	public AbstractGloopServiceObservable<?> getService()
	{
		return service;
	}

	/**
	 * @return the context path of the object
	 */
	public String[] getPath()
	{
		// A copy, so that callers cannot change the path the search uses.
		return path.clone();
	}

	/**
	 * @return the step declaring the object or the declared object it is in, null if it is not declared
	 */
	public AbstractContextEditingStepObservable<?> getDeclaringStep()
	{
		return declaringStep;
	}

	/**
	 * @return the places referring to the object, in the order the service runs them
	 */
	public List<Reference> find()
	{
		references = new ArrayList<>();
		// Without a service or a path there is no pipeline to search, so the result is empty.
		if (service == null || path.length == 0)
		{
			return references;
		}
		// The REST settings can only name direct properties of the input, so this check is by
		// identity.
		if (indexOf(service.getInputModel().getProperties(), object) >= 0)
		{
			String name = object.getName();
			if (name.equals(service.getBodyParameter()))
			{
				references.add(new Reference(Kind.BODY_PARAMETER, service, name));
			}
			if (service.getUrlPaths().stream().anyMatch(url -> url.contains("{" + name + "}"))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				references.add(new Reference(Kind.URL_PATHS, service, service.getUrlPaths()));
			}
		}
		// stopAt is null, so the walk goes through the whole service.
		origin = initialOrigin();
		stopAt = null;
		walk(service, true);
		return references;
	}

	/**
	 * @return the path with its prefix replaced
	 */
	public static String[] replacePrefix(String[] path, String[] prefix, String[] replacement)
	{
		// Precondition: path starts with prefix. The segments are not compared. For example, [a,
		// b, c] with prefix [a, b] and replacement [x] gives [x, c]. A path shorter than the
		// prefix makes the array length negative and fails.
		String[] result = Arrays.copyOf(replacement, replacement.length + path.length - prefix.length);
		System.arraycopy(path, prefix.length, result, replacement.length, path.length - prefix.length);
		return result;
	}

	/**
	 * Replaces the mentions of a path in Gloovy code (outside string literals, except in their ${} placeholders),
	 * e.g. {@code order.items[0].price} for order.items.price
	 */
	public static String rewrite(String code, String[] oldPath, String[] newPath)
	{
		// Segments shared by both paths are copied from the matched text, so their indexes and '?'
		// stay. The new part follows with plain dots. For example, from order.items.price to
		// order.items.cost, the mention order.items[0].price becomes order.items[0].cost.
		int common = 0;
		while (common < Math.min(oldPath.length, newPath.length) && oldPath[common].equals(newPath[common]))
		{
			common++;
		}
		int kept = common;
		String rest = String.join(".", Arrays.copyOfRange(newPath, kept, newPath.length)); //$NON-NLS-1$
		return replaceMentions(code, oldPath, m -> {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < kept; i++)
			{
				text.append(i > 0 ? m.group(2 * i) : "").append(m.group(2 * i + 1)); //$NON-NLS-1$
			}
			if (!rest.isEmpty())
			{
				// With nothing shared, the whole mention is replaced and its indexes are dropped.
				// When the new path extends the old one, a plain dot joins them. When the new path
				// is a prefix of the old one, rest is empty and only the kept segments remain.
				text.append(kept == 0 ? "" : kept < oldPath.length ? m.group(2 * kept) : ".").append(rest); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return text.toString();
		});
	}

	/**
	 * @return whether Gloovy code mentions the path, as {@link #rewrite} finds it
	 */
	public static boolean mentions(String code, String[] path)
	{
		// An array, so that the lambda can set the flag. The replacer returns the match unchanged,
		// so nothing is altered.
		boolean[] found = { false };
		replaceMentions(code, path, m -> {
			found[0] = true;
			return m.group();
		});
		return found[0];
	}

	private static String replaceMentions(String code, String[] path, Function<MatchResult, String> replacer)
	{
		// Null code is returned as null. An empty path mentions nothing.
		if (code == null || path.length == 0)
		{
			return code;
		}
		// segment i is group 2i+1, the separator after it group 2i+2
		String regex = Arrays.stream(path).map(segment -> "(" + Pattern.quote(segment) + ")") //$NON-NLS-1$ //$NON-NLS-2$
			.collect(Collectors.joining(SEPARATOR, "(?<![\\w$.])", "(?![\\w$(])")); //$NON-NLS-1$ //$NON-NLS-2$
		Pattern mention = Pattern.compile(regex);
		UnaryOperator<String> replaceCode = text -> mention.matcher(text)
			.replaceAll(m -> Matcher.quoteReplacement(replacer.apply(m)));
		StringBuilder result = new StringBuilder();
		Matcher strings = STRING.matcher(code);
		int last = 0;
		// Code between literals is rewritten. Single-quoted literals are kept as they are.
		// Double-quoted ones are rewritten only inside their ${} placeholders, where Groovy
		// evaluates code.
		while (strings.find())
		{
			result.append(replaceCode.apply(code.substring(last, strings.start())));
			String literal = strings.group();
			result.append(literal.startsWith("\"") //$NON-NLS-1$
				? PLACEHOLDER.matcher(literal).replaceAll(
					m -> Matcher.quoteReplacement("${" + replaceCode.apply(m.group(1)) + "}")) //$NON-NLS-1$ //$NON-NLS-2$
				: literal);
			last = strings.end();
		}
		return result.append(replaceCode.apply(code.substring(last))).toString();
	}

	// What the path means at the start of the service: a property of the input model or, if the input has no
	// property of the first name, of the output model
	private GloopObjectObservable<?> initialOrigin()
	{
		// Only the first name chooses the model. If the input has it but not the rest of the path,
		// the result is null and the output is not tried.
		String[] first = { path[0] };
		GloopModelObservable model = GloopContextUtil.findGloopObject(resolver, service.getInputModel(), first, 0)
			.isPresent() ? service.getInputModel() : service.getOutputModel();
		return GloopContextUtil.findGloopObject(resolver, model, path, 0).orElse(null);
	}

	// What the path means at the start of a step, or after its declarations for the output side
	private GloopObjectObservable<?> originAt(InvokeableObservable<?> step, boolean output)
	{
		origin = initialOrigin();
		stopAt = step;
		stopOutput = output;
		stopped = false;
		// The start of the service needs no walk: the path means what initialOrigin finds.
		if (step != service)
		{
			walk(service, true);
		}
		return origin;
	}

	// Visits the steps below the parent in the order they run
	private void walk(InvokeableObservable<?> parent, boolean enabled)
	{
		for (InvokeableObservable<?> child : children(parent))
		{
			if (stopped)
			{
				return;
			}
			// The walk stops at the step. For the output side, the step's own declarations are
			// applied first.
			if (child == stopAt)
			{
				if (stopOutput && child instanceof AbstractContextEditingStepObservable<?> step)
				{
					declare(step);
				}
				stopped = true;
				return;
			}
			// A disabled step disables everything below it. Such steps are still visited, so their
			// references are reported, but they do not change what the path means.
			boolean on = enabled && !(child instanceof StepObservable<?> step && !step.isEnabled());
			visit(child, on);
			walk(child, on);
		}
	}

	private void visit(InvokeableObservable<?> invokeable, boolean on)
	{
		if (invokeable instanceof IterateStepObservable<?> iterate)
		{
			report(Kind.INPUT_PATH, iterate, iterate.getInputPath());
			report(Kind.OUTPUT_PATH, iterate, iterate.getOutputPath());
		}
		if (invokeable instanceof NestableExpressionStepObservable<?> step)
		{
			reportExpression(step);
		}
		// The input side is checked before declare runs, so a step reading the path and also
		// declaring at it reads the earlier object.
		if (!(invokeable instanceof AbstractContextEditingStepObservable<?> step))
		{
			return;
		}
		if (step instanceof GloovyStepObservable gloovy && isOurs() && mentions(gloovy.getGloovyScript(), path))
		{
			references.add(new Reference(Kind.SCRIPT, gloovy, gloovy.getGloovyScript()));
		}
		// the input side: lines read the pipeline as the step starts (the input lines of an invoke step)
		List<MaplineStepObservable<?>> lines = new ArrayList<>(GloopUtil.getInputLines(step));
		for (MaplineStepObservable<?> line : lines)
		{
			if (line instanceof SetStepObservable set)
			{
				reportExpression(set);
			}
			else
			{
				report(Kind.FROM, line, line.getFrom());
			}
		}
		if (step instanceof InvokeStepObservable<?> invoke)
		{
			invoke.getOutputLines().stream().filter(SetStepObservable.class::isInstance)
				.forEach(line -> reportExpression((SetStepObservable) line));
		}
		// the output side: the step's declarations, the lines it writes, the paths it unloads
		if (on || step == declaringStep)
		{
			declare(step);
		}
		for (MaplineStepObservable<?> line : GloopUtil.getOutputLines(step))
		{
			report(Kind.TO, line, line.getTo());
		}
		// Unloaded paths are reported before the origin is cleared, so the step's own unload
		// counts as a reference. Unloading the path or a path enclosing it ends the object's
		// reach.
		List<String[]> unloaded = new ArrayList<>(step.getRemovedVariables());
		unloaded.forEach(p -> report(Kind.UNLOADED, step, p));
		if (on && unloaded.stream().anyMatch(p -> GloopUtil.isSubPath(p, path)))
		{
			origin = null;
		}
	}

	// Applies the declarations of a step: an object declared at the path (or at a path within which it is) is what
	// the path means from now on
	private void declare(AbstractContextEditingStepObservable<?> step)
	{
		for (DeclaredVariableObservable variable : new ArrayList<>(step.getDeclaredVariables()))
		{
			// A null target path declares at the top of the pipeline.
			String[] target = variable.getTargetPath() == null ? new String[0] : variable.getTargetPath();
			report(Kind.TARGET_PATH, variable, target);
			for (GloopObjectObservable<?> declared : new ArrayList<>(variable.getVariables()))
			{
				String[] declaredPath = Arrays.copyOf(target, target.length + 1);
				declaredPath[target.length] = declared.getName();
				if (GloopUtil.isSubPath(declaredPath, path))
				{
					// A declaration at the path itself gives the declared object, and a deeper
					// path is looked up inside a declared model. Within a declared object that is
					// not a model, the path means nothing.
					origin = declaredPath.length == path.length ? declared
						: declared instanceof GloopModelObservable model
							? GloopContextUtil.findGloopObject(resolver, model, path, declaredPath.length).orElse(null)
							: null;
				}
			}
		}
	}

	private boolean isOurs()
	{
		// By identity. A walk with a null object never reports anything.
		return object != null && origin == object;
	}

	private void report(Kind kind, Object owner, String[] value)
	{
		// Reports the value only when it is the path itself or lies within it.
		if (value != null && value.length > 0 && isOurs() && GloopUtil.isSubPath(path, value))
		{
			references.add(new Reference(kind, owner, value));
		}
	}

	private void reportExpression(ExpressionStepObservable<?> step)
	{
		// Only evaluated expressions name paths; plain text is not searched.
		if (step.isEvaluate() && isOurs() && mentions(step.getExpression(), path))
		{
			references.add(new Reference(Kind.EXPRESSION, step, step.getExpression()));
		}
	}

	private static List<InvokeableObservable<?>> children(InvokeableObservable<?> parent)
	{
		return new ArrayList<>(parent instanceof BlockStepObservable block
			? GloopUtil.getBlockStepChildren(block) : parent.getSteps());
	}

	private static AbstractGloopServiceObservable<?> serviceOf(InvokeableObservable<?> invokeable)
	{
		InvokeableObservable<?> root = invokeable;
		// The root counts only when it is a service.
		while (root.getParent() != null)
		{
			root = root.getParent();
		}
		return root instanceof AbstractGloopServiceObservable<?> service ? service : null;
	}

	/**
	 * @return the step itself if it is in its parent's steps; for a copy attached to the parent (as made for a
	 *         context), the first step of the parent with the same content; null if there is none
	 */
	private static InvokeableObservable<?> inTree(InvokeableObservable<?> step)
	{
		InvokeableObservable<?> parent = step.getParent();
		if (parent == null)
		{
			return step;
		}
		List<InvokeableObservable<?>> siblings = new ArrayList<>(parent.getSteps());
		if (parent instanceof BlockStepObservable block)
		{
			// The try, catch and finally steps of a block count as its steps too.
			siblings.addAll(List.of(block.getTryStep(), block.getCatchStep(), block.getFinallyStep()));
		}
		if (indexOf(siblings, step) >= 0)
		{
			return step;
		}
		if (!(step instanceof StepObservable<?> copy))
		{
			return null;
		}
		// Compared by marshalled content. If several siblings have the same content, the first one
		// is taken.
		String content = copy.getStep().marshall();
		return siblings.stream()
			.filter(s -> s instanceof StepObservable<?> sibling && content.equals(sibling.getStep().marshall()))
			.findFirst().orElse(null);
	}

	/**
	 * By identity. Distinct observables that are equal still count as different.
	 */
	private static int indexOf(List<?> list, Object element)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i) == element)
			{
				return i;
			}
		}
		return -1;
	}
}
