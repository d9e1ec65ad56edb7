// Stands in for the Integrate (Martini) server: how it compiles Gloovy scripts for the Coder HTTP API.
package io.toro.coder.stubs.integrate;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SimpleMessage;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;

/**
 * Compiles a Gloovy script as a Groovy script, up to class generation in memory (no class file is written), and
 * tells its first error.
 */
final class GloovyCompiler
{
	/**
	 * A compile error; line and columns count from 1 (-1 if unknown), the end column is past the error on its line
	 */
	record Problem(String message, int line, int startColumn, int endColumn)
	{
	}

	private GloovyCompiler()
	{
	}

	/**
	 * @return the first error, or null if the script compiles
	 */
	static Problem compile(String script)
	{
		String source = script != null ? script : "";
		CompilerConfiguration configuration = new CompilerConfiguration();
		try (GroovyClassLoader loader = new GroovyClassLoader(GloovyCompiler.class.getClassLoader(), configuration))
		{
			CompilationUnit unit = new CompilationUnit(configuration, null, loader);
			unit.addSource("Gloovy.groovy", source);
			unit.compile(Phases.CLASS_GENERATION);
			return null;
		}
		catch (MultipleCompilationErrorsException e)
		{
			return problem(e.getErrorCollector().getError(0), source, e);
		}
		catch (CompilationFailedException | IOException e)
		{
			return new Problem(e.getMessage(), -1, -1, -1);
		}
	}

	private static Problem problem(Message message, String source, Exception failure)
	{
		if (message instanceof SyntaxErrorMessage syntaxError)
		{
			SyntaxException cause = syntaxError.getCause();
			int line = cause.getStartLine();
			int start = cause.getStartColumn();
			int end = cause.getEndLine() == line && cause.getEndColumn() > start ? cause.getEndColumn() : lineEnd(source, line);
			return new Problem(cause.getOriginalMessage().trim(), line, start, Math.max(end, start + 1));
		}
		if (message instanceof ExceptionMessage exception)
		{
			return new Problem(exception.getCause().getMessage(), -1, -1, -1);
		}
		if (message instanceof SimpleMessage simple)
		{
			return new Problem(simple.getMessage(), -1, -1, -1);
		}
		return new Problem(failure.getMessage(), -1, -1, -1);
	}

	/**
	 * @return the column past the last character of a line
	 */
	private static int lineEnd(String source, int line)
	{
		String[] lines = source.split("\r\n|\r|\n", -1);
		return line >= 1 && line <= lines.length ? lines[line - 1].length() + 1 : -1;
	}
}
