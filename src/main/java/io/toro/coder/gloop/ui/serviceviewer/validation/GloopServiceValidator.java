/*
 * Validates a Gloop service model in background jobs by running a fixed list of rules over its
 * enabled steps. setInput attaches a "changed" listener to the service observable and queues a
 * full validation. Each later change is traced to the invokeable it belongs to and added to a
 * waiting ValidateJob. The job's 800 ms delay restarts on each change, so a burst of edits leads
 * to one run. A job checks either the whole service or only the queued subtrees. The key provider
 * and parent advisor let callers match results to steps. dispose cancels the current job.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.databind.model.validation.ModelValidator;
import io.toro.coder.core.databind.model.validation.NullValidationContext;
import io.toro.coder.core.databind.model.validation.ValidationContext;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.EmptyMapStepRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.HandledInvokeCodeStepExceptionRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidAsyncInvokeStepRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidBreakStepExpressionRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidDeclaredVariableNameRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidDeclaredVariablePathRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidForkStepChildLabelRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidForkStepExpressionRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidGloovyScriptRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidInvokeStepLinesRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidInvokeStepNotNullableInputRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidInvokeStepRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidInvokeStepSetStepExpressionRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidIterateStepArrayPathRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidMapStepLinesRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidMapStepSetStepExpressionRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidRESTPropertiesRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidUnloadVariablePathRule;
import io.toro.coder.gloop.ui.serviceviewer.validation.rules.ValidWhileStepExpressionRule;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.Step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.statushandlers.StatusManager;

public class GloopServiceValidator extends ModelValidator {

    /**
     * Supplies children to the base validator and returns only enabled ones, so this provider
     * never leads into a disabled step's subtree. A non-step parent, or a step with no children,
     * gives an empty list.
     */
    private static class ValidatorContentProvider implements Function<Object, Collection<Object>> {
        @Override
        public Collection<Object> apply(Object parent) {
            List<AbstractGloopStep> steps = null;
            if (parent instanceof Step) {
                steps = GloopUtil.getChildren((Step) parent);
            }
            if (steps == null || steps.isEmpty()) {
                return Collections.emptyList();
            }
            // Don't validate disabled steps
            return new ArrayList<Object>(steps).stream()
                .filter((step) -> ((AbstractGloopStep) step).isEnabled())
                .collect(Collectors.toList());
        }
    }

    /**
     * Kept in a field so setInput can remove the same instance it added. A new method reference is
     * a distinct object and might not unregister.
     */
    private ModelPropertyChangeListener modelListener;
    private GloopResolver gloopResolver;
    private GloopServiceObservable gloopService;

    /**
     * Maps an observable to the step it wraps, so an observable and its step share one key.
     */
    private Function<Object, Object> keyProvider;
    private BiFunction<Object, Object, Boolean> parentAdvisor;

    /**
     * Every ValidateJob created by this validator gets this same rule instance, which is built on
     * the validator itself.
     */
    private MutexSchedulingRule jobRule;
    /**
     * The most recent job. It is reused while still waiting, so targets build up in it, and
     * replaced once it is running or finished.
     */
    private ValidateJob validateJob;

    public GloopServiceValidator(GloopResolver gloopResolver) {
        super(new ValidatorContentProvider());
        this.gloopResolver = gloopResolver;

        keyProvider = this::getStepKey;
        parentAdvisor = this::isParent;
        modelListener = this::handleModelChanged;
        jobRule = new MutexSchedulingRule(this);

        // Each visited element gets its own context from makeStepContext, built from the input and
        // output models for that element.
        setContextFactory(this::makeStepContext);
        addRules(new ValidRESTPropertiesRule(),
                new EmptyMapStepRule(),
                new ValidMapStepLinesRule(),
                new ValidInvokeStepLinesRule(),
                new ValidIterateStepArrayPathRule(),
                new ValidGloovyScriptRule(),
                new ValidDeclaredVariablePathRule(),
                new ValidUnloadVariablePathRule(),
                new ValidBreakStepExpressionRule(),
                new ValidForkStepChildLabelRule(),
                new ValidForkStepExpressionRule(),
                new ValidAsyncInvokeStepRule(),
                new ValidWhileStepExpressionRule(),
                new HandledInvokeCodeStepExceptionRule(),
                new ValidInvokeStepSetStepExpressionRule(),
                new ValidMapStepSetStepExpressionRule(),
                new ValidInvokeStepNotNullableInputRule(),
                new ValidInvokeStepRule(),
                new ValidDeclaredVariableNameRule());
    }

    /**
     * Removes the listener from any earlier service before attaching to the new one. Passing null
     * only detaches. A non-null input passes its raw GloopService, which scheduleValidation maps
     * to a whole-service run. ValidateJob reads the service name when it is built, so a service
     * must be set before any validation is scheduled.
     */
    public void setInput(GloopServiceObservable gloopService) {
        if (this.gloopService != null) {
            this.gloopService.removePropertyChangeListener("changed", modelListener); //$NON-NLS-1$
        }
        this.gloopService = gloopService;
        if (this.gloopService != null) {
            this.gloopService.addPropertyChangeListener("changed", modelListener); //$NON-NLS-1$
            scheduleValidation(gloopService.getGloopService());
        }
    }

    public Function<Object, Object> getKeyProvider() {
        return keyProvider;
    }

    public BiFunction<Object, Object, Boolean> getParentAdvisor() {
        return parentAdvisor;
    }

    /**
     * Only the current job is cancelled. A running job sees the cancellation through its monitor
     * before its next target.
     */
    public void dispose() {
        if (validateJob != null) {
            validateJob.cancel();
        }
    }

    // Private Methods

    private void handleModelChanged(ModelPropertyChangeEvent e) {
        // Enabled or flow state changed (async)
        if ("enabled".equals(e.getSourcePropertyName()) || "async".equals(e.getSourcePropertyName())) { //$NON-NLS-1$ //$NON-NLS-2$
            // A change to "enabled" alters which steps the content provider returns. That property
            // and "async" trigger a whole-service run instead of revalidating only the changed
            // element.
            scheduleValidation(gloopService);
        } else {
            // Any other change revalidates only from the changed object's owning invokeable.
            scheduleValidation(e.getSource());
        }
    }

    @SuppressWarnings("rawtypes")
    private void scheduleValidation(Object property) {
        // Picks the invokeable to revalidate. A mapline goes to its parent. A context-editing step
        // that is not a Gloovy step goes to its parent. Any other step observable must itself be
        // an InvokeableObservable and is used directly. Anything else, including a raw
        // GloopService, means the whole service observable.
        InvokeableObservable invokeable = null;
        if (property instanceof MaplineStepObservable) {
            invokeable = ((MaplineStepObservable) property).getParent();
        } else if (property instanceof StepObservable) {
            if (property instanceof AbstractContextEditingStepObservable && !(property instanceof GloovyStepObservable)) {
                invokeable = ((StepObservable) property).getParent();
            } else {
                invokeable = (InvokeableObservable) property;
            }
        } else {
            invokeable = gloopService;
        }

        // A job that is still waiting is reused. The target is merged in, then cancel and
        // schedule(800) restart the delay, so steady edits keep postponing the run until 800 ms
        // pass with no change. A running or finished job is left alone and a new job is made.
        if (validateJob != null && validateJob.getState() != Job.RUNNING && validateJob.getState() != Job.NONE) {
            validateJob.add(invokeable);
            validateJob.cancel();
            validateJob.schedule(800);
        } else {
            validateJob = new ValidateJob();
            validateJob.add(invokeable);
            validateJob.schedule(800);
        }
    }

    /**
     * A GloopService uses its declared input and output. Any other element is cast to
     * AbstractGloopStep and gets the context computed for that step.
     */
    private ValidationContext makeStepContext(Object step, ValidationContext parentContext) {
        if (step instanceof GloopService) {
            GloopService gloopService = (GloopService) step;
            return new StepValidationContext(gloopResolver, gloopService.getInput(), gloopService.getOutput());
        } else {
            AbstractGloopStep targetStep = (AbstractGloopStep) step;
            try {
                GloopModel[] context = GloopContextUtil.getContextForStep(gloopResolver, targetStep, false);
                // context[0] is passed as the input model and context[1] as the output model.
                StepValidationContext stepContext = new StepValidationContext(gloopResolver, context[0], context[1]);
                return stepContext;
            } catch (Exception e) {
                StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(
                        new StringBuilder("Failed to create validation context for step at line ").append(targetStep.getLineNumber()).toString(), //$NON-NLS-1$
                        e), StatusManager.LOG);
                // When building the context fails, the error is logged and a null context is
                // returned instead of the exception reaching the base validator.
                return NullValidationContext.getInstance();
            }
        }
    }

    /**
     * Unwraps a step observable to its step. Any other object is its own key.
     */
    private Object getStepKey(Object object) {
        if (object instanceof StepObservable) {
            return ((StepObservable<?>) object).getStep();
        } else {
            return object;
        }
    }

    /**
     * Only a pair of two steps can have a parent relation. Any other pair answers false.
     */
    private boolean isParent(Object parent, Object child) {
        if (parent instanceof AbstractGloopStep && child instanceof AbstractGloopStep) {
            return GloopUtil.isParent((AbstractGloopStep) parent, (AbstractGloopStep) child);
        }
        return false;
    }

    // Nested Types

    private class ValidateJob extends Job {

        /**
         * Insertion-ordered targets that add keeps free of nesting. run walks them in this order.
         */
        public Set<InvokeableObservable<?>> scheduledInvokeables;

        public ValidateJob() {
            super(new StringBuilder("Validating Gloop service ").append(gloopService.getName()).toString()); //$NON-NLS-1$
            // setUser(true) marks the job as user-initiated for the Eclipse progress UI.
            setSystem(false);
            setUser(true);
            setPriority(Job.LONG);
            setRule(jobRule);
            scheduledInvokeables = new LinkedHashSet<>();
        }

        /**
         * If GloopUtil.isParent reports a queued target as parent of the new one, the new one is
         * already covered and is dropped. Queued targets that are children of the new one are
         * removed before it is added. Example: with two child steps queued, adding their parent
         * leaves only the parent. The set itself also never holds the same target twice.
         */
        public void add(InvokeableObservable<?> invokeable) {
            // Check if group already scheduled
            Iterator<InvokeableObservable<?>> iter = scheduledInvokeables.iterator();
            while (iter.hasNext()) {
                InvokeableObservable<?> scheduled = iter.next();
                if (GloopUtil.isParent(scheduled, invokeable)) {
                    return;
                }
                if (GloopUtil.isParent(invokeable, scheduled)) {
                    iter.remove();
                }
            }
            scheduledInvokeables.add(invokeable);
        }

        @Override
        public IStatus run(IProgressMonitor monitor) {
            // An empty set falls back to validating the whole service without the monitor.
            if (!scheduledInvokeables.isEmpty()) {

                for (InvokeableObservable<?> invokeable : scheduledInvokeables) {
                    // Cancellation is checked here before each target, and the monitor is also
                    // passed into the validate calls.
                    if (monitor.isCanceled()) {
                        break;
                    }
                    try {
                        // Reaching the service observable validates everything and ends the loop,
                        // since the remaining targets lie inside it.
                        if (invokeable instanceof GloopServiceObservable) {
                            validate(invokeable.getInvokeable(), monitor);
                            break;
                        } else {
                            // A target with no parent is skipped.
                            if (invokeable.getParent() != null) {
                                validateElement(invokeable.getInvokeable(), monitor);
                            }
                        }
                    } catch (Exception e) {
                        StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(
                                "Failed to validate step", //$NON-NLS-1$
                                e), StatusManager.LOG | StatusManager.SHOW);
                    }
                }
            } else {
                try {
                    validate(gloopService.getGloopService());
                } catch (Exception e) {
                    StatusManager.getManager().handle(ExceptionUtil.createMultiStatus(
                            "Failed to validate Gloop service ", //$NON-NLS-1$
                            e), StatusManager.LOG | StatusManager.SHOW);
                }
            }
            // OK is returned even after cancellation or errors. Failures have already been
            // reported through the status manager.
            return Status.OK_STATUS;
        }

    }

}
