package io.toro.coder.integrate.ui.search.reference;

/**
 * Tells the {@link Reference} that an element (or the first element of a selection) stands for, and opens its
 * declaration. Contributed to the extension point {@value ReferenceAdapterExtensionManager#EXTENSION_POINT}.
 */
public interface ReferenceAdapter
{
	/**
	 * Whether element, or the first element of a selection, stands for a reference this adapter
	 * knows.
	 */
	boolean isReference(Object element);

	/**
	 * @return the reference of the element, or null
	 */
	Reference getReference(Object element);

	/**
	 * Opens the declaration of a reference
	 */
	void openReference(Reference reference);
}
