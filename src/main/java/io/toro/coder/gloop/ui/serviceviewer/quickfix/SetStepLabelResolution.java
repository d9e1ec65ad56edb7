/*
 * Offers a quick fix that starts inline editing of a step's label in the service editor. apply
 * looks up an editor already open on the marker's file; if there is none, nothing happens.
 * Otherwise, in a later UI event, it brings that editor to the front, selects the step at the
 * marker's line and begins editing its label.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.gloop.resolver.GloopResolver;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class SetStepLabelResolution extends GloopProblemResolution {

    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs, IMarker marker,
            UndoManager undoManager, GloopResolver gloopResolver) {
        IFile file = (IFile) marker.getResource();
        IFileEditorInput fileEditorInput = new FileEditorInput(file);
        
        WorkbenchUtil.findEditor((IEditorInput) fileEditorInput, false).ifPresent(editor -> {
            // The viewer adapter is fetched now and used inside the deferred block.
            GloopServiceViewer gloopServiceViewer = editor.getAdapter(GloopServiceViewer.class);

            editor.getSite().getShell().getDisplay().asyncExec(() -> {
                // The editor is brought to the top before the step is selected and its label
                // editor opened.
                editor.getEditorSite().getPage().bringToTop(editor);

                GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1).ifPresent(step -> {
                    // The step becomes the current selection before label editing starts on it.
                    gloopServiceViewer.getViewer().setSelection(new StructuredSelection(step));
    
                    gloopServiceViewer.editStepLabel(step);
                });
            });
        });
    }

    @Override
    protected String getImageName() {
        return Images.EDIT;
    }

    public String getDescription() {
        return "Set step label";
    }

    public String getLabel() {
        return getDescription();
    }
}
