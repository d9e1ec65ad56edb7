package io.toro.coder.core.operation;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;

/**
 * Executes undoable operations of an editor or viewer and undoes and redoes them
 */
public interface UndoManager
{
	/**
	 * Executes operation and adds it to the undo history
	 *
	 * @return the status of the execution
	 */
	IStatus execute(IUndoableOperation operation);

	/**
	 * Undoes the last executed or redone operation
	 */
	IStatus undo();

	/**
	 * Redoes the last undone operation
	 */
	IStatus redo();

	/**
	 * Forgets all operations to undo and redo
	 */
	void flushUndoContext();
}
