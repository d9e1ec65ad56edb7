/*
 * Offers a content-assist proposal that inserts a new step of one type. The step type string
 * selects the label and image and is also used as key and sort key. Applying it builds a fresh
 * step and adds it through the undo manager, so the insertion can be undone.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.GloopUIPlugin;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class AddStepContentProposal extends GloopServiceContentProposal {
	private String stepType;

	public AddStepContentProposal(String stepType, String category, int priority) {
		super(GloopUIPlugin.getStepTypeLabel(stepType),
				GloopUIPlugin.getStepTypeImage(stepType),
				GloopUIPlugin.getStepTypeLabel(stepType),
				stepType,
				category,
				priority,
				stepType);
		this.stepType = stepType;
	}

	@Override
	protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {
		StepObservable<?> step = GloopObservableFactory.makeStepFromType(stepType);
		undoManager.execute(GloopOperationFactory.createAddStep(targetParent, step, targetIndex));
		// The new step becomes the selection, so the viewer moves to it after insertion.
		return new StructuredSelection(step);
	}

}
