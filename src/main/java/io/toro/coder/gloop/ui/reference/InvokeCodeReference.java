/*
 * A reference that calls code: the namespace and type go to the base reference, and the class
 * name, method name and parameter list are kept as given.
 */
package io.toro.coder.gloop.ui.reference;

import io.toro.coder.integrate.ui.search.reference.Reference;

import java.util.List;

public class InvokeCodeReference extends Reference {

	private String className;
	private String methodName;
	private List<String> params;

	public InvokeCodeReference(String namespace, String type, String className, String methodName, List<String> params) {
		super(namespace, type);
		this.className = className;
		this.methodName = methodName;
		this.params = params;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public List<String> getParams() {
		return params;
	}
}
