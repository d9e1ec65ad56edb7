/*
 * Offers a service, described by its metadata, as a proposal that inserts an invoke step when
 * chosen. Constructor arguments fill the inherited key, sort key, image, category and priority,
 * and label and info text are computed from the metadata. Applying the proposal converts the
 * metadata to an invoke step and wraps it in an observable under the target parent. It then adds
 * the step at the target index through the undo manager and returns a selection holding the new
 * step.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.invoke;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.GloopServiceContentProposal;
import io.toro.coder.gloop.ui.util.ContentAssistUtil;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceMetadata;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.invoke.InvokeStep;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class InvokeContentProposal<T extends GloopServiceMetadata> extends GloopServiceContentProposal {
	protected GloopResolver gloopResolver;
	protected T metadata;

	public InvokeContentProposal(GloopResolver gloopResolver, T metadata, String key, Image image, String category, int priority) {
		this.gloopResolver = gloopResolver;
		this.metadata = metadata;
		this.category = category;
		this.priority = priority;
		this.image = image;
		// Sort key and key are the same string, so proposals are ordered by what they are matched
		// on.
		this.sortKey = key;
		this.key = key;
	}

	@Override
	protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent, int targetIndex) {
		InvokeStep invokeStep = GloopUtil.convertToInvokeStep(metadata);
		// The observable is created with the target parent as its parent before the add operation
		// runs.
		InvokeStepObservable<?> invokeStepObservable = (InvokeStepObservable<?>) GloopObservableFactory.make(gloopResolver, targetParent,
			invokeStep);
		// Running the add through the undo manager makes the insertion undoable as one operation.
		undoManager.execute(GloopOperationFactory.createAddStep(targetParent, invokeStepObservable, targetIndex));
		return new StructuredSelection(invokeStepObservable);
	}

	protected StyledString computeLabel() {
		// The label is the method signature built from the metadata, with both boolean options
		// switched on.
		return ContentAssistUtil.getMethodSignature(metadata, true, true);
	}

	protected String computeInfo() {
		// Code-service metadata goes to the more specific getInfo overload; all other metadata
		// uses the general one.
		if(metadata instanceof GloopCodeServiceMetadata) {
			return ContentAssistUtil.getInfo((GloopCodeServiceMetadata) metadata)
				.getString();
		}
		return ContentAssistUtil.getInfo(metadata)
			.getString();
	}
	
	public T getMetadata() {
		return metadata;
	}
}
