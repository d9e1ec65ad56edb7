package io.toro.coder.gloop.core.gloovy;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.Variable;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.syntax.Types;

/**
 * Types the expressions of Gloovy scripts on their Groovy AST: the script's variables by their declarations, the other
 * names as the properties of the active context model (the pipeline of the step whose script is edited), Gloop model
 * properties by the model, and the rest by the Java classes of the types.
 */
public final class GloovyScriptTypeLookup
{
	/**
	 * Set and read from any thread. Volatile so that a lookup sees the latest model without
	 * locking.
	 */
	private static volatile GloopModel activeContextModel;

	private GloovyScriptTypeLookup()
	{
	}

	/**
	 * @param model the pipeline whose properties the scripts edited from now on read, null for none
	 */
	public static void setActiveContextModel(GloopModel model)
	{
		activeContextModel = model;
	}

	/**
	 * @return the properties of the active context model with their types, by name; empty without one
	 */
	public static Map<String, ClassNode> getContextVariables()
	{
		// Read once, so a concurrent reset to null between the check and the use can't reach
		// getProperties.
		GloopModel model = activeContextModel;
		return model == null ? Collections.emptyMap() : getProperties(model);
	}

	/**
	 * @return the Gloop properties of a Gloop model's type (see {@link ASTUtil#getClassType(GloopObject)}) with their
	 *         types, by name; empty for other types
	 */
	public static Map<String, ClassNode> getProperties(ClassNode type)
	{
		Object object = type == null ? null : type.getNodeMetaData(ASTUtil.GLOOP_OBJECT);
		return object instanceof GloopModel model ? getProperties(model) : Collections.emptyMap();
	}

	/**
	 * @param module the script, or null
	 * @param loader loads the classes the script names
	 * @return the variables the script declares (declarations, parameters, for and catch variables) with their types,
	 *         by name
	 */
	public static Map<String, ClassNode> getDeclaredVariables(ModuleNode module, ClassLoader loader)
	{
		Scope scope = new Scope(module, loader);
		if (module != null)
		{
			Declarations declarations = new Declarations(scope);
			module.getStatementBlock().visit(declarations);
			for (MethodNode method : module.getMethods())
			{
				for (Parameter parameter : method.getParameters())
				{
					// Parameters are declared before the body is visited, so they win over
					// same-named locals. A def parameter has no initializer, so it is typed
					// Object.
					declarations.declare(parameter, null);
				}
				if (method.getCode() != null)
				{
					method.getCode().visit(declarations);
				}
			}
		}
		return scope.variables;
	}

	/**
	 * @param module the script the expression is in, or null
	 * @param loader loads the classes the script names
	 * @return the type of the expression, null if it can't be told
	 */
	public static ClassNode lookupType(Expression expression, ModuleNode module, ClassLoader loader)
	{
		Scope scope = new Scope(module, loader);
		// getDeclaredVariables fills its own Scope, so the result is copied into this one before
		// typing the expression.
		scope.variables.putAll(getDeclaredVariables(module, loader));
		return scope.type(expression);
	}

	private static Map<String, ClassNode> getProperties(GloopModel model)
	{
		Map<String, ClassNode> properties = new LinkedHashMap<>();
		for (GloopObject<?> property : model.<GloopObject<?>>getGloopProperties())
		{
			// On duplicate property names the first one wins.
			properties.putIfAbsent(property.getName(), ASTUtil.getClassType(property));
		}
		return properties;
	}

	// The declared variables of a script and the types of its expressions
	private static final class Scope
	{
		final ModuleNode module;
		final ClassLoader loader;
		final Map<String, ClassNode> variables = new LinkedHashMap<>();

		Scope(ModuleNode module, ClassLoader loader)
		{
			this.module = module;
			this.loader = loader;
		}

