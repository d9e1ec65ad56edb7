/*
 * Writes validation results onto problem markers of a Gloop file. Every status sets the marker
 * message. A step status also records its step line, problem id and path details as marker
 * attributes that quick fixes can read back, such as the stepLineNumber used to find the step.
 * Paths and mapline indexes are written only when the status has them, so code reading these
 * attributes must allow for them being missing.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation;

import io.toro.coder.gloop.ui.serviceviewer.validation.rules.StepValidationStatus;
import io.toro.coder.ui.validation.MarkerValidationAdapter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class GloopProblemMarkerValidationAdapter extends MarkerValidationAdapter {

    public GloopProblemMarkerValidationAdapter(IFile gloopFile) {
        super(gloopFile);
    }

    @Override
    protected void configureMarker(IMarker marker, IStatus status) throws CoreException {
        marker.setAttribute(IMarker.MESSAGE, status.getMessage());

        if (status instanceof StepValidationStatus) {
            StepValidationStatus stepStatus = (StepValidationStatus) status;
            marker.setAttribute(IMarker.LOCATION, new StringBuilder("Line ").append(stepStatus.getStepLineNumber()).toString());
            marker.setAttribute("io.toro.coder.gloop.ui.marker.gloopProblemId", stepStatus.getProblemId()); //$NON-NLS-1$
            marker.setAttribute("io.toro.coder.gloop.ui.marker.stepLineNumber", stepStatus.getStepLineNumber()); //$NON-NLS-1$
            if (stepStatus.hasInputPath()) {
                // Path segments are joined with dots, so ["a","b","c"] is stored as "a.b.c".
                marker.setAttribute("io.toro.coder.gloop.ui.marker.inputPath", String.join(".", stepStatus.getInputPath())); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (stepStatus.hasOutputPath()) {
                marker.setAttribute("io.toro.coder.gloop.ui.marker.outputPath", String.join(".", stepStatus.getOutputPath())); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (stepStatus.hasInputMaplineIndex()) {
                marker.setAttribute("io.toro.coder.gloop.ui.marker.inputMaplineIndex", stepStatus.getInputMaplineIndex()); //$NON-NLS-1$
            }
            if (stepStatus.hasOutputMaplineIndex()) {
                marker.setAttribute("io.toro.coder.gloop.ui.marker.outputMaplineIndex", stepStatus.getOutputMaplineIndex()); //$NON-NLS-1$
            }
            // Unlike the guarded attributes above, the reference flag and property name are
            // written for every step status.
            marker.setAttribute("io.toro.coder.gloop.ui.marker.reference", stepStatus.isReference()); //$NON-NLS-1$
            marker.setAttribute("io.toro.coder.gloop.ui.marker.propertyName", stepStatus.getPropertyName()); //$NON-NLS-1$
        }
    }

    @Override
    protected String getMarkerType() {
        return "io.toro.coder.gloop.ui.marker.GloopProblem"; //$NON-NLS-1$
    }

}
