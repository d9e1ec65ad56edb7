/*
 * Starts drags from a Gloop model viewer. dragStart cancels the drag for a read-only model or when
 * any selected object is a reference property, and otherwise records the viewer's selection in the
 * local selection transfer for drop adapters in the same application. dragSetData answers text
 * requests with the marshalled form of the first selected object.
 */
package io.toro.coder.gloop.ui.modelviewer.dnd;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;

import java.util.stream.Stream;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class GloopPropertyDragAdapter extends DragSourceAdapter {
    private GloopModelViewer modelViewer;

    /**
     * Private, so instances are created only through support.
     */
    private GloopPropertyDragAdapter(GloopModelViewer modelViewer) {
        this.modelViewer = modelViewer;
    }

    public static void support(GloopModelViewer modelViewer) {
        int operations = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK;
        // The text transfer lets a dragged object also reach targets that accept plain text.
        Transfer[] transferTypes = new Transfer[] {
                LocalSelectionTransfer.getTransfer(),
                TextTransfer.getInstance()
        };
        modelViewer.getViewer().addDragSupport(operations, transferTypes, new GloopPropertyDragAdapter(modelViewer));
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        if (modelViewer.getGloopModel().isReadOnly()) {
            event.doit = false;
        } else if (Stream.of(modelViewer.getStructuredSelection().toArray())
                .filter(GloopObjectObservable.class::isInstance).map(GloopObjectObservable.class::cast)
                .anyMatch(o -> o.isReferenceProperty())) {
            event.doit = false;
        } else {
            LocalSelectionTransfer.getTransfer().setSelection(modelViewer.getStructuredSelection());
        }
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        // Only the first selected object is marshalled, even when several are selected.
        if (TextTransfer.getInstance().isSupportedType(event.dataType)
                && modelViewer.getStructuredSelection().getFirstElement() instanceof GloopObjectObservable) {
            GloopObjectObservable<?> object = (GloopObjectObservable<?>) modelViewer.getStructuredSelection().getFirstElement();
            event.data = object.getGloopObject().marshall();
        }
    }
}
