/*
 * Filters a tree to properties whose name contains the search text, ignoring case, and keeps each
 * ancestor of a match by searching arrays and model children recursively. The first matching
 * property is recorded for the caller. A null or empty search shows every element; setTextSearch
 * resets the recorded match.
 */
package io.toro.coder.gloop.ui.modelviewer;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class PropertyNameSearchFilter extends ViewerFilter
{
	/**
	 * Stored lower-cased; null means no filtering.
	 */
	private String textSearch;
	/**
	 * The first match in select call order, which can be a deep child found while a parent was
	 * checked.
	 */
	private Object firstResult;

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		if (textSearch == null) return true;
		if (element instanceof GloopPropertyObservable)
		{
			GloopPropertyObservable property = (GloopPropertyObservable) element;
			// Only the name is lower-cased here; the search text already is.
			if (property.getName() != null && property.getName().toLowerCase().contains(textSearch))
			{
				if (firstResult == null) firstResult = property;
				return true;
			}
			if (property instanceof GloopObjectObservable)
			{
				GloopObjectObservable<?> objectObservable = (GloopObjectObservable<?>) property;
				if (objectObservable.isArray())
				{
					// An array is kept when any of its items passes the same test.
					for (GloopArrayItem item : objectObservable.getArrayItems())
					{
						if (select(viewer, objectObservable, item)) return true;
					}
				}
				if (objectObservable instanceof GloopModelObservable)
				{
					GloopModelObservable modelObservable = (GloopModelObservable) objectObservable;
					// Reference properties are searched before the model's own, e.g. searching
					// "zip" keeps an "address" model whose child "zipCode" matches.
					for (GloopObjectObservable<?> child : Iterables.concat(modelObservable.getReferenceProperties(), modelObservable.getProperties()))
					{
						if (select(viewer, modelObservable, child)) return true;
					}
				}
			}
		}
		return false;
	}

	public void setTextSearch(String textSearch)
	{
		// Lower-cased first, then empty input is turned into null, e.g. "Zip" becomes "zip" and ""
		// becomes null.
		this.textSearch = textSearch == null ? null : textSearch.toLowerCase();
		if (Strings.isNullOrEmpty(textSearch)) this.textSearch = null;
		this.firstResult = null;
	}

	public Object getFirstResult()
	{
		return firstResult;
	}

}
