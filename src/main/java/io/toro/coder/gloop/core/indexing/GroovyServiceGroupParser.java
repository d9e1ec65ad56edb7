/*
 * Compiles one Groovy source only to its converted AST and turns each qualifying class into a
 * service group, each qualifying method into code service metadata with Gloop input and output
 * models. The instance method parse stores the module in a field that resolve reads, so makeMethod
 * and resolve work only after parse has set it. Gloop doc annotations take precedence over models
 * derived from resolved Java type names. Workspace lookups are scoped to the instance and
 * Integrate package of the parsed file.
 */
package io.toro.coder.gloop.core.indexing;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceGroup;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.service.step.invoke.decorate.gloopdoc.GloopObjectParserUtils;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ImportNode;
import org.codehaus.groovy.ast.InnerClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * Reads the service groups of a Groovy source file: its public top-level classes and their public methods, parsed up
 * to Groovy's CONVERSION phase. Type names are resolved as Groovy does, from the file's classes, its imports, its
 * package (other code files of the instance), star imports and Groovy's default imports.
 */
final class GroovyServiceGroupParser
{
	/**
	 * Tried last and in this order; each prefix ends with a dot so the simple name is appended
	 * directly, e.g. "List" becomes "java.util.List" when that class loads.
	 */
	private static final String[] DEFAULT_IMPORTS = { "java.lang.", "java.util.", "java.io.", "java.net.",
		"groovy.lang.", "groovy.util.", "java.math." };

	/**
	 * The source kinds under which a class of the file's package may exist in the workspace.
	 */
	private static final String[] SOURCE_EXTENSIONS = { "groovy", "java" }; //$NON-NLS-1$ //$NON-NLS-2$

	private final IFile file;
	/**
	 * Null until parse has compiled the source; resolve depends on it.
	 */
	private ModuleNode module;

	private GroovyServiceGroupParser(IFile file)
	{
		this.file = file;
	}

	/**
	 * @return the service groups of the file's source, empty if it doesn't compile
	 */
	static List<GloopServiceGroup> parse(IFile file, String source)
	{
		return new GroovyServiceGroupParser(file).parse(source);
	}

	private List<GloopServiceGroup> parse(String source)
	{
		CompilerConfiguration configuration = new CompilerConfiguration();
		// Keeps doc comments in the AST so that getGroovydoc in comments returns their text.
		configuration.getOptimizationOptions().put(CompilerConfiguration.GROOVYDOC, true);
		CompilationUnit unit = new CompilationUnit(configuration);
		SourceUnit sourceUnit = unit.addSource(file.getName(), source);
		try
		{
			// CONVERSION builds classes, methods and imports but does not yet resolve class names
			// against imports, which is why resolve performs its own lookup.
			unit.compile(Phases.CONVERSION);
		}
		catch (CompilationFailedException e)
		{
			// Any compile error yields no groups at all, never a partial list.
			return List.of();
		}
		module = sourceUnit.getAST();
		List<GloopServiceGroup> groups = new ArrayList<>();
		for (ClassNode classNode : module.getClasses())
		{
			if (classNode instanceof InnerClassNode || classNode.isScript() || classNode.isInterface()
				|| !Modifier.isPublic(classNode.getModifiers()))
			{
				continue;
			}
			List<GloopCodeServiceMetadata> methods = new ArrayList<>();
			for (MethodNode method : classNode.getMethods())
			{
				// Constructors are not among getMethods, so only public, concrete, non-synthetic
				// methods become services.
				if (Modifier.isPublic(method.getModifiers()) && !method.isAbstract() && !method.isSynthetic())
				{
					methods.add(makeMethod(classNode.getName(), method));
				}
			}
			groups.add(new GloopServiceGroup(classNode.getName(), methods, classNode.getLineNumber()));
		}
		return groups;
	}

	private GloopCodeServiceMetadata makeMethod(String className, MethodNode method)
	{
		List<String> parameters = new ArrayList<>();
		GloopModel input = new GloopModel("input"); //$NON-NLS-1$
		for (Parameter parameter : method.getParameters())
		{
			// These resolved names form the signature that findMethod compares, in declaration
			// order.
			String type = resolve(parameter.getType());
			parameters.add(type);
			// An execution context parameter stays in the signature but gets no input property.
			if (GloopExecutionContext.class.getName().equals(type))
			{
				continue;
			}
			GloopObject<?> object = fromGloopDoc(parameter);
			// A Gloop doc on the parameter replaces the object derived from its type.
			input.addChild(object != null ? object : makeObject(type, parameter.getName()));
		}
		String returnType = resolve(method.getReturnType());
		GloopModel output = new GloopModel("output"); //$NON-NLS-1$
		GloopObject<?> result = fromGloopDoc(method);
		// A doc model named "output" replaces the whole output; any other doc object becomes its
		// only child; without a doc, a non-void return type gives one child named "output".
		if (result instanceof GloopModel model && "output".equals(model.getName())) //$NON-NLS-1$
		{
			output = model;
		}
		else if (result != null)
		{
			output.addChild(result);
		}
		else if (!"void".equals(returnType)) //$NON-NLS-1$
		{
			output.addChild(makeObject(returnType, "output")); //$NON-NLS-1$
		}
		List<String> exceptions = Arrays.stream(method.getExceptions()).map(this::resolve).toList();
		return new GloopCodeServiceMetadata(className, method.getName(), parameters, returnType, exceptions,
			comments(method), input, output, method.getLineNumber());
	}

