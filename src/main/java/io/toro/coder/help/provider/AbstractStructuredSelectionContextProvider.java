package io.toro.coder.help.provider;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * The help context provider of a structured viewer: the context and search expression follow the first selected
 * element, the context falls back to {@link #defaultContextId}.
 */
public abstract class AbstractStructuredSelectionContextProvider
	implements StructuredSelectionContextProvider, IContextProvider
{
	protected final StructuredViewer viewer;

	protected String defaultContextId;

	public AbstractStructuredSelectionContextProvider(StructuredViewer viewer)
	{
		this.viewer = viewer;
	}

	/**
	 * @return the search expression of the dynamic help for the selected element, or null for the default one
	 */
	public abstract String getSearchExpression(Object selectedObject, IStructuredSelection selection);

	@Override
	public int getContextChangeMask()
	{
		// Only selection changes make the help system ask again, since both the context and the
		// search expression follow the first selected element.
		return SELECTION;
	}

	@Override
	public IContext getContext(Object target)
	{
		IStructuredSelection selection = viewer.getStructuredSelection();
		// On an empty selection the first element is null, and subclasses get that null with the
		// empty selection.
		String contextId = getContextId(selection.getFirstElement(), selection);
		if (contextId == null)
		{
			contextId = defaultContextId;
		}
		// With neither an element context nor a default id, no context is given.
		return contextId == null ? null : HelpSystem.getContext(contextId);
	}

	@Override
	public String getSearchExpression(Object target)
	{
		IStructuredSelection selection = viewer.getStructuredSelection();
		return getSearchExpression(selection.getFirstElement(), selection);
	}
}
