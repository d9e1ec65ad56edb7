/*
 * Guides the user through a multi-step content-assist flow that adds a map line to either the
 * input or the output lines of an invoke step. apply records where assist was opened and may
 * preset the input/output choice. Each later call to next advances the Step state machine: choose
 * input or output, choose a source property, choose a target property, then call addMapLine. The
 * input flag, the context array and the inputModel/outputModel pair set in initializeIOModels are
 * shared across these calls, so apply must run before next. getSelection and getMessage report on
 * whatever state the flow has reached.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.util.GloopContextUtil;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
import io.toro.coder.gloop.ui.serviceviewer.StepContentProvider;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.fork.PropertyContentProposal;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class InvokeStepMapPropertyTemplateProposal extends AbstractMapPropertyTemplateProposal{
  /**
   * apply may move this straight to SELECT_IO when the clicked element already fixes the side, so
   * the input/output chooser is skipped.
   */
  private Step currentStep = Step.INIT;
  /**
   * Stays null until the SELECT_IO step calls initializeIOModels, so getMaplines returns null
   * before then.
   */
  private List<MaplineStepObservable<?>> mapLines;
  private InvokeStepObservable<?> invokeStep;
  /**
   * Non-null only when assist was opened from an invoke-step-lines node; together with mapline it
   * tells the SELECT_IO step not to overwrite input from the proposal key.
   */
  private StepContentProvider.InvokeStepLines invokeStepLine;
  /**
   * Non-null only when assist was opened with a map line selected; getSelection also falls back to
   * it.
   */
  private MaplineStepObservable<?> mapline;
  // whether to map the input or output of the invoked step
  private boolean input = true;
  private final GloopContextFactory contextFactory;

  public InvokeStepMapPropertyTemplateProposal(GloopResolver gloopResolver, 
      GloopContextFactory contextFactory, String category, int priority) {
    super(category, priority, gloopResolver);
    this.contextFactory = Objects.requireNonNull(contextFactory, "null contextFactory");
  }
  @Override
  protected InvokeableObservable<?> getParentStep() {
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
      // The structured-selection check guards the cast below; an empty or non-structured selection
      // falls through to the add-dropdown path.
      if (!contentAssistContext.getSelection().isEmpty() && 
          contentAssistContext.getSelection() instanceof IStructuredSelection) {
        IStructuredSelection selection = (IStructuredSelection) contentAssistContext.getSelection();
        if (selection.getFirstElement() instanceof MaplineStepObservable<?>) {
          // invoked via context menu with a maplineobservable selected
          mapline = (MaplineStepObservable<?>)selection.getFirstElement();
          invokeStep = (InvokeStepObservable<?>)mapline.getParent();
          context = contextFactory.makeContext(invokeStep);
          // The side comes from where the selected line lives: a line found only among the output
          // lines gives input = false.
          input = invokeStep.getInputLines().contains(mapline);
          // Skipping INIT means the first next call runs the SELECT_IO case directly and never
          // offers the input/output chooser.
          currentStep = Step.SELECT_IO;
          return new StructuredSelection(mapline);
        }
      }
      // invoked through the add dropdown
      invokeStep = (InvokeStepObservable<?>)contentAssistContext.getTarget();
      // This path leaves currentStep at INIT, so the user is asked for input or output first; the
      // context here comes from GloopContextUtil rather than the factory.
      context = GloopContextUtil.getContextForStep(gloopResolver, invokeStep, false);
      return new StructuredSelection(target);
    }
    if (target instanceof StepContentProvider.InvokeStepLines) {
      // invoked through invoke step lines context menu
      invokeStepLine = (StepContentProvider.InvokeStepLines) contentAssistContext.getTarget();
      invokeStep = invokeStepLine.getInvokeStep();
      context = contextFactory.makeContext(invokeStep);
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
    // Each call consumes the proposal picked from the previous step's providers and returns the
    // providers for the next step; an empty set offers no further choices.
    switch (currentStep) {
      case INIT: {
        currentStep = Step.SELECT_IO;
        return Collections.singleton(new SelectIOContentProposalProvider());
      }
      case SELECT_IO: {
        currentStep = Step.SELECT_FROM;
        // Only on the add-dropdown path is the side read from the proposal: a key equal to INPUT's
        // string form, ignoring case, selects input, and any other key selects output.
        if (invokeStepLine == null && mapline == null) {
          // if we aren't invoked from a maplines context menu, we didn't have a maplist
          // to make sub-proposal-providers from prior to this
          // so we need to update the maplist based on which io was selected
          input = SelectIOContentProposalProvider.InvokeStepLine.INPUT.toString().equalsIgnoreCase(proposal.getKey());
        }
        initializeIOModels(input, context, invokeStep);
        // The null source makes the provider list the properties of inputModel as candidate
        // sources.
        return Collections.singleton(
            new GloopPropertyMappingContentProposalProvider(gloopResolver, null, inputModel));
      }
      case SELECT_FROM: {
        // A proposal of any other type leaves currentStep at SELECT_FROM and returns no providers.
        if (proposal instanceof PropertyContentProposal) {
          currentStep = Step.SELECT_TO;
          fromPath = ((PropertyContentProposal) proposal).getGloopObject().getPath(false);
          Optional<GloopPropertyObservable> fromGloopObject =
              GloopUtil.findPropertyByPath(gloopResolver, inputModel, fromPath);
          // currentStep is already SELECT_TO here, so a path not found in inputModel ends with no
          // target providers.
          if (fromGloopObject.isPresent()) {
            // Target candidates come from outputModel, with the chosen source property passed
            // along.
            return Collections.singleton(
                new GloopPropertyMappingContentProposalProvider(gloopResolver,
                    (GloopObjectObservable) fromGloopObject.get(), outputModel));
          }
        }
        return Collections.emptySet();
      }
      case SELECT_TO: {
        if (proposal instanceof PropertyContentProposal) {
          toPath = ((PropertyContentProposal) proposal).getGloopObject().getPath(false);
          // fromPath was stored by the previous SELECT_FROM call and is paired with this toPath.
          addMapLine(contentAssistContext, fromPath, toPath);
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
    // Prefers the newly added map line, then the element assist was opened on, from most to least
    // specific; null when none of these fields was set.
    if (newMapLine != null) {
      return new StructuredSelection(newMapLine);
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
      case SELECT_FROM: return "Choose a property to map";
      case SELECT_TO: return "Choose a property to map to ";
      default: return "";
    }
  }

  /**
   * Input side: source is context[0], target is the invoked step's input model, lines are its
   * input lines. Output side: source is the invoked step's output model, target is context[1],
   * lines are its output lines. So context must hold at least two elements.
   */
  private void initializeIOModels(boolean input, GloopModelObservable[] context,
      InvokeStepObservable<?> invokeStep) {
    if (input) {
      inputModel = context[0];
      outputModel = invokeStep.getInputModel();
      mapLines = invokeStep.getInputLines();
    }
    else {
      inputModel = invokeStep.getOutputModel();
      outputModel = context[1];
      mapLines = invokeStep.getOutputLines();
    }
  }

  /**
   * States of the flow in order; next advances one state per call.
   */
  private enum Step {
    INIT,
    SELECT_IO,
    SELECT_FROM,
    SELECT_TO
  }
}
