/*
 * Guides the user through a content-assist flow that adds a map line to a map step. apply accepts
 * only a MapStepObservable target, builds its context, and takes context[0] as the source model
 * and context[1] as the target model. next then walks INIT, SELECT_FROM and SELECT_TO: it offers
 * source properties, then target properties for the chosen source, and finally calls addMapLine
 * with both paths. getMaplines and getParentStep read mapStep, so they need apply to have stored a
 * map step first.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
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
import org.eclipse.jface.viewers.StructuredSelection;

public class MapStepMapPropertyTemplateProposal extends AbstractMapPropertyTemplateProposal {
  private final GloopContextFactory contextFactory;
  private Step currentStep = Step.INIT;
  private MapStepObservable mapStep;

  public MapStepMapPropertyTemplateProposal(GloopResolver gloopResolver,
      GloopContextFactory contextFactory, String category, int priority) {
    super(category, priority, gloopResolver);
    this.contextFactory = Objects.requireNonNull(contextFactory, "null contextFactory");
  }

  @Override
  protected List<MaplineStepObservable<?>> getMaplines() {
    // Dereferences mapStep, so a call before apply has stored a map step throws
    // NullPointerException.
    return mapStep.getLines();
  }

  @Override
  protected InvokeableObservable<?> getParentStep() {
    // Checked cast: it succeeds only if the runtime map step is also an InvokeableObservable, and
    // otherwise throws ClassCastException.
    return (InvokeableObservable<?>) mapStep;
  }

  @Override
  public ISelection apply(ContentAssistContext contentAssistContext) {
    // Any other target returns null and leaves every field unset; nothing is delegated to the
    // superclass.
    if (contentAssistContext.getTarget() instanceof MapStepObservable){
      mapStep =   (MapStepObservable)contentAssistContext.getTarget();
      context = contextFactory.makeContext(mapStep);
      inputModel = context[0];
      outputModel = context[1];
      return new StructuredSelection(mapStep);
    }
    return null;
  }

  @Override
  public Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext,
      Set<ContentProposalProvider> proposalProviders, ContentProposal proposal) {
    switch (currentStep) {
      // There is no input/output choice here; the first call goes straight to listing source
      // properties from inputModel.
      case INIT : {
        currentStep = Step.SELECT_FROM;
        return Collections.singleton(
            new GloopPropertyMappingContentProposalProvider(gloopResolver, null, inputModel));
      }
      case SELECT_FROM : {
        // A proposal of any other type leaves currentStep at SELECT_FROM and returns no providers.
        if (proposal instanceof PropertyContentProposal){
          fromPath = ((PropertyContentProposal)proposal).getGloopObject().getPath(false);
          Optional<GloopPropertyObservable> fromGloopObject = GloopUtil.findPropertyByPath(gloopResolver, inputModel, fromPath);
          // Advances even when the lookup fails, in which case no target providers are returned.
          currentStep = Step.SELECT_TO;
          if (fromGloopObject.isPresent()){
            return Collections.singleton( 
                new GloopPropertyMappingContentProposalProvider(gloopResolver, (GloopObjectObservable) fromGloopObject.get(), outputModel));
          }
        }
        return Collections.emptySet();
      }
      case SELECT_TO : {
        if (proposal instanceof PropertyContentProposal){
          toPath = ((PropertyContentProposal)proposal).getGloopObject().getPath(false);
          // fromPath was stored by the previous SELECT_FROM call and is paired with this toPath.
          addMapLine(contentAssistContext, fromPath, toPath);
        }
        return Collections.emptySet();
      }
      default : {
        return Collections.emptySet();
      }
    }
  }

  @Override
  public ISelection getSelection(ContentAssistContext contentAssistContext) {
    // Prefers the newly added map line over the map step; null before apply has stored one.
    if (newMapLine != null){
      return new StructuredSelection(newMapLine);
    }
    if (mapStep != null){
      return new StructuredSelection(mapStep);
    }
    return null;
  }
  @Override
  public String getMessage() {
    // INIT and any other state give an empty message.
    switch (currentStep) {
      case SELECT_FROM : return "Choose a property to map";
      case SELECT_TO: return "Choose a property to map to";
      default: return "";
    }
  }

  private enum Step{
    INIT,
    SELECT_FROM,
    SELECT_TO

  };

}
