/*
 * Makes steps in the service viewer draggable. support attaches one adapter that allows default,
 * move, copy and link drags and offers both a local selection and a text transfer. dragStart
 * cancels the drag for read-only services or when the first selected element is not a step or is a
 * mapline. Otherwise it publishes the whole selection for local drops. dragSetData then supplies
 * the step's marshalled form when text is requested.
 */
package io.toro.coder.gloop.ui.serviceviewer.dnd;

import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class StepDragAdapter extends DragSourceAdapter
{
    private GloopServiceViewer gloopViewer;

    /**
     * Private, so instances are only made by support.
     */
    private StepDragAdapter ( GloopServiceViewer gloopViewer )
    {
        this.gloopViewer = gloopViewer;
    }

    public static void support ( GloopServiceViewer gloopViewer )
    {
        final int operations = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK;
        final Transfer[] transferTypes = new Transfer[]{ LocalSelectionTransfer.getTransfer(), TextTransfer.getInstance() };
        gloopViewer.getViewer().addDragSupport( operations, transferTypes, new StepDragAdapter( gloopViewer ) );
    }

    public void dragStart ( DragSourceEvent event )
    {
        if ( gloopViewer.getGloopService().isReadOnly() )
        {
            event.doit = false;
        }
        else
        {
            // The full selection is published, even though only its first element is checked
            // below.
            LocalSelectionTransfer.getTransfer().setSelection( gloopViewer.getStructuredSelection() );
            Object selection = gloopViewer.getStructuredSelection().getFirstElement();
            if ( !( selection instanceof StepObservable ) || selection instanceof MaplineStepObservable )
            {
                event.doit = false;
            }
        }
    }

    public void dragSetData ( DragSourceEvent event )
    {
        if ( TextTransfer.getInstance().isSupportedType( event.dataType ) )
        {
            Object selection = gloopViewer.getStructuredSelection().getFirstElement();
            // For text, block step children are also refused, although dragStart lets them start a
            // drag. Only the first selected step is marshalled.
            if ( selection instanceof StepObservable && !( selection instanceof MaplineStepObservable )
                    && !( selection instanceof BlockStepChildObservable ) )
                event.data = ( ( StepObservable<?> ) selection ).getStep().marshall();
            else
                event.doit = false;
        }
    }
}
