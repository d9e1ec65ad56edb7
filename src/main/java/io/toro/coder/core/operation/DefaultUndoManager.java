/*
 * Runs, undoes and redoes operations through the platform's shared operation history, tagging each
 * executed one with a context owned by this manager so undo and redo reach only its own
 * operations. Every result, including exceptions turned into statuses, passes through report
 * before being returned.
 */
package io.toro.coder.core.operation;

import io.toro.coder.core.util.ExceptionUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;

/**
 * Undo manager with an undo context of its own in the shared Eclipse operation history
 */
public class DefaultUndoManager implements UndoManager
{
	private final IOperationHistory history;
	private final IUndoContext undoContext;

	public DefaultUndoManager()
	{
		history = OperationHistoryFactory.getOperationHistory();
		// The context is keyed by this instance, so two managers never share undo or redo stacks.
		undoContext = new ObjectUndoContext(this);
	}

	@Override
	public IStatus execute(IUndoableOperation operation)
	{
		// Must precede execute, because the history files the operation under the contexts it has
		// when it runs.
		operation.addContext(undoContext);
		try
		{
			return report(history.execute(operation, null, null));
		}
		catch (ExecutionException e)
		{
			return report(ExceptionUtil.createMultiStatus("Failed to execute " + operation.getLabel(), e)); //$NON-NLS-1$
		}
	}

	@Override
	public IStatus undo()
	{
		try
		{
			return report(history.undo(undoContext, null, null));
		}
		catch (ExecutionException e)
		{
			return report(ExceptionUtil.createMultiStatus("Failed to undo", e)); //$NON-NLS-1$
		}
	}

	@Override
	public IStatus redo()
	{
		try
		{
			return report(history.redo(undoContext, null, null));
		}
		catch (ExecutionException e)
		{
			return report(ExceptionUtil.createMultiStatus("Failed to redo", e)); //$NON-NLS-1$
		}
	}

	@Override
	public void flushUndoContext()
	{
		// Empties both the undo and redo lists of this context only.
		history.dispose(undoContext, true, true, false);
	}

	private IStatus report(IStatus status)
	{
		// The mask matches either severity, so OK, INFO and CANCEL statuses are returned unlogged.
		if (status.matches(IStatus.ERROR | IStatus.WARNING))
		{
			ILog.of(DefaultUndoManager.class).log(status);
		}
		return status;
	}
}
