/*
 * Configurable quick fix that opens the editor for the marker's file, selects the step at the
 * marker's step line number in the service tree, and pops up content assist filtered by a fixed
 * search string. The search string and the label are both set once through the constructor, and
 * the label is also the description. Selection and popup run later on the editor's display thread,
 * after the editor has opened. Each stage stops without effect if the editor, step, service viewer
 * adapter or content assist adapter cannot be obtained.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.contentassist.ContentAssistAdapter;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.gloop.resolver.GloopResolver;

import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;

@Accessors(value = AccessorType.NONE)
public class ShowContentAssistResolution extends GloopProblemResolution {
    /**
     * Text passed to the content assist popup to narrow its proposals.
     */
    private final String proposalSearchString;
    
    private final String resolutionLabel;
    
    @Override
    protected void apply(final GloopServiceObservable gloopService, final GloopProblemAttributes attrs, final IMarker marker, final UndoManager undoManager, final GloopResolver gloopResolver) {
        boolean _hasStepLineNumber = attrs.hasStepLineNumber();
        if (_hasStepLineNumber) {
            // The marker's resource is cast to IFile, so the marker must sit on a file rather than
            // on a folder or project.
            final IResource resource = marker.getResource();
            final FileEditorInput fileEditorInput = new FileEditorInput(((IFile) resource));
            final Consumer<IEditorPart> _function = (IEditorPart editor) -> {
                final Runnable _function_1 = () -> {
                    final Consumer<StepObservable<?>> _function_2 = (StepObservable<?> it) -> {
                        // The service viewer is obtained through the editor's adapter mechanism;
                        // without it there is no tree to select in, so neither the selection nor
                        // the popup happens.
                        final GloopServiceViewer gloopServiceViewer = editor.<GloopServiceViewer>getAdapter(GloopServiceViewer.class);
                        if ((gloopServiceViewer != null)) {
                            final TreeViewer viewer = gloopServiceViewer.getViewer();
                            final StructuredSelection selection = new StructuredSelection(it);
                            viewer.setSelection(selection);
                            final ContentAssistAdapter adapter = editor.<ContentAssistAdapter>getAdapter(ContentAssistAdapter.class);
                            if ((adapter != null)) {
                                adapter.showFilteredPopup(ShowContentAssistResolution.this.proposalSearchString);
                            }
                        }
                    };
                    GloopUtil.findStepByLine(((InvokeableObservable) gloopService), attrs.getStepLineNumber(), (-1)).ifPresent(_function_2);
                };
                // Deferred with asyncExec so that the step lookup, selection and popup run after
                // openEditor returns, on the editor shell's display thread.
                editor.getSite().getShell().getDisplay().asyncExec(_function_1);
            };
            WorkbenchUtil.openEditor(fileEditorInput).ifPresent(_function);
        }
    }
    
    @Override
    protected String getImageName() {
        return "map_step";
    }
    
    @Override
    public String getDescription() {
        return this.getLabel();
    }
    
    @Override
    public String getLabel() {
        return this.resolutionLabel;
    }
    
    public ShowContentAssistResolution(final String proposalSearchString, final String resolutionLabel) {
        super();
        this.proposalSearchString = proposalSearchString;
        this.resolutionLabel = resolutionLabel;
    }
}
