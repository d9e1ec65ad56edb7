package io.toro.coder.ui.util;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

/**
 * An {@link IDocumentListener} told only of changes done, to be written as a lambda.
 */
@FunctionalInterface
public interface DocumentListener extends IDocumentListener
{
	/**
	 * Left empty so that only documentChanged is abstract, which is what lets a lambda implement
	 * it.
	 */
	@Override
	default void documentAboutToBeChanged(DocumentEvent event)
	{
	}
}
