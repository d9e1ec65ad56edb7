package io.toro.coder.gloop.ui.reference;

import io.toro.coder.integrate.ui.search.reference.ReferenceAdapterExtensionManager;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.PlatformUI;

/**
 * Property isReference: whether a registered reference adapter answers the receiver, an element or a selection.
 */
public class ReferencePropertyTester extends PropertyTester {

	/**
	 * The property name, arguments and expected value are ignored; any adapter answering the
	 * receiver makes the test true.
	 */
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		return PlatformUI.getWorkbench().getService(ReferenceAdapterExtensionManager.class).getAdapters().stream()
			.anyMatch(adapter -> adapter.isReference(receiver));
	}
}
