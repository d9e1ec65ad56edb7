// Stand-in for Groovy-Eclipse (org.codehaus.groovy.eclipse), written from the plug-in's calls.
package org.codehaus.groovy.eclipse.codeassist.proposals;

import java.lang.reflect.Modifier;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.PropertyNode;
import org.codehaus.groovy.eclipse.codeassist.requestor.ContentAssistContext;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.internal.ui.text.java.JavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.viewers.StyledString;

/** Proposes a property: its name replaces the name part being typed. */
public class GroovyPropertyProposal implements IGroovyProposal
{
	private final PropertyNode property;
	private final String contributor;

	/**
	 * @param property the property proposed
	 * @param contributor who proposes it, shown after the declaring type
	 */
	public GroovyPropertyProposal(PropertyNode property, String contributor)
	{
		this.property = property;
		this.contributor = contributor;
	}

	/** @return a {@link JavaCompletionProposal} showing {@code name : Type - Declaring (contributor)} with a field image */
	@Override
	public IJavaCompletionProposal createJavaProposal(ContentAssistContext context, JavaContentAssistInvocationContext javaContext)
	{
		String name = property.getName();
		StyledString display = new StyledString(name);
		if (property.getType() != null)
		{
			display.append(" : " + property.getType().getNameWithoutPackage(), StyledString.DECORATIONS_STYLER);
		}
		ClassNode declaring = property.getDeclaringClass();
		display.append(" - " + (declaring == null ? "" : declaring.getNameWithoutPackage() + " ") + "(" + contributor + ")",
			StyledString.QUALIFIER_STYLER);
		int prefix = context.completionExpression.length();
		return new JavaCompletionProposal(name, context.completionLocation - prefix, prefix,
			JavaPluginImages.get(imageKey(property.getModifiers())), display, 1);
	}

	private static String imageKey(int modifiers)
	{
		if (Modifier.isPublic(modifiers))
		{
			return JavaPluginImages.IMG_FIELD_PUBLIC;
		}
		if (Modifier.isProtected(modifiers))
		{
			return JavaPluginImages.IMG_FIELD_PROTECTED;
		}
		return Modifier.isPrivate(modifiers) ? JavaPluginImages.IMG_FIELD_PRIVATE : JavaPluginImages.IMG_FIELD_DEFAULT;
	}
}
