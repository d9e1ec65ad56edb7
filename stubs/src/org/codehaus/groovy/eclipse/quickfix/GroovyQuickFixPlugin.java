// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.quickfix;

import org.eclipse.jdt.internal.corext.template.java.JavaContextType;
import org.eclipse.jface.text.templates.ContextTypeRegistry;

/** Holds the template context types of Groovy code: {@code "groovy"}, resolving JDT's Java template variables. */
public final class GroovyQuickFixPlugin
{
	private static final GroovyQuickFixPlugin DEFAULT = new GroovyQuickFixPlugin();

	private final ContextTypeRegistry templateContextRegistry = new ContextTypeRegistry();

	private GroovyQuickFixPlugin()
	{
		JavaContextType groovy = new JavaContextType();
		groovy.setId("groovy");
		groovy.setName("Groovy");
		groovy.initializeContextTypeResolvers();
		templateContextRegistry.addContextType(groovy);
	}

	/** @return the one instance */
	public static GroovyQuickFixPlugin getDefault()
	{
		return DEFAULT;
	}

	/** @return the registry of Groovy template context types */
	public ContextTypeRegistry getTemplateContextRegistry()
	{
		return templateContextRegistry;
	}
}
