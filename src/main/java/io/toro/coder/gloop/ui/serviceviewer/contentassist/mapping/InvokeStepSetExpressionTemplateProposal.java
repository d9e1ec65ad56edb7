/*
 * Guides the user through a content-assist flow that adds a set-expression step to the input or
 * output side of an invoke step. apply records where assist was opened and may preset the side.
 * next then advances the Step state machine from choosing input or output, to choosing a target
 * property, to calling addSetStep with the chosen path and side. The context array is built inside
 * the SELECT_IO step, so it stays unset until that step runs. getSelection and getMessage report
 * the current state.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
import io.toro.coder.gloop.ui.serviceviewer.StepContentProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.fork.PropertyContentProposal;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class InvokeStepSetExpressionTemplateProposal extends AbstractSetExpressionTemplateProposal{
  /**
   * apply moves this to SELECT_IO when the clicked element already fixes the side, so the first
   * next call skips the chooser.
   */
  private Step currentStep = Step.INIT;
  /**
   * Stays null until the SELECT_IO step picks the input or output lines.
   */
  private List<MaplineStepObservable<?>> mapLines;
  private InvokeStepObservable<?> invokeStep;
  private StepContentProvider.InvokeStepLines invokeStepLine;
  private MaplineStepObservable<?> mapline;
  // whether to map the input or output of the invoked step
  private boolean input = true;

  public InvokeStepSetExpressionTemplateProposal(GloopResolver gloopResolver,
      GloopContextFactory contextFactory, String category, int priority) {
    // The factory goes to the superclass; the SELECT_IO step uses it through the inherited
    // contextFactory field.
    super(category, priority, gloopResolver, contextFactory);
  }

  @Override
  protected AbstractContextEditingStepObservable<?> getParentStep() {
    return invokeStep;
  }

  @Override
  protected List<MaplineStepObservable<?>> getMaplines() {
    return mapLines;
  }

  @Override
  public ISelection apply(ContentAssistContext contentAssistContext) {
    Object target = contentAssistContext.getTarget();
    if (target instanceof InvokeStepObservable<?>) {
      // A non-empty selection whose first element is a map line takes the context-menu path;
      // otherwise control falls through to the add-dropdown path.
      if (!contentAssistContext.getSelection().isEmpty()) {
        IStructuredSelection selection = (IStructuredSelection) contentAssistContext.getSelection();
        if (selection.getFirstElement() instanceof MaplineStepObservable<?>) {
          // invoked via context menu with a maplineobservable selected
          mapline = (MaplineStepObservable<?>)selection.getFirstElement();
          invokeStep = (InvokeStepObservable<?>)mapline.getParent();
          // A line found only among the output lines gives input = false.
          input = invokeStep.getInputLines().contains(mapline);
          currentStep = Step.SELECT_IO;
          return new StructuredSelection(mapline);
        }
      }
      // invoked through the add dropdown
      invokeStep = (InvokeStepObservable<?>)contentAssistContext.getTarget();
      return new StructuredSelection(target);
    }
    if (target instanceof StepContentProvider.InvokeStepLines) {
      // invoked through invoke step lines context menu
      invokeStepLine = (StepContentProvider.InvokeStepLines) contentAssistContext.getTarget();
      invokeStep = invokeStepLine.getInvokeStep();
      input = invokeStepLine.isInputLines();
      currentStep = Step.SELECT_IO;
      return new StructuredSelection(invokeStepLine);
    }
    // Targets of any other type are handled by the superclass.
    return super.apply(contentAssistContext);
  }

  @Override
  public Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext,
      Set<ContentProposalProvider> proposalProviders, ContentProposal proposal) {
    switch (currentStep) {
      case INIT: {
        currentStep = Step.SELECT_IO;
        return Collections.singleton(new SelectIOContentProposalProvider());
      }
      case SELECT_IO: {
        currentStep = Step.SELECT_TARGET;
        // On the add-dropdown path, a key equal to INPUT's string form, ignoring case, selects
        // input, and any other key selects output.
        if (invokeStepLine == null && mapline == null) {
          input = SelectIOContentProposalProvider.InvokeStepLine.INPUT.toString().equalsIgnoreCase(proposal.getKey());
        }
        // Rebuilt from the factory on each pass through SELECT_IO.
        context = contextFactory.makeContext(invokeStep);
        GloopModelObservable model;
        // Input side offers target properties from the invoked step's input model; output side
        // offers them from context[1], the second element of the context array.
        if (input) {
          mapLines = invokeStep.getInputLines();
          model = invokeStep.getInputModel();
        }
        else {
          mapLines = invokeStep.getOutputLines();
          model = context[1];
        }
        return Collections.singleton(
            new GloopPropertyMappingContentProposalProvider(gloopResolver, null, model));
      }
      case SELECT_TARGET: {
        // A proposal of any other type adds nothing and returns no providers.
        if (proposal instanceof PropertyContentProposal) {
          String toPath = ((PropertyContentProposal) proposal).getGloopObject().getPath(false);
          // The side chosen earlier is passed along with the path so the set step lands on the
          // matching lines.
          addSetStep(contentAssistContext, toPath, input);
        }
        return Collections.emptySet();
      }
      default: {
        return Collections.emptySet();
      }
    }
  }

  @Override
  public ISelection getSelection(ContentAssistContext contentAssistContext) {
    // Prefers the newly added set step, then the element assist was opened on, from most to least
    // specific; null when none of these fields was set.
    if (setStep != null) {
      return new StructuredSelection(setStep);
    }
    if (invokeStepLine != null) {
      return new StructuredSelection(invokeStepLine);
    }
    if (mapline != null) {
      return new StructuredSelection(mapline);
    }
    if (invokeStep != null) {
      return new StructuredSelection(invokeStep);
    }
    return null;
  }

  @Override
  public String getMessage() {
    // INIT and any other state give an empty message.
    switch (currentStep) {
      case SELECT_IO: return "Choose an input or output property";
      case SELECT_TARGET: return "Choose a property to set the expression on";
      default: return "";
    }
  }

  /**
   * States of the flow in order; next advances one state per call.
   */
  private enum Step {
    INIT,
    SELECT_IO,
    SELECT_TARGET
  }

}
