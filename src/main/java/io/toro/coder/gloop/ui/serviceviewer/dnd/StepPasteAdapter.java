/*
 * Pastes steps and maplines from a local selection into the service viewer. The target is the
 * viewer's first selected element, or the service when nothing is selected. Maplines in the pasted
 * selection go into an invoke step's input or output lines, or into a map step, depending on the
 * target. Otherwise, the non-mapline steps are cloned and inserted after the target. Both paths
 * run through the viewer's undo manager. Maplines are cloned and checked against the step's
 * context models before being added.
 */
package io.toro.coder.gloop.ui.serviceviewer.dnd;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.dnd.GloopDNDUtil;
import io.toro.coder.gloop.ui.dnd.PasteAdapter;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.gloop.ui.serviceviewer.StepContentProvider;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.Transfer;

public class StepPasteAdapter implements PasteAdapter
{
    private GloopServiceViewer gloopViewer;

    public StepPasteAdapter ( GloopServiceViewer gloopViewer )
    {
        this.gloopViewer = gloopViewer;
    }

    @Override
    public boolean performPaste (Object data )
    {
        if ( !(data instanceof IStructuredSelection) )
            return false;

        IStructuredSelection selection = (IStructuredSelection) data;
        // The paste position comes from the viewer's current selection, not from a drop location.
        Object target = gloopViewer.getStructuredSelection().getFirstElement();
        if ( target == null )
            target = gloopViewer.getGloopService();

        List<StepObservable<?>> steps = GloopUtil.filterStepsByFirstParent
        (
            Stream.of(selection.toArray())
            .filter(StepObservable.class::isInstance)
            .map(StepObservable.class::cast)
            .collect(Collectors.toList()),
            false
        );
        // Nothing is pasted if the selection holds no steps.
        if ( steps.isEmpty() )
            return false;

        List<MaplineStepObservable<?>> maplines = steps.stream()
            .filter( MaplineStepObservable.class::isInstance )
            .map( MaplineStepObservable.class::cast )
            .collect( Collectors.toList() );

        if ( !maplines.isEmpty() )
        {
            // When the target is a mapline of an invoke step, the lines join its input lines if
            // the target is one of them, and its output lines otherwise. For any other parent, the
            // target becomes that parent, so the checks below see, for example, a map step.
            if ( target instanceof MaplineStepObservable )
            {
                final MaplineStepObservable<?> mapline = ( MaplineStepObservable<?> ) target;
                InvokeableObservable<?> parent = mapline.getParent();
                if ( parent instanceof InvokeStepObservable )
                {
                    // Since this is a maplines type invokeable, we need to parent the maplines to it
                    InvokeStepObservable<?> invokeStep = ( InvokeStepObservable<?> ) parent;
                    return performPasteMaplines( invokeStep, maplines, invokeStep.getInputLines().contains( mapline ) );
                }
                else
                {
                    target = parent;
                }
            }

            // A tree node that groups an invoke step's input or output lines also receives
            // maplines directly.
            if ( target instanceof StepContentProvider.InvokeStepLines )
            {
                final StepContentProvider.InvokeStepLines invokeStepline = ( StepContentProvider.InvokeStepLines ) target;
                return performPasteMaplines( invokeStepline.getInvokeStep(), maplines, invokeStepline.isInputLines() );
            }

            if ( target instanceof MapStepObservable)
            {
                MapStepObservable mapStep = (MapStepObservable) target;
                // A map step always receives pasted maplines as input lines.
                return performPasteMaplines((StepObservable<?>)mapStep, maplines, true);
            }
        }

        // Reached when there are no maplines or no mapline target matched. performPasteSteps then
        // drops any maplines from the list.
        if ( target instanceof InvokeableObservable )
        {
            final InvokeableObservable<?> targetInvokeable = ( InvokeableObservable<?> ) target;
            return performPasteSteps( targetInvokeable, steps );
        }
        return false;
    }

    @Override
    public Set<Transfer> getTransferTypes()
    {
        return Collections.singleton( LocalSelectionTransfer.getTransfer() );
    }

    private boolean performPasteSteps( InvokeableObservable<?> target, List<StepObservable<?>> objects )
    {
        // The parent is looked up as if the paste lands on the target, while the index is computed
        // as if it lands after it.
        final InvokeableObservable<?> targetParent = GloopDNDUtil.getTargetParent( gloopViewer, target, ViewerDropAdapter.LOCATION_ON );
        // The paste is refused when no parent is found.
        if ( targetParent == null )
            return false;

        int targetIndex = GloopDNDUtil.getTargetIndex( targetParent, target, ViewerDropAdapter.LOCATION_AFTER );

        // The steps added are clones made by GloopObservableFactory.clone, not the selected
        // objects themselves.
        List<StepObservable<?>> copies = objects.stream()
            .filter(step -> !(step instanceof MaplineStepObservable))
            .map( step -> GloopObservableFactory.clone( step, gloopViewer.getGloopResolver() )
        )
        .collect(Collectors.toList());

        gloopViewer.getUndoManager().execute( GloopOperationFactory.createAddSteps( targetParent, copies, targetIndex ) );
        return true;
    }

    private boolean performPasteMaplines ( StepObservable<?> parent, List<MaplineStepObservable<?>> pastedLines, boolean inputLines )
    {
        // Cloning happens before validation, so the filter checks the clones.
        pastedLines = pastedLines.stream()
            .map( step -> (MaplineStepObservable<?>)GloopObservableFactory.clone( step, gloopViewer.getGloopResolver() ) )
            .collect( Collectors.toList() );

        // The flag picks which existing list, input or output, the new lines are merged into.
        List<MaplineStepObservable<?>> existingLines = inputLines ? GloopUtil.getInputLines( parent ) : GloopUtil.getOutputLines( parent );

        pastedLines = filterValidMaplines( parent, pastedLines, inputLines );

        // The second argument of the lambda is ignored. Whether an existing line is replaced
        // depends only on shouldReplaceExistingMapline applied to the first argument.
        gloopViewer.getUndoManager().execute( GloopOperationFactory.createAddMaplineSteps( existingLines, pastedLines, ( t, u ) -> EditGloovyScriptHandler.shouldReplaceExistingMapline( t ) ) );
        return true;
    }

    /**
     * This will ensure that all the lines reference valid entities. If not, they will be filtered out.
     */
    private List<MaplineStepObservable<?>> filterValidMaplines ( StepObservable<?> step, List<MaplineStepObservable<?>> newLines, boolean inputLines )
    {
        // The context array is indexed 0 and 1 below to pick the models that lines map from and
        // to.
        InvokeableContextObservable[] context = GloopContextUtil.getContextForStep( gloopViewer.getGloopResolver(), step, true );

        GloopModelObservable inputModel = null;
        GloopModelObservable outputModel = null;

        // For a map step, lines map from context[0] to context[1]. For an invoke step's input
        // lines, they map from context[0] to the step's input model. For its output lines, they
        // map from the step's output model to context[1]. Other step types leave both models null.
        if ( step instanceof MapStepObservable )
        {
            inputModel = context[ 0 ];
            outputModel = context[ 1 ];
        }
        else if ( step instanceof InvokeStepObservable )
        {
            InvokeStepObservable<?> invokeStep = ( InvokeStepObservable<?> ) step;
            inputModel = inputLines ? context[ 0 ] : invokeStep.getOutputModel();
            outputModel = inputLines ? invokeStep.getInputModel() : context[ 1 ];
        }

        return GloopUtil.filterValidMaplines( gloopViewer.getGloopResolver(), inputModel, outputModel, newLines );
    }
}
