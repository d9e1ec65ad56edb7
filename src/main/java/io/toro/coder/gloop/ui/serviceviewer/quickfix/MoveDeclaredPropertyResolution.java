package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.property.GloopObjectSelectionDialog;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Moves a declared property out of a parent that rejects it (or holds a duplicate name) into
 * another model the user picks. The dialog only offers models that allow extra properties and lack
 * that name.
 */
public class MoveDeclaredPropertyResolution extends GloopProblemResolution {
    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs,
            IMarker marker, UndoManager undoManager, GloopResolver gloopResolver) {
        GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1)
                .ifPresent(step -> {
                    if (step instanceof AbstractContextEditingStepObservable<?>) {
                        AbstractContextEditingStepObservable<?> contextStep =
                                (AbstractContextEditingStepObservable<?>) step;

                        // Normalised so that a null, empty or {""} path from the marker matches
                        // the same forms stored on declared variables.
                        String[] targetPath = getTargetModelPath(attrs.getOutputPath());
                        String duplicateName = attrs.getPropertyName();
                        moveDeclaredProperty(undoManager, gloopResolver, contextStep, targetPath,
                                duplicateName);
                    }
                });
    }

    @Override
    protected String getImageName() {
        return Images.FORWARD;
    }

    @Override
    public String getDescription() {
        return "Move the declared property to another Gloop model";
    }

    @Override
    public String getLabel() {
        return "Move the declared property to another Gloop model";
    }

    /**
     * Move the declared property to a different parent model.
     * 
     * @param undoManager the undo manager to manage the 'move' action.
     * @param gloopResolver the Gloop resolver to use.
     * @param contextStep the context step that has the declared property
     * @param targetPath the current target model path of the declared property
     * @param duplicatedName the duplicated name of the the declared property.
     */
    private void moveDeclaredProperty(UndoManager undoManager, GloopResolver gloopResolver,
            AbstractContextEditingStepObservable<?> contextStep, String[] targetPath,
            String duplicatedName) {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

        // Only the first declared-variable group whose normalised target path equals the marker's
        // is used; any later group with the same path is ignored.
        contextStep.getDeclaredVariables().stream()
                .filter(declaredVar -> Arrays.equals(getTargetModelPath(declaredVar.getTargetPath()),
                        targetPath))
                .findFirst().ifPresent(declaredVariable -> {
                    GloopModelObservable[] context =
                            GloopContextUtil.getContextForStep(gloopResolver, contextStep, false);

                    // With several variables in the group, the one named like the marker's
                    // property is moved, and if none has that name nothing happens. With a single
                    // variable, or no name, the first variable is moved.
                    if (declaredVariable.getVariables().size() > 1 && duplicatedName != null) {
                        declaredVariable.getVariables().stream()
                                .filter(gloopObject -> Objects.equals(gloopObject.getName(),
                                        duplicatedName))
                                .findFirst()
                                .ifPresent(duplicatedObject -> selectModel(shell, contextStep,
                                        context[1], duplicatedName, gloopResolver)
                                                .ifPresent(newTargetPath -> undoManager.execute(
                                                        GloopOperationFactory
                                                                .createMoveDeclaredGloopObject(
                                                                        gloopResolver, context[1],
                                                                        contextStep,
                                                                        duplicatedObject,
                                                                        newTargetPath))));
                    } else if (!declaredVariable.getVariables().isEmpty()) {
                        // context[1] is both the model the dialog browses and the model the move
                        // operation resolves newTargetPath against.
                        selectModel(shell, contextStep, context[1], duplicatedName, gloopResolver)
                                .ifPresent(newTargetPath -> undoManager.execute(
                                        GloopOperationFactory.createMoveDeclaredGloopObject(
                                                gloopResolver, context[1], contextStep,
                                                declaredVariable.getVariables().get(0),
                                                newTargetPath)));
                    }

                });
    }

    /**
     * null, {} and {""} all become a new empty array. Any other path is returned as the same
     * array, e.g. {"a", "b"} stays {"a", "b"}.
     */
    private String[] getTargetModelPath(String[] path) {
        return (path == null || ArrayUtils.isEmpty(path)
                || path.length == 1 && StringUtils.isEmpty(path[0])) ? new String[0] : path;
    }

    /**
     * Prompts the user with a dialog to select a different parent model.
     * 
     * @param parentShell the parent window shell of the dialog.
     * @param contextStep the context step that has the declared property
     * @param context the parent model of the context step
     * @param propertyName the name of the property to move.
     * @param gloopResolver the Gloop resolver to use.
     * @return a path of the new parent model within the context of the context step's parent
     *         model. The path is empty if the context model itself was selected. If no
     *         selection was made, then its an empty optional.
     */
    private Optional<String[]> selectModel(Shell parentShell,
            AbstractContextEditingStepObservable<?> contextStep, GloopModelObservable context,
            String propertyName, GloopResolver gloopResolver) {
        GloopObjectSelectionDialog dlg = new GloopObjectSelectionDialog(parentShell,
                "Select Gloop Model", "Select a Gloop model:", context, null, gloopResolver);
        // Lets the context model itself be chosen, which selectModel turns into an empty path.
        dlg.setSelectableRootModel(true);

        // Single-element path used with depth 0 to look the name up directly under a model.
        String[] filterPath = new String[] {propertyName};

        dlg.setValidator(selected -> {
            return validateSelection(gloopResolver, selected, filterPath);
        });

        dlg.setMatcherFilter(model -> filterModel(gloopResolver, model, filterPath));

        // OK with nothing selected counts as no selection, because validateSelection passes an
        // empty selection.
        if (dlg.open() == Window.OK && !dlg.isNoneSelected()) {
            GloopObjectObservable<?> selection = dlg.getSelectedObject();
            // Identity check: only the exact context instance maps to the empty path. Any other
            // model gets its own path.
            if (selection == context) {
                return Optional.of(new String[0]);
            }

            return Optional.of(GloopUtil.getPath(selection, false));
        }

        return Optional.empty();
    }

    /**
     * Finds the properties of a model that are offered as targets for the move. Nested models
     * are only kept if they allow extra properties and don't already have the property.
     * 
     * @param gloopResolver the Gloop resolver to use.
     * @param model the model whose properties are searched.
     * @param propertyName the property name to test if it can be added to a nested model.
     * @return the matching properties.
     */
    private List<GloopPropertyObservable> filterModel(GloopResolver gloopResolver,
            GloopModelObservable model, String[] propertyName) {
        // Only models are filtered; every other kind of property is kept.
        return GloopUtil.findProperties(gloopResolver, model, true, object -> {

            if (object instanceof GloopModelObservable) {
                GloopModelObservable testModel = (GloopModelObservable) object;
                // Models that reject extra properties are hidden, matching the first check in
                // validateSelection.
                if (!testModel.isAllowExtraProperties()) {
                    return false;
                } else {
                    return !GloopContextUtil
                            .findGloopObject(gloopResolver,
                                    testModel.getGloopObject(), propertyName, 0)
                            .isPresent();
                }
            }

            return true;
        });
    }

    /**
     * Validate that the selected parent model can have a property added to it.
     * 
     * @param gloopResolver the Gloop resolver to use.
     * @param selection the selected parent model.
     * @param propertyName property name to add to the selected model.
     * @return a {@link IStatus#OK OK status} if its valid, otherwise a {@link IStatus#ERROR
     *         ERROR status} with a message indicating the reason of the error.
     */
    private IStatus validateSelection(GloopResolver gloopResolver, Object[] selection,
            String[] propertyName) {
        // An empty or null selection passes here; selectModel handles it through isNoneSelected.
        if (selection != null && selection.length != 0) {
            Object element = selection[0];
            if (element instanceof GloopModelObservable) {
                GloopModelObservable model = (GloopModelObservable) element;

                if (!model.isAllowExtraProperties()) {
                    return new Status(IStatus.ERROR, "io.toro.coder.gloop.ui",
                            "The selected Gloop model doesn't allow extra properties");
                }

                if (GloopContextUtil
                        .findGloopObject(gloopResolver, model.getGloopObject(),
                                propertyName, 0)
                        .isPresent()) {
                    return new Status(IStatus.ERROR, "io.toro.coder.gloop.ui",
                            "The selected Gloop model already has a proeprty with that name");
                }

                return Status.OK_STATUS;
            }

            // Anything other than a model, e.g. a plain property, is rejected as a move target.
            return new Status(IStatus.ERROR, "io.toro.coder.gloop.ui",
                    "A valid Gloop model must be selected");
        }

        return Status.OK_STATUS;
    }
}
