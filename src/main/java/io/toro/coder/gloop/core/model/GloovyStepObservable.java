package io.toro.coder.gloop.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.toro.gloop.service.step.gloovy.GloovyStep;

/**
 * Observable of a Gloovy step, running a script; its script lines can be shown as children.
 */
public class GloovyStepObservable extends AbstractContextEditingStepObservable<GloovyStep>
{
	private List<GloovyScriptLine> scriptLines;

	public GloovyStepObservable(InvokeableObservable<?> parent, GloovyStep step)
	{
		super(parent, step);
	}

	public String getGloovyScript()
	{
		return getStep().getGloovyScript();
	}

	public void setGloovyScript(String gloovyScript)
	{
		String oldValue = getGloovyScript();
		getStep().setGloovyScript(gloovyScript);
		// Clears the cached lines so the next getScriptLines splits the new script.
		scriptLines = null;
		firePropertyChange("gloovyScript", oldValue, gloovyScript);
	}

	/**
	 * @return the non-blank lines of the script
	 */
	public List<GloovyScriptLine> getScriptLines()
	{
		if (scriptLines == null)
		{
			List<GloovyScriptLine> lines = new ArrayList<>();
			String script = getGloovyScript();
			if (script != null)
			{
				String[] texts = script.split("\\r?\\n|\\r");
				for (int i = 0; i < texts.length; i++)
				{
					if (!texts[i].isBlank())
					{
						// Line numbers count blank lines too, so they stay 1-based positions in
						// the full script.
						lines.add(new GloovyScriptLine(this, texts[i], i + 1));
					}
				}
			}
			// Unmodifiable because the cached list is handed out; a null script caches an empty
			// list.
			scriptLines = Collections.unmodifiableList(lines);
		}
		return scriptLines;
	}

	/**
	 * A line of the script of a Gloovy step
	 */
	public static class GloovyScriptLine
	{
		private final GloovyStepObservable gloovyStep;
		private final String line;
		private final int lineNumber;

		public GloovyScriptLine(GloovyStepObservable gloovyStep, String line, int lineNumber)
		{
			this.gloovyStep = gloovyStep;
			this.line = line;
			this.lineNumber = lineNumber;
		}

		public GloovyStepObservable getGloovyStep()
		{
			return gloovyStep;
		}

		/**
		 * @return the text of the line
		 */
		public String getLine()
		{
			return line;
		}

		/**
		 * @return the 1-based number of the line in the script
		 */
		public int getLineNumber()
		{
			return lineNumber;
		}

		@Override
		public String toString()
		{
			return line;
		}
	}
}
