/*
 * Chooses the quick fixes offered for a Gloop problem marker by reading the marker's problem id
 * attribute and mapping it to a fixed set of resolution objects. Each resolution is built once as
 * a field, so the same instance is handed out for every marker that matches, and some instances
 * serve several ids. getResolutions switches on the id and collects the matching fields in order.
 * hasResolutions only checks that the id attribute exists, so it can answer true for an id the
 * switch does not handle, for which getResolutions returns an empty array.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.gloop.service.step.block.BlockStepType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;

public class GloopProblemResolutionGenerator implements IMarkerResolutionGenerator2 {
    /**
     * Field instances are reused across calls and ids: deleteDeclaredVariableResolution is added
     * under three problem ids and moveDeclaredPropertyResolution under two.
     */
    private DeleteMaplineResolution deleteMaplineResoltion = new DeleteMaplineResolution();
    /**
     * The constructor flag tells the two instances apart: the true instance is offered for invalid
     * input paths of iterate steps and the false one for invalid output paths.
     */
    private ClearArrayPathResolution clearInputArrayPathResolution = new ClearArrayPathResolution(true);
    private ClearArrayPathResolution clearOutputArrayPathResolution = new ClearArrayPathResolution(false);
    private DeleteDeclaredVariableResolution deleteDeclaredVariableResolution = new DeleteDeclaredVariableResolution();
    private DeleteUnloadVariableResolution deleteUnloadPropertyResolution = new DeleteUnloadVariableResolution();
    private SetStepExpressionResolution setExpressionResolution = new SetStepExpressionResolution();
    private SetStepLabelResolution setStepLabelResolution = new SetStepLabelResolution();
    private SetStepSyncResolution setStepSyncResolution = new SetStepSyncResolution();

    /**
     * Each wrap resolution is bound to one block step type; all five are offered together, and
     * only for an unhandled exception in an invoke-code step.
     */
    private WrapInBlockStepResolution wrapInTryCatchStep = new WrapInBlockStepResolution(BlockStepType.TRY_CATCH);
    private WrapInBlockStepResolution wrapInTryCatchFinallyStep =
            new WrapInBlockStepResolution(BlockStepType.TRY_CATCH_FINALLY);
    private WrapInBlockStepResolution wrapInTryFinallyStep =
            new WrapInBlockStepResolution(BlockStepType.TRY_FINALLY);
    /**
     * These two reuse TRY_CATCH and differ from wrapInTryCatchStep only in the two boolean
     * arguments passed to the constructor.
     */
    private WrapInBlockStepResolution  wrapInTryCatchLogErrorStep =
            new WrapInBlockStepResolution(BlockStepType.TRY_CATCH, false, true);
    private WrapInBlockStepResolution  wrapInTryCatchLogErrorMsgStep =
            new WrapInBlockStepResolution(BlockStepType.TRY_CATCH, true, true);

    private EditSetStepExpressionResolution editSetStepExpressionResolution =
            new EditSetStepExpressionResolution();
    private MapPropertyResolution mapInvokeStepInputResolution = new MapPropertyResolution();
    private AddSetStepExpressionResolution addSetStepExpressionResolution =
            new AddSetStepExpressionResolution();

    private ReassignMapLineResolution reassignMapLineResolution = new ReassignMapLineResolution();

    private SetArrayPathResolution setInputArrayPathResolution = new SetArrayPathResolution(true);
    private SetArrayPathResolution setOutputArrayPathResolution = new SetArrayPathResolution(false);

    private RenameDeclaredPropertyResolution renameDeclaredVariableResolution =
            new RenameDeclaredPropertyResolution();
    private SetAllowExtraPropertiesResolution setAllowExtraPropertyResolution =
            new SetAllowExtraPropertiesResolution();
    private MoveDeclaredPropertyResolution moveDeclaredPropertyResolution =
            new MoveDeclaredPropertyResolution();

    @Override
    public IMarkerResolution[] getResolutions(IMarker marker) {
        List<IMarkerResolution> resolutions = new ArrayList<IMarkerResolution>();

        // Ids not listed below fall through the switch without adding anything, so the result is
        // then an empty array.
        switch (marker.getAttribute("io.toro.coder.gloop.ui.marker.gloopProblemId", "")) {
            case "gloopProblem.invalidInputPathIterateStep":
                resolutions.add(clearInputArrayPathResolution);
                resolutions.add(setInputArrayPathResolution);
                break;
            case "gloopProblem.invalidOutputPathIterateStep":
                resolutions.add(clearOutputArrayPathResolution);
                resolutions.add(setOutputArrayPathResolution);
                break;
            // Unlike the two invalid-path cases above, no clear fix is offered here, only setting
            // the input and output array paths.
            case "gloopProblem.emptyIterateStep":
                resolutions.add(setInputArrayPathResolution);
                resolutions.add(setOutputArrayPathResolution);
                break;
            // Four different step problems share the single setExpressionResolution instance.
            case "gloopProblem.invalidBreakStepExpression":
            case "gloopProblem.emptyExpressionForkStep":
            case "gloopProblem.invalidUnevaluatedExpressionWhiteStep":
            case "gloopProblem.emptyExpressionWhileStep":
                resolutions.add(setExpressionResolution);
                break;
            case "gloopProblem.invalidMapline":
                resolutions.add(reassignMapLineResolution);
                resolutions.add(deleteMaplineResoltion);
                break;
            case "gloopProblem.duplicateLabelForkStepChild":
            case "gloopProblem.emptyLabelForkStepChild":
                resolutions.add(setStepLabelResolution);
                break;
            case "gloopProblem.invalidUnloadVariablePath":
                resolutions.add(deleteUnloadPropertyResolution);
                break;
            case "gloopProblem.invalidDeclaredPropertyPath":
                resolutions.add(deleteDeclaredVariableResolution);
                break;
            case "gloopProblem.invalidDeclaredPropertyParentNotAllowExtraProp":
                // if the marker is not on the reference path then add the resolution to set the
                // allow extra property flag
                if (!marker.getAttribute("io.toro.coder.gloop.ui.marker.reference", false)) {
                    resolutions.add(setAllowExtraPropertyResolution);
                }
                // Move and delete are offered whether or not the reference flag is set; only the
                // allow-extra-properties fix depends on it.
                resolutions.add(moveDeclaredPropertyResolution);
                resolutions.add(deleteDeclaredVariableResolution);
                break;
            // A duplicated name adds rename ahead of the same move and delete pair used in the
            // case above.
            case "gloopProblem.duplicatedDeclaredPropertyName":
                resolutions.add(renameDeclaredVariableResolution);
                resolutions.add(moveDeclaredPropertyResolution);
                resolutions.add(deleteDeclaredVariableResolution);
                break;
            case "gloopProblem.invalidAsyncInvokeStep":
                resolutions.add(setStepSyncResolution);
                break;
            case "gloopProblem.unhandledInvokeCodeStepException":
                resolutions.add(wrapInTryCatchLogErrorMsgStep);
                resolutions.add(wrapInTryCatchLogErrorStep);
                resolutions.add(wrapInTryCatchStep);
                resolutions.add(wrapInTryCatchFinallyStep);
                resolutions.add(wrapInTryFinallyStep);
                break;
            // An unmapped non-nullable input can be fixed either by mapping a property to it or by
            // adding a set-step expression.
            case "gloopProblem.notMappedNotNullableInvokeStepInput":
                resolutions.add(mapInvokeStepInputResolution);
                resolutions.add(addSetStepExpressionResolution);
                break;
            case "gloopProblem.invalidSetStepExpression":
                resolutions.add(editSetStepExpressionResolution);
                break;
        }

        return resolutions.toArray(new IMarkerResolution[0]);
    }

    @Override
    public boolean hasResolutions(IMarker marker) {
        try {
            // Only the presence of the id is checked; the single-argument getAttribute can throw
            // CoreException, which is treated as having no resolutions.
            if (marker.getAttribute("io.toro.coder.gloop.ui.marker.gloopProblemId") != null)
                return true;
        } catch (CoreException e) {
            /*
             * Error in retrieving attribute. Ignore it and fall through to return false
             */
        }

        return false;
    }
}
