/*
 * Adds a block step through the shared add-step logic, then sets its try variant as a second
 * undoable operation. The superclass is built with the step name "block". apply configures the
 * step only when the superclass returns a non-empty structured selection whose first element is a
 * BlockStepObservable; in that case it moves the selection to the block's try step.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.block;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.BlockStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.AddStepContentProposal;
import io.toro.gloop.service.step.block.BlockStepType;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;

public class BlockStepTypeContentProposal
								extends AddStepContentProposal {
	private BlockStepType blockStepType;

	/**
	 * The key doubles as the sort key, so block proposals are ordered by their search strings.
	 */
	public BlockStepTypeContentProposal(String label, String info, String key, String category, int priority, BlockStepType blockStepType) {
		super("block", category, priority);
		this.label = new StyledString(label);
		this.info = info;
		this.sortKey = key;
		this.key = key;
		this.blockStepType = blockStepType;
	}

	@Override
	protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {
		ISelection selection = super.apply(undoManager, targetParent, targetIndex);

		// A null, empty or non-structured selection from the superclass means there is no block to
		// configure; it is returned unchanged.
		if(selection != null &&
				!selection.isEmpty() &&
				selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();

			if(element instanceof BlockStepObservable) {
				BlockStepObservable blockStep = (BlockStepObservable) element;
				// Executed through the undo manager after the add, so setting the type is recorded
				// as its own operation.
				undoManager.execute(GloopOperationFactory.createSetBlockType(blockStep, blockStepType));

				return new StructuredSelection(blockStep.getTryStep()); // Select the try block
			}
		}

		return selection;
	}

}
