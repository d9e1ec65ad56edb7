/*
 * Offers a content-assist template that inserts a fork step, lets the user pick a property, uses
 * that property's path as the fork expression and adds one labelled block child per value the
 * property is known to take. apply adds the empty fork. The first call to next swaps the incoming
 * providers for a single PropertyContentProposalProvider built on gloopResolver. The second call
 * reads the chosen PropertyContentProposal and records the expression and any children as undoable
 * operations. generateLabelledSteps derives the labels from the property's choices, its boolean
 * type or its default value, and getSelection follows the fork's first child once one exists.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.fork;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.GloopChoicesObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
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
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.fork.ForkStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class ForkOverPropertyTemplateProposal extends GloopServiceContentProposal
    implements TemplateProposal {
  /**
   * INIT until next is first called, then INPUT_PROPERTY while the property provider is offered.
   */
  private static enum Step {
    INIT, INPUT_PROPERTY
  }

  private Step currentStep = Step.INIT;
  private NestableExpressionStepObservable<?> forkStep;
  /**
   * Resolver handed to the property provider; the fork itself is still made with an empty resolver
   * in apply.
   */
  private GloopResolver gloopResolver;

  public ForkOverPropertyTemplateProposal(GloopResolver gloopResolver, String category,
      int priority) {
    super("Fork over property", GloopUIPlugin.getStepTypeImage("fork"),
        "Fork over a property, creates a fork step with the chosen property path as expression then generates the children steps for it properly labelled.",
        "fork over property fop", category, priority, "fork over property");
    this.gloopResolver = gloopResolver;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected ISelection apply(UndoManager undoManager, InvokeableObservable<?> targetParent,
      int targetIndex) {
    // Cast without a check to the nestable-expression observable so the expression and children
    // can be set once a property is chosen.
    forkStep = (NestableExpressionStepObservable<ForkStep>) GloopObservableFactory.make(
        CoderGloopResolver.empty(), targetParent, new ForkStep());
    // The empty fork is inserted as an undoable operation at targetIndex under targetParent.
    undoManager.execute(GloopOperationFactory.createAddStep(targetParent, forkStep, targetIndex));
    return new StructuredSelection(forkStep);
  }

  @Override
  public ISelection getSelection(ContentAssistContext contentAssistContext) {
    if (forkStep != null) {
      if (forkStep.getSteps().isEmpty()) {
        return new StructuredSelection(forkStep);
      } else {
        return new StructuredSelection(forkStep.getStep(0));
      }
    }
    return null;
  }

  @Override
  public Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext,
      Set<ContentProposalProvider> proposalProviders, ContentProposal proposal) {
    switch (currentStep) {
      case INIT:
        currentStep = Step.INPUT_PROPERTY;
        return Collections.<ContentProposalProvider>singleton(
            new PropertyContentProposalProvider(gloopResolver, true));
      case INPUT_PROPERTY:
        // Only a property pick is acted on; any other proposal leaves the fork without an
        // expression or children.
        if (proposal instanceof PropertyContentProposal) {
          PropertyContentProposal propertyProposal = (PropertyContentProposal) proposal;
          // Its path from getPath(false) becomes the fork expression through an undoable
          // set-expression operation whose second argument is true.
          GloopObjectObservable<?> gloopObject = propertyProposal.getGloopObject();
          // set expression
          contentAssistContext.getUndoManager().execute(GloopOperationFactory
              .createSetExpression(forkStep, true, gloopObject.getPath(false)));
          // generate choices step if applicable
          List<StepObservable<?>> children = generateLabelledSteps(gloopObject);
          // Children are added only when at least one label was derived, as a single operation at
          // index 0.
          if (!children.isEmpty()) {
            contentAssistContext.getUndoManager()
                .execute(GloopOperationFactory.createAddSteps(forkStep, children, 0));
          }
        }
        return Collections.emptySet();
      default:
        return Collections.emptySet();
    }
  }

  @Override
  public String getMessage() {
    // The prompt shows in INIT, before the property provider is returned; afterwards the message
    // is null.
    if (currentStep == Step.INIT) {
      return "Choose a property";
    }
    return null;
  }

  /**
   * Builds a detached block step carrying the label; the caller adds it to the fork with the
   * add-steps operation.
   */
  private StepObservable<?> createBlockStep(String label) {
    StepObservable<?> blockStep = GloopObservableFactory.makeStepFromType("block");
    blockStep.setLabel(label);
    return blockStep;
  }

  /**
   * Checks run in order: arrays yield nothing; a choices observable with at least one choice
   * yields one block per choice, labelled by toString in the set's iteration order; a boolean
   * yields 'true' then 'false'; otherwise a non-empty default value yields one block. Example:
   * choices {A, B} give blocks 'A' and 'B'; empty choices fall through to the later checks; a
   * plain property with default 'x' gives a single 'x' block; with no default the list is empty.
   */
  private List<StepObservable<?>> generateLabelledSteps(GloopObjectObservable<?> gloopObject) {
    if (gloopObject.isArray()) {
      // don't do anything for list
      return Collections.emptyList();
    }
    List<StepObservable<?>> childBlocks = Collections.emptyList();
    if ((gloopObject instanceof GloopChoicesObservable)
        && !((GloopChoicesObservable<?, ?>) gloopObject).getChoices().isEmpty()) {
      Set<?> choices = ((GloopChoicesObservable<?, ?>) gloopObject).getChoices();
      childBlocks = choices.stream().map(choice -> createBlockStep(choice.toString()))
          .collect(Collectors.toList());
    } else if (gloopObject.getGloopObject() instanceof GloopBoolean) {
      childBlocks = Arrays.asList(createBlockStep("true"), createBlockStep("false"));
    } else if (gloopObject.getDefaultValue() != null
        && StringUtils.isNotEmpty(gloopObject.getDefaultValue().toString())) {
      // fall back to default value
      childBlocks = Arrays.asList(createBlockStep(gloopObject.getDefaultValue().toString()));
    }
    return childBlocks;
  }
}
