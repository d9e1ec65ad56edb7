/*
 * Gives the value column text of a Gloop model tree. getText returns the plain string of
 * getStyledText, so both always agree, and only the "value" property is handed to
 * ModelLabelProvider.
 */
package io.toro.coder.gloop.ui.modelviewer;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.ui.databind.ModelLabelProvider;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.gloop.object.property.GloopBoolean;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;

public class GloopObjectValueLabelProvider extends ModelLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider
{

	public GloopObjectValueLabelProvider()
	{
		super(ImmutableSet.of("value"));
	}

	@Override
	public String getText(Object element)
	{
		return getStyledText(element).getString();
	}

	/**
	 * Booleans show their value or a gray "null"; other objects show a value only when it is
	 * non-null, not an array and not a model; array items show their value unless the raw value is
	 * a nested object. Anything else gets an empty string.
	 */
	@Override
	public StyledString getStyledText(Object element)
	{
		StyledString str = new StyledString();
		if (element instanceof GloopObjectObservable)
		{
			GloopObjectObservable<?> object = (GloopObjectObservable<?>) element;
			// Booleans are read through the underlying Gloop object, so a null boolean shows
			// "null" while other null scalars show nothing.
			if (object.getGloopObject() instanceof GloopBoolean)
			{
				if (object.getGloopObject().getValue() == null)
				{
					str.append("null", CoderStyler.getGrayStyler());
				}
				else
				{
					str.append(String.valueOf(object.getGloopObject().getValue()));
				}
			}
			else if (object.getValue() != null && !object.isArray() && !(object instanceof GloopModelObservable))
			{
				str.append(String.valueOf(object.getValue()));
			}
		}
		else if (element instanceof GloopArrayItem)
		{
			GloopArrayItem arrayItem = (GloopArrayItem) element;
			if (!(arrayItem.getRawValue() instanceof GloopObjectObservable))
			{
				str.append(String.valueOf(arrayItem.getValue()));
			}
		}
		return str;
	}

}
