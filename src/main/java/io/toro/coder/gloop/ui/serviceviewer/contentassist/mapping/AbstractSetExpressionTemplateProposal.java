/*
 * Base for "Set expression" templates that open a script editor for a set step on a target path.
 * addSetStep reuses the first existing set step whose target matches the dotted path. Otherwise it
 * creates a detached set step with an empty expression under the parent. It hands that step, the
 * parent step, the undo manager, the resolver and the context to EditGloovyScriptHandler, which
 * handles the editing. Subclasses supply the mapline list and the parent step and fill the context
 * array.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.ui.handlers.EditGloovyScriptHandler;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.DefaultContentProposal;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.set.SetStep;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.widgets.Shell;

public abstract class AbstractSetExpressionTemplateProposal extends DefaultContentProposal implements TemplateProposal {

    protected GloopResolver gloopResolver;
    protected final GloopContextFactory contextFactory;

    /**
     * Passed unchanged to the script editor as the model context; subclasses assign it.
     */
    protected GloopModelObservable[] context;
    /**
     * Holds the step last passed to the editor, whether reused or newly created.
     */
    protected SetStepObservable setStep;

    public AbstractSetExpressionTemplateProposal(String category, int priority, GloopResolver gloopResolver,
            GloopContextFactory contextFactory) {
        super("Set expression", CoderUIPlugin.getImage(Images.SET_EXPRESSION), "Creates a set expression on a property",
                "set expression se", category, priority, "set expression");
        this.gloopResolver = Objects.requireNonNull(gloopResolver, "null gloopResolver"); //$NON-NLS-N$
        this.contextFactory = Objects.requireNonNull(contextFactory, "null contextFactory"); //$NON-NLS-N$
    }

    /**
     * The input flag is forwarded to the editor as is; the shell comes from the content-assist
     * control so the editor opens over it.
     */
    protected void addSetStep(ContentAssistContext contentAssistContext, String toPath, boolean input) {
        Shell shell = contentAssistContext.getControl().getShell();
        setStep = getSetStep(toPath);
        EditGloovyScriptHandler.editSetStepExpression(shell, getParentStep(), setStep, input, contentAssistContext.getUndoManager(),
                gloopResolver, context);
    }

    protected abstract List<MaplineStepObservable<?>> getMaplines();

    protected abstract AbstractContextEditingStepObservable<?> getParentStep();

    /**
     * Only SetStepObservable lines can match; a plain mapline on the same path is ignored and a
     * new set step is created instead.
     */
    private SetStepObservable getSetStep(String toPath) {
        String[] path = toPath.split("\\."); //$NON-NLS1$
        return getMaplines().stream()
                .filter(SetStepObservable.class::isInstance)
                .filter(line -> Arrays.equals(line.getTo(), path))
                .map(SetStepObservable.class::cast)
                .findFirst()
                .orElseGet(() -> (SetStepObservable) GloopObservableFactory.make(gloopResolver, getParentStep(),
                        new SetStep(path, "")));
    }
}
