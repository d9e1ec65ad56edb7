package io.toro.coder.help.provider;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Gives the help context of an element selected in a structured viewer.
 */
public interface StructuredSelectionContextProvider
{
	/**
	 * @param selectedObject the selected element the help is asked for
	 * @param selection the whole selection
	 * @return the id of the help context, or null if there is none for the element
	 */
	String getContextId(Object selectedObject, IStructuredSelection selection);
}
