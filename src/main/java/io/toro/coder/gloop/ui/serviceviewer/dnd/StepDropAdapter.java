/*
 * Handles drops onto the service viewer for three kinds of selection: workspace files, service
 * metadata and steps. Files and metadata are turned into new invoke steps and added. Steps that
 * belong to this service are moved unless a copy was requested; other steps are cloned and added.
 * Every path ends in performStepDrop, which takes the parent and position from the current drop
 * target and location, rejects drops into a dropped step itself, runs the change through the
 * viewer's undo manager, and then reveals and selects the steps. For step drops, the steps field
 * carries the list from determineCurrentTransfer to prepareStepDrop.
 */
package io.toro.coder.gloop.ui.serviceviewer.dnd;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.indexing.GloopResourceMetadataCache;
import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.dnd.GloopDNDUtil;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.dnd.CoderDNDUtil;
import io.toro.gloop.develop.model.FluxServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceMetadata;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.step.invoke.InvokeFluxStep;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class StepDropAdapter extends ViewerDropAdapter
{
    /**
     * Written only by determineCurrentTransfer and read by prepareStepDrop. The file and metadata
     * paths use their own local lists instead.
     */
    private List<StepObservable<?>> steps;
    private GloopServiceViewer gloopViewer;
    private GloopResourceMetadataCache metadataCache;

    public StepDropAdapter ( GloopServiceViewer gloopViewer )
    {
        super( gloopViewer.getViewer() );
        this.gloopViewer = gloopViewer;
        // Looked up once at construction and used only to read flux file metadata.
        this.metadataCache = CoderServiceUtil.getBundleService( GloopResourceMetadataCache.class );
    }

    public static void support ( GloopServiceViewer gloopViewer )
    {
        final int operations = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK;
        // Only local selection transfers are accepted, even though the drag side also offers text.
        final Transfer[] transferTypes = new Transfer[]{ LocalSelectionTransfer.getTransfer() };
        gloopViewer.getViewer().addDropSupport( operations, transferTypes, new StepDropAdapter( gloopViewer ) );
    }

    @Override
    public boolean performDrop (Object data )
    {
        // The route is chosen by the type of the first element alone. The helper each route calls
        // filters out elements of other types.
        if ( data instanceof IStructuredSelection)
        {
            IStructuredSelection selection = ( IStructuredSelection ) data;
            if ( selection.getFirstElement() instanceof IFile)
            {
                return performFileDrop(selection);
            }
            else if ( selection.getFirstElement() instanceof GloopServiceMetadata)
            {
                return performMetadataDrop(selection);
            }
            else if (selection.getFirstElement() instanceof StepObservable)
            {
                // Must run before prepareStepDrop, which reads the field this sets.
                determineCurrentTransfer(selection);
                return prepareStepDrop();
            }
        }
        return false;
    }

    @Override
    public boolean validateDrop (Object target, int operation, TransferData transferType )
    {
        // A drop that is not over an item is judged against the service itself.
        if ( target == null )
            target = gloopViewer.getGloopService();

        // A drop is accepted only when the service is writable, the transfer is local and the
        // target is invokeable.
        if ( !gloopViewer.getGloopService().isReadOnly() && CoderDNDUtil.isLocalTransfer( transferType ) )
        {
            if ( target instanceof InvokeableObservable )
                return true;
        }

        return false;
    }

    private void determineCurrentTransfer ( IStructuredSelection selection )
    {
        if ( selection.getFirstElement() instanceof StepObservable )
        {
            steps = GloopUtil.filterStepsByFirstParent
            (
                Stream.of(selection.toArray())
                .filter(StepObservable.class::isInstance)
                .map(StepObservable.class::cast)
                .collect(Collectors.toList())
            );
        }
    }

    private boolean performFileDrop ( IStructuredSelection selection )
    {
        final Object[] files = selection.toArray();

        // Only .gloop files that pass validation and resolve to a service become invoke steps. A
        // resolve failure yields null and is filtered out.
        List<StepObservable<?>> steps = Stream.of( files )
            .filter(IFile.class::isInstance)
            .map(IFile.class::cast)
            .filter( file -> "gloop".equals( file.getFileExtension() ) )
            .filter( file -> GloopDNDUtil.validateFile( gloopViewer.getGloopResolver(), file ) )
            .map(CoderResourceUtil::getNamespace)
            .map( namespace -> resolveGloopService( namespace ) )
            .filter(Objects::nonNull)
            .map(this::makeInvokeStep)
            .collect(Collectors.toList());

        // Flux steps are appended after all gloop steps. For example, a selection of [a.flux,
        // b.gloop] yields steps for b and then a.
        Stream.of( files )
            .filter(IFile.class::isInstance)
            .map(IFile.class::cast)
            .filter( file -> "flux".equals( file.getFileExtension() ) )
            .filter( file -> GloopDNDUtil.validateFile( gloopViewer.getGloopResolver(), file ) )
            .map( file -> GloopObservableFactory.<StepObservable<?>>make( gloopViewer.getGloopResolver(), null, makeInvokeFluxStep( file ) ) )
            .forEach( steps::add );

        // Files with any other extension are ignored. If nothing remains, isValidStepDrop rejects
        // the empty list and the drop returns false.
        return performStepDrop( steps, false );
    }

    private boolean performStepDrop ( List<StepObservable<?>> steps, boolean move )
    {
        InvokeableObservable<?> targetParent = GloopDNDUtil.getTargetParent( gloopViewer, getCurrentTarget(), getCurrentLocation() );
        if ( isValidStepDrop( steps, targetParent ) )
        {
            int targetIndex = GloopDNDUtil.getTargetIndex( targetParent, getCurrentTarget(), getCurrentLocation() );
            // Additions insert at the computed index, while moves are placed by the target's
            // sibling step instead.
            if ( !move )
            {
                gloopViewer.getUndoManager().execute( GloopOperationFactory.createAddSteps( targetParent, steps, targetIndex ) );
            }
            else
            {
                gloopViewer.getUndoManager().execute( GloopOperationFactory.createMoveSteps( targetParent, steps, GloopDNDUtil.getTargetStepSibling( targetParent, getCurrentTarget(), getCurrentLocation() ) ) );
            }
            // The same list is revealed and then selected, so the added or moved steps end up
            // visible and selected.
            gloopViewer.getViewer().reveal( new StructuredSelection( steps ) );
            gloopViewer.getViewer().setSelection( new StructuredSelection( steps ) );
            return true;
        }
        return false;
    }

    private boolean performMetadataDrop ( IStructuredSelection selection )
    {
        // Each metadata entry becomes an invoke step wrapped in an observable with no parent.
        List<StepObservable<?>> steps = Stream.of( selection.toArray() )
            .filter( GloopServiceMetadata.class::isInstance )
            .map( GloopServiceMetadata.class::cast )
            .map( GloopUtil::convertToInvokeStep )
            .map( step -> GloopObservableFactory.<StepObservable<?>>make( gloopViewer.getGloopResolver(), null, step ) )
            .collect( Collectors.toList() );

        return performStepDrop( steps, false );
    }

    private boolean prepareStepDrop ()
    {
        if ( steps != null && !steps.isEmpty() )
        {
            // Only the first step is checked for belonging to this service. If it does and the
            // operation is not a copy, the whole list is moved.
            if ( GloopUtil.isParent( ( InvokeableObservable<?> ) gloopViewer.getGloopService(), steps.get( 0 ) ) && !CoderDNDUtil.isDropCopy( getCurrentOperation() ) )
            {
                // Steps dragged within this service are moved unless a copy was requested
                return performStepDrop( steps, true );
            }

            // Block step children are left out of copies. If that empties the list,
            // performStepDrop returns false.
            List<StepObservable<?>> copies = steps.stream()
                .filter( s -> !BlockStepChildObservable.class.isInstance( s ) )
                .map( step -> GloopObservableFactory.clone( step, gloopViewer.getGloopResolver() ) )
                .collect( Collectors.toList() );
            return performStepDrop(copies, false );
        }
        return false;
    }

    private boolean isValidStepDrop ( List<StepObservable<?>> steps, InvokeableObservable<?> targetParent )
    {
        if ( steps != null && !steps.isEmpty() )
        {
            // Rejects a list that contains a block step child, the target parent itself, or a step
            // that is a parent of the target. For example, dropping a block step into one of its
            // own children fails.
            if ( steps.stream().noneMatch( s -> s instanceof BlockStepChildObservable || s == targetParent || GloopUtil.isParent( s, targetParent ) ) )
                return true;
        }
        return false;
    }

    private AbstractGloopService resolveGloopService ( String namespace )
    {
        try
        {
            // A GloopException maps to null, which performFileDrop filters out.
            AbstractGloopService gloopService = gloopViewer.getGloopResolver().resolveService( namespace );
            return gloopService;
        }
        catch ( GloopException e )
        {
            return null;
        }
    }

    private StepObservable<?> makeInvokeStep ( AbstractGloopService gloopService )
    {
        return GloopObservableFactory.make( gloopViewer.getGloopResolver(), null,  GloopUtil.convertToInvokeStep( gloopService ) );
    }

    private InvokeFluxStep makeInvokeFluxStep ( IFile file )
    {
        // Without cached metadata, the step is built from the namespace of the file's full path.
        FluxServiceMetadata metadata = metadataCache.getFluxServiceMetadata( file );
        if ( metadata != null )
        {
            return ( InvokeFluxStep ) GloopUtil.convertToInvokeStep( metadata );
        }
        return new InvokeFluxStep( CoderResourceUtil.getNamespace( file.getFullPath() ) );
    }
}
