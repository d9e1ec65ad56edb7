/*
 * Holds a gloop-typed reference to a declared variable: the owning service's namespace, the line
 * number of the step that declares it, and the property path inside it.
 */
package io.toro.coder.gloop.ui.reference;

import io.toro.coder.integrate.ui.search.reference.Reference;

public class DeclaredVariableReference extends Reference {

	private int lineNumber;
	private String[] propertyPath;
	
	public DeclaredVariableReference(String namespace, int lineNumber, String[] propertyPath) {
		super(namespace, "gloop");
		this.lineNumber = lineNumber;
		this.propertyPath = propertyPath;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String[] getPropertyPath() {
		return propertyPath;
	}
	
	
}
