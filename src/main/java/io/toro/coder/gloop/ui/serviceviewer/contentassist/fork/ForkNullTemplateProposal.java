/*
 * Offers a content-assist template that inserts an empty fork step, waits for one more pick, gives
 * the fork's first child the label '$null' and then opens the Gloovy script editor so the fork's
 * expression can be written. apply adds the fork through the undo manager and stores it in
 * forkStep for the later calls. next steps a two-state machine from INIT to SELECT_NULL, and
 * getMessage prompts from that state. Labelling and opening the editor happen together, on the
 * call to next made in SELECT_NULL.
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

public class ForkNullTemplateProposal extends GloopServiceContentProposal implements TemplateProposal {
  /**
   * INIT until the first call to next, then SELECT_NULL while a step for the '$null' label is
   * awaited.
   */
  private static enum Step {
    INIT, SELECT_NULL
  }

  private Step currentStep = Step.INIT;
  /**
   * Fork inserted by apply; null before apply, and checked for null by getSelection and
   * setStepLabel.
   */
  private NestableExpressionStepObservable<?> forkStep;

  public ForkNullTemplateProposal(String category, int priority) {
    super("Fork $null", GloopUIPlugin.getStepTypeImage("fork"),
        "Creates a fork step with a step for label '$null'.", "fork null", category, priority,
        "fork null");
  }

  @SuppressWarnings("unchecked")
  @Override
  public ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent,
      int targetIndex) {
    // The unchecked cast gives access to the fork's child steps; the observable is made with an
    // empty resolver from a new ForkStep.
    forkStep = (NestableExpressionStepObservable<ForkStep>) GloopObservableFactory.make(
        CoderGloopResolver.empty(), targetParent, new ForkStep());
    // Going through the undo manager lets the insertion at targetIndex be undone like any other
    // edit.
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
        currentStep = Step.SELECT_NULL;
        break;
      case SELECT_NULL:
        setStepLabel(contentAssistContext.getUndoManager());
        editForkStepExpression();
        return Collections.emptySet();
    }
    return proposalProviders;
  }

  @Override
  public String getMessage() {
    if (currentStep == Step.SELECT_NULL) {
      return "Choose a step for the label '$null'";
    }
    return null;
  }

  /**
   * Sets the label of the fork's child at index 0 to '$null' as an undoable property change;
   * skipped when the fork is missing or has no children.
   */
  private void setStepLabel(UndoManager undoManager) {
    if (forkStep != null && !forkStep.getSteps().isEmpty()) {
      StepObservable<?> step = forkStep.getStep(0);
      undoManager
          .execute(GloopOperationFactory.createSetProperty(step, "label", "$null"));
    }
  }

  /**
   * Executes the Gloovy script edit command through the handler service with a null event. Command
   * failures are turned into a multi-status that is both logged and shown, and never thrown out of
   * next.
   */
  private void editForkStepExpression() {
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
