package io.toro.coder.gloop.core.gloovy;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.ImportNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Groovy AST helpers for Gloovy scripts: parses scripts and expressions with Groovy's compiler (no class resolved),
 * resolves the type names a script writes, lists the methods of types and gives the Groovy type of a Gloop object.
 */
public final class ASTUtil
{
	/**
	 * The node metadata key under which the {@link GloopModel} type of a Gloop model holds the model
	 */
	public static final String GLOOP_OBJECT = "gloopObject"; //$NON-NLS-1$

	// The packages and classes a Groovy script sees without imports
	private static final String[] DEFAULT_IMPORTS = { "java.lang.", "java.util.", "java.io.", "java.net.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		"groovy.lang.", "groovy.util.", "java.math." }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private ASTUtil()
	{
	}

	/**
	 * @return the type of the object's value in a Gloovy script: for a model a {@link GloopModel} type holding the model
	 *         as node metadata {@link #GLOOP_OBJECT}, else the Java class of the value; a {@link List} of it for arrays
	 */
	public static ClassNode getClassType(GloopObject<?> object)
	{
		ClassNode type;
		if (object instanceof GloopModel)
		{
			// A node of its own: the metadata must not go on a shared one
			type = new ClassNode(GloopModel.class);
			type.setNodeMetaData(GLOOP_OBJECT, object);
		}
		else
		{
			// A value without a type class shows as Object.
			type = object.getTypeClass() != null ? ClassHelper.make(object.getTypeClass()) : ClassHelper.OBJECT_TYPE;
		}
		if (!object.isArray())
		{
			return type;
		}
		// A fresh node, so the generics don't go onto the shared LIST_TYPE.
		ClassNode list = ClassHelper.LIST_TYPE.getPlainNodeReference();
		list.setGenericsTypes(new GenericsType[] { new GenericsType(type) });
		return list;
	}

	/**
	 * Parses a script up to Groovy's conversion phase: the AST of its statements, methods and classes, no name resolved
	 *
	 * @param name the name of the script (its class name)
	 * @return the script's module, empty if the script does not parse
	 */
	public static Optional<ModuleNode> parse(String script, String name)
	{
		CompilerConfiguration configuration = new CompilerConfiguration();
		// A new class loader for each parse, closed afterwards.
		try (GroovyClassLoader loader = new GroovyClassLoader(ASTUtil.class.getClassLoader(), configuration))
		{
			CompilationUnit unit = new CompilationUnit(configuration, null, loader);
			// A null or blank name falls back to "Script", which becomes the script's class name.
			SourceUnit source = unit.addSource((name == null || name.isBlank() ? "Script" : name) + ".groovy", script); //$NON-NLS-1$ //$NON-NLS-2$
			// Stops before names are resolved, so unknown classes in the script don't fail the
			// parse. resolve() handles names later.
			unit.compile(Phases.CONVERSION);
			return Optional.ofNullable(source.getAST());
		}
		catch (CompilationFailedException | IOException e)
		{
			// Syntax errors give an empty result instead of an exception.
			return Optional.empty();
		}
	}

	/**
	 * @return the AST of one Groovy expression, empty if the text is not one
	 */
	public static Optional<Expression> parseExpression(String expression)
	{
		// Several statements, or a statement that is not an expression, give an empty result.
		return parse(expression, "Expression") //$NON-NLS-1$
			.map(module -> module.getStatementBlock().getStatements())
			.filter(statements -> statements.size() == 1 && statements.get(0) instanceof ExpressionStatement)
			.map((List<Statement> statements) -> ((ExpressionStatement) statements.get(0)).getExpression());
	}

	/**
	 * Resolves a type name a script writes (as the conversion phase leaves it) to its class: by the script's imports,
	 * Groovy's default imports, or as a qualified name, loaded by the class loader
	 *
	 * @param module the script, or null
	 * @return the resolved type, with its array and generics parts resolved likewise; the type itself if it can't be
	 */
	public static ClassNode resolve(ClassNode type, ModuleNode module, ClassLoader loader)
	{
		if (type.isArray())
		{
			// Resolves the component and rebuilds the array, recursively for String[][].
			return resolve(type.getComponentType(), module, loader).makeArray();
		}
		// Unresolvable names are kept as written.
		ClassNode resolved = type.isResolved() ? type : findClass(type.getName(), module, loader).orElse(type);
		GenericsType[] generics = type.getGenericsTypes();
		// When the type stays unresolved, its generics stay unresolved too.
		if (resolved == type || generics == null)
		{
			return resolved;
		}
		// A fresh node, so setting the generics doesn't change the shared resolved node.
		ClassNode parameterized = resolved.getPlainNodeReference();
		parameterized.setGenericsTypes(Arrays.stream(generics)
			.map(generic -> new GenericsType(resolve(generic.getType(), module, loader)))
			.toArray(GenericsType[]::new));
		return parameterized;
	}

	/**
	 * @return the public methods of a type and of its supertypes, one per signature, the type's own first
	 */
	public static List<MethodNode> getMethods(ClassNode type)
	{
		Map<String, MethodNode> methods = new LinkedHashMap<>();
		Deque<ClassNode> types = new ArrayDeque<>();
		types.add(type.redirect());
		// An interface has no superclass, yet Object's methods can be called on its values.
		if (type.isInterface())
		{
			types.add(ClassHelper.OBJECT_TYPE);
		}
		Set<String> seen = new HashSet<>();
		while (!types.isEmpty())
		{
			ClassNode current = types.poll();
			// Each type is read once even when reached by several paths, e.g. an interface
			// implemented at two levels.
			if (!seen.add(current.getName()))
			{
				continue;
			}
			try
			{
				for (MethodNode method : current.getMethods())
				{
					// Leaves out names a script can't write, such as ones starting with '<' or
					// containing '$'.
					if (method.isPublic() && !method.isSynthetic() && Character.isJavaIdentifierStart(method.getName().charAt(0))
						&& method.getName().indexOf('$') < 0)
					{
						// The key is the name plus the parameter type names, e.g. "substring[int,
						// int]". Types are read breadth first, so putIfAbsent keeps the subtype's
						// method over its supertypes'.
						methods.putIfAbsent(method.getName() + Arrays.toString(
							Arrays.stream(method.getParameters()).map(parameter -> parameter.getType().getName()).toArray()),
							method);
					}
				}
				if (current.getSuperClass() != null)
				{
					types.add(current.getSuperClass().redirect());
				}
				Arrays.stream(current.getInterfaces()).map(ClassNode::redirect).forEach(types::add);
			}
			catch (LinkageError | RuntimeException e)
			{
				// A class whose members can't be read (a class it uses is missing): its methods are left out
			}
		}
		return new ArrayList<>(methods.values());
	}

	/**
	 * @return the names and types of a method's parameters, e.g. {@code String name, int count}
	 */
	public static String getParametersText(MethodNode method)
	{
		StringBuilder text = new StringBuilder();
		for (Parameter parameter : method.getParameters())
		{
			text.append(text.length() > 0 ? ", " : "").append(getTypeName(parameter.getType())).append(' ') //$NON-NLS-1$ //$NON-NLS-2$
				.append(parameter.getName());
		}
		return text.toString();
	}

	/**
	 * @return the simple name of a type with its generics, e.g. {@code List<String>}
	 */
	public static String getTypeName(ClassNode type)
	{
		if (type.isArray())
		{
			return getTypeName(type.getComponentType()) + "[]"; //$NON-NLS-1$
		}
		// A placeholder such as T shows by its own name, not its bound.
		String name = type.isGenericsPlaceHolder() ? type.getUnresolvedName() : type.getNameWithoutPackage();
		GenericsType[] generics = type.getGenericsTypes();
		if (generics == null || generics.length == 0 || type.isGenericsPlaceHolder())
		{
			return name;
		}
		StringBuilder text = new StringBuilder(name).append('<');
		for (int i = 0; i < generics.length; i++)
		{
			text.append(i > 0 ? ", " : "").append(generics[i].isPlaceholder() || generics[i].isWildcard() //$NON-NLS-1$ //$NON-NLS-2$
				? generics[i].getName() : getTypeName(generics[i].getType()));
		}
		return text.append('>').toString();
	}

	private static Optional<ClassNode> findClass(String name, ModuleNode module, ClassLoader loader)
	{
		// Names Groovy already knows, such as primitive names like int, need no class loading.
		ClassNode known = ClassHelper.make(name);
		if (known.isResolved())
		{
			return Optional.of(known);
		}
		List<String> candidates = new ArrayList<>();
		if (module != null)
		{
			ImportNode importNode = module.getImport(name);
			if (importNode != null)
			{
				// The explicit import is tried first, then star imports, then default imports. The
				// first class that loads wins.
				candidates.add(importNode.getType().getName());
			}
			// A star import's package name ends with a dot, like DEFAULT_IMPORTS.
			module.getStarImports().forEach(star -> candidates.add(star.getPackageName() + name));
		}
		if (name.indexOf('.') < 0)
		{
			Arrays.stream(DEFAULT_IMPORTS).forEach(packageName -> candidates.add(packageName + name));
		}
		else
		{
			candidates.add(name);
		}
		for (String candidate : candidates)
		{
			try
			{
				// Loaded without initializing, so no static initializer of a class a script names
				// is run.
				return Optional.of(ClassHelper.make(Class.forName(candidate, false, loader)));
			}
			catch (ClassNotFoundException | LinkageError e)
			{
				// Not this one
			}
		}
		return Optional.empty();
	}
}