	// A Gloop object of a Java type name; arrays of other types than byte are array objects
	private static GloopObject<?> makeObject(String type, String name)
	{
		// "String[]" gives an array object of String, while "byte[]" stays a single object of type
		// "byte[]".
		boolean array = type.endsWith("[]") && !"byte[]".equals(type); //$NON-NLS-1$ //$NON-NLS-2$
		String componentType = array ? type.substring(0, type.length() - 2) : type;
		GloopObject<?> object;
		try
		{
			object = GloopObjectRegistry.getRegisteredObjectByType(componentType, name);
		}
		catch (IllegalArgumentException e)
		{
			// Types the registry rejects become plain objects that carry the class name.
			GloopObjectObject unknown = new GloopObjectObject(name);
			unknown.setObjectClassName(componentType);
			object = unknown;
		}
		object.setArray(array);
		return object;
	}

	// The object of a @GloopObjectParameter Gloop doc on the node, if any
	private static GloopObject<?> fromGloopDoc(AnnotatedNode node)
	{
		for (AnnotationNode annotation : node.getAnnotations())
		{
			String name = annotation.getClassNode().getName();
			// Both forms are accepted because an annotation written with its simple name is still
			// unresolved at this phase.
			if (name.equals(GloopObjectParameter.class.getName())
				|| name.equals(GloopObjectParameter.class.getSimpleName()))
			{
				Expression value = annotation.getMember("value"); //$NON-NLS-1$
				// Only a literal string value is parsed; any other expression leaves the node
				// without a doc object.
				if (value instanceof ConstantExpression constant && constant.getValue() instanceof String doc)
				{
					return GloopObjectParserUtils.parseGloopDoc(doc);
				}
			}
		}
		return null;
	}

	// The text of the method's Groovydoc, without the comment marks
	private static String comments(MethodNode method)
	{
		String doc = method.getGroovydoc().getContent();
		if (doc == null || doc.isBlank())
		{
			return null;
		}
		doc = doc.trim().replaceFirst("^/\\*\\*", "").replaceFirst("\\*/$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return doc.lines()
			.map(line -> line.replaceFirst("^\\s*\\* ?", "")) //$NON-NLS-1$ //$NON-NLS-2$
			.reduce((a, b) -> a + "\n" + b) //$NON-NLS-1$
			.orElse("") //$NON-NLS-1$
			.strip();
	}

	// The qualified name of a type as written in the source
	private String resolve(ClassNode type)
	{
		if (type.isArray())
		{
			// Recursion handles nesting, e.g. a two-dimensional int array gives "int[][]".
			return resolve(type.getComponentType()) + "[]"; //$NON-NLS-1$
		}
		String name = type.getName();
		if (type.isResolved() || ClassHelper.isPrimitiveType(type) || "void".equals(name)) //$NON-NLS-1$
		{
			return name;
		}
		// A dotted name is taken as already qualified in the source.
		if (name.indexOf('.') >= 0)
		{
			return name;
		}
		// Lookup order follows Groovy: the file's own classes, explicit imports, the same package,
		// star imports, then default imports; a name found nowhere is returned as written.
		for (ClassNode classNode : module.getClasses())
		{
			if (classNode.getNameWithoutPackage().equals(name))
			{
				return classNode.getName();
			}
		}
		ImportNode explicit = module.getImport(name);
		if (explicit != null)
		{
			return explicit.getType().getName();
		}
		// Groovy keeps the package name with a trailing dot, so plain concatenation gives the
		// qualified name, or just the simple name without a package.
		String packageName = module.getPackageName() == null ? "" : module.getPackageName(); //$NON-NLS-1$
		if (isWorkspaceClass(packageName + name))
		{
			return packageName + name;
		}
		for (ImportNode starImport : module.getStarImports())
		{
			String candidate = starImport.getPackageName() + name;
			// Star imports may name classpath or workspace classes; default imports are checked
			// only on the classpath.
			if (isLoadable(candidate) || isWorkspaceClass(candidate))
			{
				return candidate;
			}
		}
		for (String defaultImport : DEFAULT_IMPORTS)
		{
			if (isLoadable(defaultImport + name))
			{
				return defaultImport + name;
			}
		}
		return name;
	}

	private boolean isWorkspaceClass(String className)
	{
		IPath path = file.getFullPath();
		for (String extension : SOURCE_EXTENSIONS)
		{
			if (CoderResourceUtil.findResource(className, extension, CoderResourceUtil.getInstanceName(path),
				CoderResourceUtil.getIntegratePackageName(path)).isPresent())
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isLoadable(String className)
	{
		try
		{
			// Passing false skips static initialization; a LinkageError counts as not loadable.
			Class.forName(className, false, GroovyServiceGroupParser.class.getClassLoader());
			return true;
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			return false;
		}
	}
}
