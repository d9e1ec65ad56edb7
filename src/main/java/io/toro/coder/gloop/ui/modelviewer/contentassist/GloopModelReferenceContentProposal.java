/*
 * Inserts a reference to an existing model, identified by namespace, into the target parent.
 * makeModelReference resolves the model through the stored resolver, turns it into a reference,
 * lower-cases the first letter of its name and wraps it in an observable. apply then adds that
 * observable through the undo manager and defers a rename. A null resolution or a resolver error
 * ends with no insert and a null selection.
 */
package io.toro.coder.gloop.ui.modelviewer.contentassist;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;

import java.beans.Introspector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

public class GloopModelReferenceContentProposal extends GloopObjectContentProposal {
    private GloopResolver gloopResolver;
    private String namespace;

    public GloopModelReferenceContentProposal(GloopResolver gloopResolver, String namespace, Image image, String category, int priority) {
        // The namespace serves as the label and sort key, and in lower case as the search key.
        super(namespace, image, "Add Gloop Model reference " + namespace,
            namespace.toLowerCase(), category, priority, namespace);
        this.gloopResolver = gloopResolver;
        this.namespace = namespace;
    }

    @Override
    protected ISelection apply(UndoManager undoManager, GloopModelObservable targetParent, int targetIndex) {
        GloopModelObservable model = makeModelReference();
        if (model != null) {
            undoManager.execute(GloopOperationFactory.createAddGloopObject(targetParent, model, targetIndex));
            // This has to run on the UI thread, because Display.getCurrent() is null anywhere
            // else.
            Display.getCurrent().asyncExec(() -> {
                editName();
            });
            return new StructuredSelection(model);
        }
        return null;
    }

    public GloopModelObservable makeModelReference() {
        try {
            GloopModel model = gloopResolver.resolveModel(namespace);
            // A null from the resolver is passed back as null, and apply treats that as nothing to
            // insert.
            if (model == null) {
                return null;
            }
            model = model.asReference(namespace, gloopResolver);
            if (model.getName() != null) {
                // Introspector.decapitalize lower-cases only the first letter, so "Customer"
                // becomes "customer". A name that starts with two capitals, such as "URL", is left
                // unchanged.
                model.setName(Introspector.decapitalize(model.getName()));
            }
            // The cast relies on the factory returning a GloopModelObservable when it is given a
            // GloopModel.
            return (GloopModelObservable) GloopObservableFactory.make(gloopResolver, false, null, model);
        } catch (GloopException e) {
            // Resolver errors are logged and shown rather than thrown, and null is returned so the
            // caller inserts nothing.
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to create model reference", e), StatusManager.LOG | StatusManager.SHOW);
            return null;
        }
    }
}
