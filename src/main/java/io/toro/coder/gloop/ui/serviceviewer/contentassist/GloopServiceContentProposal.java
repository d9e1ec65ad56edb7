package io.toro.coder.gloop.ui.serviceviewer.contentassist;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.NestableStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.DefaultContentProposal;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * A ContentProposal that operates on a GloopService.
 */
public abstract class GloopServiceContentProposal extends DefaultContentProposal {

	public GloopServiceContentProposal() {}

	public GloopServiceContentProposal(String label, Image image, String info, String key, String category, int priority, String sortKey) {
		super(label, image, info, key, category, priority, sortKey);
	}

	/**
	 * Final, so every proposal resolves its insertion point the same way. Subclasses only supply
	 * the protected apply.
	 */
	@Override
	final public ISelection apply(ContentAssistContext contentAssistContext) {
		// Using the target of the content assist, find the model element and position after it.
		// However, if the target is a nestable step or GloopServiceObservable the proposal is added last in its steps.
		int index = -1;
		InvokeableObservable<?> parent = null;
		// The target must be an InvokeableObservable; anything else fails this cast.
		InvokeableObservable<?> targetInvokeable = (InvokeableObservable<?>) contentAssistContext.getTarget();
		if (targetInvokeable instanceof NestableStepObservable || targetInvokeable instanceof GloopServiceObservable) {
			parent = targetInvokeable;
			// Appends after the last child. For example, a block with 4 steps gets index 4.
			index = GloopUtil.getSteps(parent).size();
			// MOD2 is the Shift modifier. It only has an effect when the nestable has a parent of
			// its own.
			if ((contentAssistContext.getModifier() & SWT.MOD2) != 0 && parent.getParent() != null) {
				// With shift held, add after the parent instead of inside it.
				List<StepObservable<?>> steps = GloopUtil.getSteps(parent.getParent());
				index = steps.indexOf(parent);
				if (index != -1) {
					parent = parent.getParent();
					// Inserts right after the found step. For example, a target at index 2 of 5
					// steps inserts at 3.
					index = Math.min(index + 1, steps.size());
				}
			}
		}
		else {
			parent = targetInvokeable.getParent();
			if (parent != null) {
				List<StepObservable<?>> steps = GloopUtil.getSteps(parent);
				index = steps.indexOf(targetInvokeable);
				if (index != -1) {
					index = Math.min(index + 1, steps.size());
				}
			}
		}
		// A target without a parent gets nothing applied and an empty selection.
		if (parent == null) {
			return StructuredSelection.EMPTY;
		}
		return apply(contentAssistContext.getUndoManager(), parent, index);
	}

	/**
	 * @param undoManager
	 * @param targetParent Parent of the target to which to apply proposal (never null)
	 * @param targetIndex Index within parent of target to which this is to be added.
	 * @return the selection to show after applying
	 */
	protected abstract ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex);
}
