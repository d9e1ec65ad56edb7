/*
 * Builds the array of models that a mapper shows as the variable context for a selected step, and
 * passes relevant service changes on to context listeners. makeContext, getName and getImage first
 * replace a mapline with the step that owns it. makeContext then may copy the step before handing
 * it to GloopUtil.getContextForStep. The factory registers its own listener for the "changed"
 * property of the current service. setGloopService moves that registration, so it is the only way
 * the service should be replaced. gloopServiceChanged filters each incoming event and forwards it,
 * unchanged or rewritten, to every listener in contextListeners.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.gloop.core.model.DeclaredVariableObservable;
import io.toro.coder.gloop.core.model.ExpressionStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableContextObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
import io.toro.gloop.resolver.GloopResolver;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class InvokeableGloopContextFactory implements GloopContextFactory {

    /**
     * Starts false. When true, every invokeable step gets special properties in its context, and
     * the context is built from a copy of the step.
     */
    private boolean includeSpecialProperties;
    private GloopResolver gloopResolver;
    /**
     * A LinkedHashSet notifies listeners in the order they were added and ignores an attempt to
     * register the same listener twice.
     */
    private Set<ModelPropertyChangeListener> contextListeners;
    private GloopServiceObservable gloopService;
    /**
     * One listener instance is kept so that the remove call in setGloopService receives the same
     * object the add call registered.
     */
    private ModelPropertyChangeListener listener;

    public InvokeableGloopContextFactory(final GloopResolver gloopResolver, final GloopServiceObservable gloopService) {
        this.gloopResolver = gloopResolver;
        this.contextListeners = new LinkedHashSet<>();

        // This has to be assigned before setGloopService runs, because that call registers this
        // very field with the service.
        listener = this::gloopServiceChanged;
        setGloopService(gloopService);
    }

    @Override
    public GloopModelObservable[] makeContext(Object selectedElement) {

        // A mapline takes its context from its parent step.
        if (selectedElement instanceof MaplineStepObservable) {
            selectedElement = ((MaplineStepObservable<?>) selectedElement).getParent();
        }

        if (selectedElement instanceof InvokeableObservable) {
            InvokeableObservable<?> targetInvokeable = (InvokeableObservable<?>) selectedElement;

            // Expression and Gloovy steps always get special properties, even when the flag is
            // off.
            boolean include = includeSpecialProperties
                    || targetInvokeable instanceof ExpressionStepObservable || (Object) targetInvokeable instanceof GloovyStepObservable;

            if (includeSpecialProperties && targetInvokeable instanceof StepObservable<?>) {
                // build the context from a copy of the step, attached to the same parent
                StepObservable<?> clonedTarget = (StepObservable<?>) GloopObservableFactory.clone((StepObservable<?>) targetInvokeable, gloopResolver);
                clonedTarget.setParent(targetInvokeable.getParent());
                targetInvokeable = clonedTarget;
            }

            // When the flag is on and the target is a step, the copy is passed here instead of the
            // original model.
            return GloopUtil.getContextForStep(gloopResolver, targetInvokeable, include);

        } else {
            // Any other selection, including null, gets the EMPTY constant inherited from
            // GloopContextFactory.
            return EMPTY;
        }
    }

    @Override
    public String getName(Object context) {
        if (context instanceof MaplineStepObservable) {
            context = ((MaplineStepObservable<?>) context).getParent();
        }

        if (context instanceof MapStepObservable) {
            MapStepObservable mapStep = (MapStepObservable) context;
            return GloopUIPlugin.getStepTypeLabel(mapStep.getType()) + ": " + mapStep.getLineNumber();

        } else {
            // Every context that is not a map step is cast to an invoke step. Any other type
            // throws ClassCastException. A null passes the cast and then fails on getSignature.
            // The name has no space after the colon, as in "signature:12".
            InvokeStepObservable<?> invokeStep = (InvokeStepObservable<?>) context;
            return invokeStep.getSignature() + ":" + invokeStep.getLineNumber();
        }
    }

    @Override
    public Image getImage(Object context) {

        if (context instanceof MaplineStepObservable) {
            context = ((MaplineStepObservable<?>) context).getParent();
        }

        // The context must be a step or a mapline, otherwise the cast throws.
        StepObservable<?> step = (StepObservable<?>) context;
        return GloopUIPlugin.getStepTypeImage(step.getType());
    }

    public void setIncludeSpecialProperties(final boolean includeSpecialProperties) {
        this.includeSpecialProperties = includeSpecialProperties;
    }

    public void setGloopService(GloopServiceObservable gloopService) {
        // The listener is detached from the previous service first, so that service's events stop
        // reaching context listeners. Both the old and the new service may be null.
        if (this.gloopService != null) {
            this.gloopService.removePropertyChangeListener("changed", listener);
        }

        this.gloopService = gloopService;
        if (this.gloopService != null) {
            this.gloopService.addModelPropertyChangeListener("changed", listener);
        }
    }

    @Override
    public void addContextChangedListener(ModelPropertyChangeListener listener) {
        contextListeners.add(listener);
    }

    @Override
    public void removeContextChangedListener(ModelPropertyChangeListener listener) {
        contextListeners.remove(listener);
    }

    /**
     * Routes an event in one of three ways. A change inside the service's input or output model,
     * either on the model itself or on an object whose root model is one of them, is forwarded as
     * it is. A change inside a declared variable is re-sent with that variable as its source. A
     * change to the inputModel, outputModel or async property is forwarded. Every other event is
     * dropped.
     */
    private void gloopServiceChanged(ModelPropertyChangeEvent e) {
        if (e.getSource() instanceof GloopObjectObservable<?>) {

            GloopObjectObservable<?> source = (GloopObjectObservable<?>) e.getSource();
            GloopObjectObservable<?> root = (GloopObjectObservable<?>) GloopUtil.getRootModel(source);

            InvokeableContextObservable contextInputModel = gloopService.getInputModel();
            InvokeableContextObservable contextOutputModel = gloopService.getOutputModel();
            if (source == contextInputModel || source == contextOutputModel
                    || root == contextInputModel || root == contextOutputModel) {

                contextListeners.forEach(l -> l.propertyChange(e));

            } else {
                // A change nested somewhere under a declared variable is reported as a change of
                // that variable.
                final DeclaredVariableObservable declaredVariable = GloopUtil.getDeclaredVariableParent(source);
                if (declaredVariable != null) {
                    // The synthetic event keeps the old and new values and names "changed" as its
                    // property, so listeners see the declared variable rather than the nested
                    // object.
                    gloopServiceChanged(new ModelPropertyChangeEvent(declaredVariable,
                            "changed", e.getOldValue(), e.getNewValue()));
                }
            }

        } else if (e.getSource() instanceof DeclaredVariableObservable) {
            // Declared-variable events, including the synthetic ones made above, reach the
            // listeners unchanged.
            contextListeners.forEach(l -> l.propertyChange(e));

        } else if ("inputModel".equals(e.getSourcePropertyName())
                || "outputModel".equals(e.getSourcePropertyName())
                || "async".equals(e.getSourcePropertyName())) {

            contextListeners.forEach(l -> l.propertyChange(e));
        }
    }
}
