/*
 * A content provider contract that resolves each line element to its input and output ends and
 * reports the lines and their enabled state.
 */
package io.toro.coder.gloop.ui.mapper;

import java.util.List;

import org.eclipse.jface.viewers.IContentProvider;

public interface MapperLineProvider extends IContentProvider {
	Object getOutputElement(Object element);
	
	Object getInputElement(Object element);
	
	List<?> getLineElements(Object input);
	
	boolean isEnabled(Object lineElement);
}
