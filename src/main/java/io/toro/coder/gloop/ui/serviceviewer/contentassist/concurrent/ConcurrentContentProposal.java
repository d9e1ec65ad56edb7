/*
 * Adds a concurrent step through the shared add-step logic, then marks it asynchronous. The label
 * and the async overlay on the concurrent image identify the variant. apply sets the "async"
 * property to true only when the superclass returns a structured selection headed by a
 * ConcurrentStepObservable, and returns that selection unchanged either way.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.concurrent;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.ConcurrentStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.AddStepContentProposal;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledString;

public class ConcurrentContentProposal
								extends AddStepContentProposal {

	public ConcurrentContentProposal(String category, int priority) {
		super("concurrent", category, priority);
		label = new StyledString("Concurrent (async)");
		image = CoderUIPlugin.getImageWithOverlay(Images.CONCURRENT_STEP, Images.ASYNC_OVERLAY, 1);
	}

	@Override
	protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {
		ISelection selection = super.apply(undoManager, targetParent, targetIndex);

		// instanceof is false for null, so a null selection skips the property update and is
		// returned as is.
		if(selection instanceof IStructuredSelection && ((IStructuredSelection)selection).getFirstElement() instanceof ConcurrentStepObservable) {
			ConcurrentStepObservable concurrentStep = (ConcurrentStepObservable) ((IStructuredSelection)selection).getFirstElement();
			// Runs as a separate undoable operation after the add.
			undoManager.execute(GloopOperationFactory.createSetProperty(concurrentStep, "async", true));
		}

		return selection;
	}

}
