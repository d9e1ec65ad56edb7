/*
 * Base for proposals that declare a new Gloop object inside a context-editing step, keeping that
 * step for subclasses and leaving the declaring work to apply. It also decides where a declaration
 * may go: getSuitableParent climbs from the requested model towards the root until it finds a
 * model that can take a new property.
 */
package io.toro.coder.gloop.ui.mapper.contentassist;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.modelviewer.contentassist.GloopObjectContentProposal;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Image;

public abstract class DeclareGloopObjectContentProposal extends GloopObjectContentProposal {

	/**
	 * The step whose declared variables decide where new objects may be placed, and into which
	 * subclasses declare them.
	 */
	protected AbstractContextEditingStepObservable<?> contextEditingStep;
	
	public DeclareGloopObjectContentProposal(AbstractContextEditingStepObservable<?> contextEditingStep) {
		this.contextEditingStep = contextEditingStep;
	}
	
	public DeclareGloopObjectContentProposal(AbstractContextEditingStepObservable<?> contextEditingStep, String label, 
			Image image, String info, String key, String category, int priority, String sortKey) {
		super(label, image, info, key, category, priority, sortKey);
		
		this.contextEditingStep = contextEditingStep;
	}
	
	@Override
	protected GloopModelObservable getSuitableParent(GloopModelObservable parent) {
		if (parent == null)
			return null;
		
		if (parent.getParent() == null)
			return parent;
		
		if (parent.isAllowExtraProperties())
			return parent;
		
		// A model in a variable declared by this step may take new properties even when it forbids
		// extra ones.
		DeclaredVariableObservable declaredVariable = GloopUtil.getDeclaredVariableParent((GloopObjectObservable<?>) parent);
		if (declaredVariable != null)
			if (contextEditingStep.getDeclaredVariables().contains(declaredVariable))
				return parent;
		
		return getSuitableParent(parent.getParent());
	}

	@Override
	protected abstract ISelection apply(UndoManager undoManager, GloopModelObservable targetParent, int targetIndex);
}
