/*
 * Offers a content-assist template that inserts an empty fork step, waits for one more pick,
 * labels the fork's first child '$else' and then opens the Gloovy script editor for the fork's
 * expression. apply creates the fork through the undo manager and keeps it in forkStep. Successive
 * calls to next move a two-state machine that getMessage reads to prompt the user. setStepLabel
 * and editForkStepExpression run only on the call to next made in the SELECT_ELSE state.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.fork;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.NestableExpressionStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.GloopServiceContentProposal;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.gloop.service.step.fork.ForkStep;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.statushandlers.StatusManager;

public class ForkElseTemplateProposal extends GloopServiceContentProposal implements TemplateProposal {
  /**
   * Progress of the template: INIT until next is first called, then SELECT_ELSE while a step for
   * the '$else' label is awaited.
   */
  private static enum Step {
    INIT, SELECT_ELSE
  }

  private Step currentStep = Step.INIT;
  /**
   * Fork created by apply; stays null until apply runs, which getSelection and setStepLabel both
   * check for.
   */
  private NestableExpressionStepObservable<?> forkStep;

  public ForkElseTemplateProposal(String category, int priority) {
    super("Fork $else", GloopUIPlugin.getStepTypeImage("fork"),
        "Creates a fork step with a step for label '$else'.", "fork else", category, priority,
        "fork else");
  }

  @SuppressWarnings("unchecked")
  @Override
  public ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent,
      int targetIndex) {
    // Built from a fresh ForkStep with an empty resolver, then cast without a check to the
    // nestable-expression observable so its children and expression can be read and edited later.
    forkStep = (NestableExpressionStepObservable<ForkStep>) GloopObservableFactory.make(
        CoderGloopResolver.empty(), targetParent, new ForkStep());
    // Adding through the undo manager records the insertion at targetIndex under targetParent as
    // an undoable operation.
    undoManager.execute(GloopOperationFactory.createAddStep(targetParent, forkStep, targetIndex));
    return new StructuredSelection(forkStep);
  }

  @Override
  public ISelection getSelection(ContentAssistContext contentAssistContext) {
    if (forkStep != null) {
      return new StructuredSelection(forkStep);
    }
    return null;
  }

  @Override
  public Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext,
      Set<ContentProposalProvider> proposalProviders, ContentProposal proposal) {
    switch (currentStep) {
      case INIT:
        currentStep = Step.SELECT_ELSE;
        break;
      case SELECT_ELSE:
        setStepLabel(contentAssistContext.getUndoManager());
        // go to Expression to finish
        editForkStepExpression();
        return Collections.emptySet();
    }
    return proposalProviders;
  }

  @Override
  public String getMessage() {
    if (currentStep == Step.SELECT_ELSE) {
      return "Choose a step for the label '$else'";
    }
    return null;
  }

  /**
   * Labels index 0 of the fork's children as '$else' through an undoable set-property operation;
   * with no fork or no children nothing is recorded.
   */
  private void setStepLabel(UndoManager undoManager) {
    if (forkStep != null && !forkStep.getSteps().isEmpty()) {
      StepObservable<?> step = forkStep.getStep(0);
      undoManager
          .execute(GloopOperationFactory.createSetProperty(step, "label", "$else"));
    }
  }

  private void editForkStepExpression() {
    // Runs the Gloovy script edit command by id through the workbench handler service with no
    // trigger event. Any of the four command failures is logged and shown to the user instead of
    // propagating, so next still returns its empty set.
    IHandlerService handlerService =
        PlatformUI.getWorkbench().getService(IHandlerService.class);
    try {
      handlerService.executeCommand("io.toro.coder.gloop.ui.commands.EditGloovyScript", null);
    } catch (ExecutionException | NotDefinedException | NotEnabledException
        | NotHandledException e) {
      StatusManager.getManager().handle(
          ExceptionUtil.createMultiStatus("Failed to edit fork step expression", e),
          StatusManager.LOG | StatusManager.SHOW);
    }
  }
}
