/*
 * Model-typed reference to a property inside a model namespace; an empty path refers to the model
 * as a whole.
 */
package io.toro.coder.gloop.ui.reference;

import io.toro.coder.integrate.ui.search.reference.Reference;

public class ModelPropertyReference extends Reference {

	private String[] propertyPath;
	
	public ModelPropertyReference(String namespace, String[] propertyPath) {
		super(namespace, "model");
		this.propertyPath = propertyPath;
	}

	public String[] getPropertyPath() {
		return propertyPath;
	}
}
