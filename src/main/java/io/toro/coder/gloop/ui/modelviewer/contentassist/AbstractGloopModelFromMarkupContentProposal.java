/*
 * Inserts a model built by a subclass into the target parent as one undoable add, then starts an
 * in-place rename of it. The inherited public apply works out the parent and index and then calls
 * the protected apply here. That method asks makeModel for a model, and a null result skips the
 * insert and returns no selection. The name is settled before the observable is made. The rename
 * command is posted with asyncExec, so it runs on the UI thread only after this call has returned
 * the new selection.
 */
package io.toro.coder.gloop.ui.modelviewer.contentassist;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.gloop.object.property.GloopModel;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.statushandlers.StatusManager;

public abstract class AbstractGloopModelFromMarkupContentProposal extends GloopObjectContentProposal {
    public AbstractGloopModelFromMarkupContentProposal(String label, Image image, String info, String key,
            String category, int priority, String sortKey) {
        super(label, image, info, key, category, priority, sortKey);
    }

    @Override
    protected final ISelection apply(UndoManager undoManager, GloopModelObservable targetParent, int targetIndex) {
        // Subclasses return null when their wizard dialog is not confirmed, which skips every step
        // below.
        GloopModel model = makeModel();
        if (model != null) {
            // A null, empty or whitespace-only name becomes "model" first. generateUniqueName then
            // derives the final name from that value and targetParent.
            model.setName(GloopUtil.generateUniqueName(targetParent, StringUtils.defaultIfBlank(model.getName(), "model")));
            GloopObjectObservable<?> modelObservable = GloopObservableFactory.make(CoderGloopResolver.empty(), false, targetParent, model);
            // Going through the undo manager makes the insert a single undoable operation.
            undoManager.execute(GloopOperationFactory.createAddGloopObject(targetParent, modelObservable, targetIndex));
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                IHandlerService handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
                try {
                    // The rename command is run with no triggering event. A failure is logged and
                    // shown rather than thrown, because the model has already been added by then.
                    handlerService.executeCommand("org.eclipse.ui.edit.rename", null);
                } catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e) {
                    StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to edit model name", e), StatusManager.LOG | StatusManager.SHOW);
                }
            });
            return new StructuredSelection(modelObservable);
        }
        return null;
    }

    /**
     * Builds the model to insert, or returns null to insert nothing; apply calls it once each
     * time.
     */
    protected abstract GloopModel makeModel();
}
