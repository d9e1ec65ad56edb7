/*
 * Gloop-typed reference to a property of a gloop service's input or output, given as a property
 * path plus a flag that tells input from output.
 */
package io.toro.coder.gloop.ui.reference;

import io.toro.coder.integrate.ui.search.reference.Reference;

public class GloopServiceIOReference extends Reference {

	private String[] propertyPath;
	/**
	 * True for the service's input model, false for its output model.
	 */
	private boolean input;
	
	public GloopServiceIOReference(String gloopServiceNamespace, String[] propertyPath, boolean input) {
		super(gloopServiceNamespace, "gloop");
		this.propertyPath = propertyPath;
		this.input = input;
	}

	public String[] getPropertyPath() {
		return propertyPath;
	}

	public boolean isInput() {
		return input;
	}
}