		ClassNode type(Expression expression)
		{
			if (expression instanceof VariableExpression variable)
			{
				String name = variable.getName();
				ClassNode type = variables.get(name);
				// Script variables shadow context properties. A leading $ is dropped, so "$input"
				// finds the property "input".
				return type != null ? type : getContextVariables().get(name.startsWith("$") ? name.substring(1) : name);
			}
			if (expression instanceof PropertyExpression property)
			{
				ClassNode owner = type(property.getObjectExpression());
				// A dynamic property name such as obj."$x" has no string form and gives null.
				return owner == null || property.getPropertyAsString() == null ? null
					: memberType(owner, property.getPropertyAsString());
			}
			if (expression instanceof MethodCallExpression call)
			{
				return methodType(call);
			}
			if (expression instanceof BinaryExpression binary && binary.getOperation().getType() == Types.LEFT_SQUARE_BRACKET)
			{
				ClassNode owner = type(binary.getLeftExpression());
				return owner == null ? null : elementType(owner);
			}
			return resolve(expression.getType());
		}

		private ClassNode methodType(MethodCallExpression call)
		{
			String name = call.getMethodAsString();
			if (name == null)
			{
				return null;
			}
			// Implicit-this calls search the script's own methods. Owner stays null, so bind can't
			// bind their type variables.
			ClassNode owner = call.isImplicitThis() ? null : type(call.getObjectExpression());
			Collection<MethodNode> methods = call.isImplicitThis() && module != null ? module.getMethods()
				: owner != null ? ASTUtil.getMethods(owner) : Collections.emptyList();
			// A non-tuple argument gives -1, which no parameter count matches. The name-only
			// fallback below then picks the first method of that name.
			int arguments = call.getArguments() instanceof TupleExpression tuple
				? tuple.getExpressions().size() : -1;
			Optional<MethodNode> method = methods.stream()
				.filter(candidate -> candidate.getName().equals(name) && candidate.getParameters().length == arguments)
				.findFirst()
				.or(() -> methods.stream().filter(candidate -> candidate.getName().equals(name)).findFirst());
			return method.map(found -> bind(resolve(found.getReturnType()), owner)).orElse(null);
		}

		// The type of a property of an object of type owner
		private ClassNode memberType(ClassNode owner, String name)
		{
			// A Gloop model's members are its Gloop properties only; getters and fields are not
			// consulted.
			if (owner.getNodeMetaData(ASTUtil.GLOOP_OBJECT) != null)
			{
				return getProperties(owner).get(name);
			}
			// For example, name "size" matches getSize() or isSize(). The name must not be empty.
			String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
			for (MethodNode method : ASTUtil.getMethods(owner))
			{
				if (method.getParameters().length == 0 && !method.isStatic()
					&& (method.getName().equals("get" + capitalized) || method.getName().equals("is" + capitalized)))
				{
					return bind(resolve(method.getReturnType()), owner);
				}
			}
			// Fields are read from the redirect, so a parameterised reference such as List<String>
			// finds the class's fields. Only public fields count.
			FieldNode field = owner.redirect().getField(name);
			if (field != null && field.isPublic())
			{
				return bind(resolve(field.getType()), owner);
			}
			// GPath: a property of a collection is the list of the property of its elements
			ClassNode element = isA(owner, Iterable.class) ? elementType(owner) : null;
			ClassNode elementProperty = element == null ? null : memberType(element, name);
			if (elementProperty == null)
			{
				return null;
			}
			ClassNode list = ClassHelper.LIST_TYPE.getPlainNodeReference();
			// Wrapped so that a primitive element property such as int gives List<Integer>.
			list.setGenericsTypes(new GenericsType[] { new GenericsType(ClassHelper.getWrapper(elementProperty)) });
			return list;
		}

		// The type of owner[index]
		private ClassNode elementType(ClassNode owner)
		{
			if (owner.isArray())
			{
				return owner.getComponentType();
			}
			// Indexing a string yields a String, not a char.
			if (isA(owner, CharSequence.class))
			{
				return ClassHelper.STRING_TYPE;
			}
			GenericsType[] generics = owner.getGenericsTypes();
			// Raw types and type variables have no usable type arguments, so their elements can't
			// be told.
			if (generics == null || generics.length == 0 || owner.isGenericsPlaceHolder())
			{
				return null;
			}
			if (isA(owner, Map.class) && generics.length == 2)
			{
				// Map<K, V>[key] gives V.
				return generics[1].getType();
			}
			return isA(owner, Iterable.class) ? generics[0].getType() : null;
		}

