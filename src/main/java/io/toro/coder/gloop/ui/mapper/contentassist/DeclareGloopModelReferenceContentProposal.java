/*
 * Offers a content-assist entry that declares a reference to an existing Gloop model, named by its
 * namespace, inside a context-editing step. apply resolves the namespace, turns the model into a
 * reference, lowers the first letter of its name, wraps it in an observable and declares it
 * through the undo manager. On success it schedules name editing and selects the new reference. A
 * namespace that does not resolve yields no selection, and a GloopException is logged and shown.
 */
package io.toro.coder.gloop.ui.mapper.contentassist;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;

import java.beans.Introspector;
import java.util.Collections;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

class DeclareGloopModelReferenceContentProposal extends DeclareGloopObjectContentProposal {

	private GloopResolver gloopResolver;
	private String namespace;
	
	/**
	 * The namespace serves as the label and sort key and, lowercased, as the match key.
	 */
	public DeclareGloopModelReferenceContentProposal(GloopResolver gloopResolver, AbstractContextEditingStepObservable<?> contextEditingStep, String namespace, Image image, String category, int priority) {
		super(contextEditingStep, namespace, image, 
				"Declare Gloop Model reference " + namespace, namespace.toLowerCase(), category, priority, namespace);
		this.gloopResolver = gloopResolver;
		this.namespace = namespace;
	}
	
	@Override
	protected ISelection apply(UndoManager undoManager, GloopModelObservable targetParent, int targetIndex) {
		try {
			GloopModel model = this.gloopResolver.resolveModel(namespace);
			// An unresolvable namespace returns no selection without changing the model or
			// reporting anything.
			if (model == null)
				return null;
			
			// The resolved model is replaced by a reference to it under the same namespace and
			// resolver.
			model = model.asReference(namespace, gloopResolver);
			// Introspector.decapitalize lowers only the first character, e.g. "Customer" becomes
			// "customer", but leaves names starting with two capitals such as "URLItem" unchanged;
			// a null name is skipped.
			if (model.getName() != null)
				model.setName(Introspector.decapitalize(model.getName()));
			
			GloopModelObservable modelObservable = (GloopModelObservable) GloopObservableFactory.make(gloopResolver, false, null, (GloopObject) model);
			
			undoManager.execute(GloopOperationFactory.createDeclareGloopObjects(CoderGloopResolver.empty(), 
					GloopUtil.getRootModel(targetParent), contextEditingStep, targetParent, 
					Collections.singletonList(modelObservable)));
			
			// Name editing is deferred until the current event finishes and needs the UI thread,
			// as Display.getCurrent() is used.
			Display.getCurrent().asyncExec(() -> editName());
			return new StructuredSelection(modelObservable);
			
		} catch (GloopException e) {
			// The failure is both logged and shown, then falls through to return no selection.
			StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to create model reference", e), StatusManager.LOG | StatusManager.SHOW);
		}
		return null;
	}

}
