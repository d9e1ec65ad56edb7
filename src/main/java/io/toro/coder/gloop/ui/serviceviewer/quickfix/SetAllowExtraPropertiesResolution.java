/*
 * Offers a quick fix that sets allowExtraProperties to true on the model that an unexpected
 * property is written into. apply finds the context-editing step at the marker's line and resolves
 * the marker's output path against the output side of that step's context. It then finds the
 * owning model again, either inside the declared variable that contains it or, if there is none,
 * in the service's input or output model. The change is one undoable set-property operation.
 * Nothing happens when any lookup comes up empty.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.Images;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.core.resources.IMarker;

public class SetAllowExtraPropertiesResolution extends GloopProblemResolution {

    @Override
    protected void apply(GloopServiceObservable gloopService, GloopProblemAttributes attrs, IMarker marker,
            UndoManager undoManager, GloopResolver gloopResolver) {

        /*
         * Extra properties will be to an invalid output path. 
         */
        if (attrs.hasOutputPath()) {
            GloopUtil.findStepByLine((InvokeableObservable) gloopService, attrs.getStepLineNumber(), -1)
                    .filter(AbstractContextEditingStepObservable.class::isInstance)
                    .map(AbstractContextEditingStepObservable.class::cast)
                    .ifPresent(step -> {
                        // Index 1 is the output side of the step's context, matching the marker's
                        // output path.
                        GloopModelObservable[] context = GloopContextUtil.getContextForStep(gloopResolver, step, false);
                        
                        String[] targetPath = attrs.getOutputPath();
                        // findPropertyByPath takes the dotted form; for example, {"a","b"} becomes
                        // "a.b".
                        String targetPathString = String.join(".", attrs.getOutputPath());
                        
                        GloopUtil.findPropertyByPath(gloopResolver, context[1], targetPathString)
                                .map(GloopModelObservable.class::cast)
                                .ifPresent(gloopModel -> {

                                    // If the model has a declared variable parent, it is sought
                                    // among that declaration's variables. Otherwise it is sought
                                    // in the service's own input and output models.
                                    DeclaredVariableObservable declaredVariable = GloopUtil
                                            .getDeclaredVariableParent(gloopModel);

                                    GloopModelObservable targetModel = null;
                                    if (declaredVariable != null) {
                                        targetModel = findTargetModel(gloopResolver, targetPath, declaredVariable);
                                    } else {
                                        targetModel = findTargetModel(gloopService, gloopResolver, targetPathString);
                                    }
                                    
                                    // If neither search finds a model, no operation is executed.
                                    if (targetModel != null) {
                                        undoManager.execute(GloopOperationFactory.createSetProperty(targetModel,
                                                "allowExtraProperties", true));
                                    }
                                });
                    });
        }
    }

    /**
     * Searches the service's input model first and its output model only when that yields no
     * model. A match that is not a model counts as not found. Returns null when neither model
     * contains the path.
     */
    private GloopModelObservable findTargetModel(GloopServiceObservable gloopService, GloopResolver gloopResolver,
            String targetPath) {
        GloopModelObservable targetModel;
        targetModel = GloopUtil.findPropertyByPath(gloopResolver, gloopService.getInputModel(), targetPath)
                .filter(GloopModelObservable.class::isInstance)
                .map(GloopModelObservable.class::cast)
                .orElse(null);
        if (targetModel == null) {
            targetModel = GloopUtil
                    .findPropertyByPath(gloopResolver, gloopService.getOutputModel(), targetPath)
                    .filter(GloopModelObservable.class::isInstance)
                    .map(GloopModelObservable.class::cast)
                    .orElse(null);
        }
        return targetModel;
    }

    /**
     * Splits the full path at the declared variable's target path. For a declared target path
     * {"a"} and targetPath {"a","b","c","d"}, declaredPathLength is 1, the variable name is "b",
     * and the remaining path {"c","d"} is resolved inside the variable named "b". targetPath must
     * be longer than the declared path, or the index lookup fails.
     */
    private GloopModelObservable findTargetModel(GloopResolver gloopResolver, String[] targetPath,
            DeclaredVariableObservable declaredVariable) {
        // A null declared target path counts as length 0, meaning the variable is declared at the
        // root.
        int declaredPathLength = (declaredVariable.getTargetPath() != null ? declaredVariable.getTargetPath() : new String[0]).length;
        String declaredPropertyName = targetPath[declaredPathLength];
        String[] targetModelPath = Arrays.copyOfRange(targetPath, 
                declaredPathLength + 1, 
                targetPath.length);

        // Returns the object at the remaining path inside the first model-typed variable with that
        // name where the path resolves, or null when no variable qualifies.
        return declaredVariable.getVariables().stream()
                .filter(GloopModelObservable.class::isInstance).map(GloopModelObservable.class::cast)
                .filter((model) -> Objects.equals(declaredPropertyName, model.getName()))
                .filter((model) -> GloopContextUtil.findGloopObject(gloopResolver, model, targetModelPath, 0).isPresent())
                .findFirst()
                .map(GloopModelObservable.class::cast)
                .map((model) -> (GloopObjectObservable<?>) GloopContextUtil.findGloopObject(gloopResolver, model, targetModelPath, 0).get())
                .map(GloopModelObservable.class::cast)
                .orElse(null);
    }

    @Override
    protected String getImageName() { 
        return Images.MODEL_TYPE;
    }

    public String getDescription() {
        return "Set model to allow extra properties";
    }

    public String getLabel() {
        return getDescription();
    }
}
