package io.toro.coder.gloop.ui.property;

import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.StepObservable;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

/**
 * AbstractTypeMapper that maps the selection into a specific class to drive
 * the tabs that get displayed. If the selection is any subclass of GloopModelObservable,
 * it maps to Object.
 *
 */
public class GloopPropertyTypeMapper extends AbstractTypeMapper
{
	@Override
	public Class mapType(Object object) 
	{
		if (object instanceof IStructuredSelection) 
		{
			Object selection = ((IStructuredSelection) object).getFirstElement();
			
			// Strict subclasses of GloopModelObservable map to Object before the other checks. A
			// subclass that is also a property or step still maps to Object. The exact
			// GloopModelObservable class falls through.
			if (selection instanceof GloopModelObservable && selection.getClass() != GloopModelObservable.class)
			{
				return Object.class;
			}
			
			if (selection instanceof GloopPropertyObservable) 
			{
				return GloopPropertyObservable.class;
			}
			else if (selection instanceof StepObservable) 
			{
				return StepObservable.class;
			}
			else if (selection instanceof AbstractGloopServiceObservable) 
			{
				return AbstractGloopServiceObservable.class;
			}
			
		}
		
		// The same subclass rule applies when the object is not a selection.
		if (object instanceof GloopModelObservable && object.getClass() != GloopModelObservable.class) return Object.class;
		
		return super.mapType(object);
	}
}