		// A type variable of owner's class, e.g. E of List<E>.get(int), bound to owner's type argument
		private ClassNode bind(ClassNode type, ClassNode owner)
		{
			if (!type.isGenericsPlaceHolder())
			{
				return type;
			}
			GenericsType[] declared = owner == null ? null : owner.redirect().getGenericsTypes();
			GenericsType[] actual = owner == null ? null : owner.getGenericsTypes();
			// Only a parameterised reference such as List<String> differs from its redirect. The
			// class node itself holds its declared variables in both arrays, so binding against it
			// would return the variable itself.
			if (declared != null && actual != null && declared.length == actual.length && owner != owner.redirect())
			{
				for (int i = 0; i < declared.length; i++)
				{
					if (declared[i].getName().equals(type.getUnresolvedName()))
					{
						return actual[i].getType();
					}
				}
			}
			// An unbound type variable, for example on an implicit-this call, falls back to its
			// redirect.
			return type.redirect();
		}

		private ClassNode resolve(ClassNode type)
		{
			return ASTUtil.resolve(type, module, loader);
		}

		private static boolean isA(ClassNode type, Class<?> superType)
		{
			try
			{
				// getTypeClass needs a resolved node and a loadable class. Failures to load count
				// as not a subtype.
				return type.isResolved() && superType.isAssignableFrom(type.getTypeClass());
			}
			catch (LinkageError | RuntimeException e)
			{
				return false;
			}
		}
	}

	// Collects the variables a script declares, typed as declared or, for def, by their initializers
	private static final class Declarations extends CodeVisitorSupport
	{
		private final Scope scope;

		Declarations(Scope scope)
		{
			this.scope = scope;
		}

		void declare(Variable variable, Expression initializer)
		{
			// A declared type wins. A def variable takes its initializer's type. Without either,
			// the variable is typed Object.
			ClassNode type = !variable.isDynamicTyped() ? scope.resolve(variable.getOriginType())
				: initializer != null ? scope.type(initializer) : null;
			// The whole script is one flat scope: the first declaration of a name, in any method
			// or closure, keeps its type.
			scope.variables.putIfAbsent(variable.getName(), type != null ? type : ClassHelper.OBJECT_TYPE);
		}

		@Override
		public void visitDeclarationExpression(DeclarationExpression expression)
		{
			// The initializer is visited first, so variables declared inside it, such as closure
			// parameters, are recorded before this one.
			super.visitDeclarationExpression(expression);
			if (expression.isMultipleAssignmentDeclaration())
			{
				// Variables of def (a, b) = … are typed only by their declared types; they get no
				// per-element typing.
				expression.getTupleExpression().getExpressions().forEach(variable -> declare((VariableExpression) variable, null));
			}
			else
			{
				declare(expression.getVariableExpression(), expression.getRightExpression());
			}
		}

		@Override
		public void visitClosureExpression(ClosureExpression expression)
		{
			if (expression.getParameters() != null)
			{
				for (Parameter parameter : expression.getParameters())
				{
					declare(parameter, null);
				}
			}
			super.visitClosureExpression(expression);
		}

		@Override
		public void visitForLoop(ForStatement loop)
		{
			Parameter variable = loop.getVariable();
			if (variable != ForStatement.FOR_LOOP_DUMMY)
			{
				// Only for-in loops carry a variable. An untyped one gets the collection's element
				// type, which the declare below then keeps through putIfAbsent.
				ClassNode collection = variable.isDynamicTyped() ? scope.type(loop.getCollectionExpression()) : null;
				ClassNode element = collection == null ? null : scope.elementType(collection);
				if (element != null)
				{
					scope.variables.putIfAbsent(variable.getName(), element);
				}
				declare(variable, null);
			}
			super.visitForLoop(loop);
		}

		@Override
		public void visitCatchStatement(CatchStatement statement)
		{
			// Declared before the body is visited, like closure parameters.
			declare(statement.getVariable(), null);
			super.visitCatchStatement(statement);
		}
	}
}
