/*
 * Property source for a typed model object, which also receives a Gloop resolver and an undo
 * manager alongside the object.
 */
package io.toro.coder.gloop.ui.property;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;

import org.eclipse.ui.views.properties.IPropertySource;

public interface GloopPropertySource<T> extends IPropertySource
{
	
	public void setGloopResolver(CoderGloopResolver resolver);
	
	public void setUndoManager(UndoManager undoManager);
	
	public void setSource(T modObject);
}
