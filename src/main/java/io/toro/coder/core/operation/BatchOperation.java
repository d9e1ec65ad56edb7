/*
 * Groups undoable operations into one undo history entry. The builder collects the operations, and
 * the batch keeps an unmodifiable copy. Execute and redo share forward(), which runs the list in
 * order; on a failing status or exception it undoes the operations already done, in reverse, so
 * the batch takes effect fully or not at all. Undo walks the list backwards and, on a failing
 * status, redoes those already undone. Progress is split one unit per operation.
 */
package io.toro.coder.core.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Operation that executes and redoes a list of operations in order and undoes them in reverse order, as one
 * step of the undo history. If an operation fails, those done before it are rolled back.
 */
public class BatchOperation extends AbstractOperation
{
	private final List<IUndoableOperation> operations;

	private BatchOperation(String label, List<IUndoableOperation> operations)
	{
		super(label);
		// Copied so operations added to the builder after build don't change this batch.
		this.operations = Collections.unmodifiableList(new ArrayList<>(operations));
	}

	@Override
	public boolean canExecute()
	{
		// An empty batch cannot execute, and only the first operation's canExecute is consulted.
		return !operations.isEmpty() && operations.get(0).canExecute();
	}

	@Override
	public boolean canUndo()
	{
		return operations.stream().allMatch(IUndoableOperation::canUndo);
	}

	@Override
	public boolean canRedo()
	{
		return operations.stream().allMatch(IUndoableOperation::canRedo);
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return forward(monitor, info, false);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return forward(monitor, info, true);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		SubMonitor progress = SubMonitor.convert(monitor, getLabel(), operations.size());
		for (int i = operations.size() - 1; i >= 0; i--)
		{
			// Example with three operations: if undoing index 1 fails, index 2 was already undone,
			// and rollForward(2) redoes it before the failing status is returned.
			IStatus status = operations.get(i).undo(progress.split(1), info);
			if (!status.isOK())
			{
				// Bring back what was already undone
				rollForward(i + 1, info);
				return status;
			}
		}
		return Status.OK_STATUS;
	}

	@Override
	public void dispose()
	{
		operations.forEach(IUndoableOperation::dispose);
	}

	private IStatus forward(IProgressMonitor monitor, IAdaptable info, boolean redo) throws ExecutionException
	{
		SubMonitor progress = SubMonitor.convert(monitor, getLabel(), operations.size());
		for (int i = 0; i < operations.size(); i++)
		{
			IUndoableOperation operation = operations.get(i);
			IStatus status;
			try
			{
				status = redo ? operation.redo(progress.split(1), info) : operation.execute(progress.split(1), info);
			}
			catch (ExecutionException | RuntimeException e)
			{
				// Operations 0 to i-1 are undone, then the same exception is rethrown; the failing
				// operation itself is not undone.
				rollBack(i, info);
				throw e;
			}
			if (!status.isOK())
			{
				// A failure at i = 2 undoes index 1, then index 0.
				rollBack(i, info);
				return status;
			}
		}
		return Status.OK_STATUS;
	}

	// Undoes the operations before index end
	private void rollBack(int end, IAdaptable info) throws ExecutionException
	{
		for (int i = end - 1; i >= 0; i--)
		{
			// Undone with a null monitor, and the statuses returned are ignored.
			operations.get(i).undo(null, info);
		}
	}

	// Redoes the operations from index start
	private void rollForward(int start, IAdaptable info) throws ExecutionException
	{
		for (int i = start; i < operations.size(); i++)
		{
			operations.get(i).redo(null, info);
		}
	}

	/**
	 * Collects the operations of a batch
	 */
	public static class BatchOperationBuilder
	{
		private final String label;
		private final List<IUndoableOperation> operations = new ArrayList<>();

		public BatchOperationBuilder(String label)
		{
			this.label = label;
		}

		public BatchOperationBuilder addOperation(IUndoableOperation operation)
		{
			operations.add(operation);
			return this;
		}

		/**
		 * Lets adder add operations to the batch
		 */
		public BatchOperationBuilder addAll(Consumer<List<IUndoableOperation>> adder)
		{
			// The adder gets the builder's own list, so whatever it adds goes straight into the
			// batch.
			adder.accept(operations);
			return this;
		}

		public boolean hasOperations()
		{
			return !operations.isEmpty();
		}

		public BatchOperation build()
		{
			// Building with no operations gives a batch whose canExecute is false.
			return new BatchOperation(label, operations);
		}
	}
}
