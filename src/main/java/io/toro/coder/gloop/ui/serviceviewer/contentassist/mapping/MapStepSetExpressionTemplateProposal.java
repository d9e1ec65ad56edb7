/*
 * Adds a set-expression step to a map step through a two-stage content-assist flow. apply records
 * the MapStepObservable targeted by the assist context and selects it. next is then called twice:
 * first in INIT, where it builds the context for that map step and offers property proposals; then
 * in SELECT_TARGET, where the chosen property's path becomes the target passed to addSetStep.
 * mapStep is shared by getMaplines, getParentStep and next, so apply must have seen a map step
 * before any of them is used.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.fork.PropertyContentProposal;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class MapStepSetExpressionTemplateProposal extends AbstractSetExpressionTemplateProposal
{
    /**
     * Tracks which stage next runs. It only ever moves from INIT to SELECT_TARGET and is not reset
     * in this class.
     */
    private enum Step
    {
        INIT,
        SELECT_TARGET
    }
    private Step currentStep;
    /**
     * Null until apply receives a MapStepObservable target.
     */
    private MapStepObservable mapStep;

    public MapStepSetExpressionTemplateProposal ( GloopResolver gloopResolver, GloopContextFactory contextFactory, String category, int priority )
    {
        super( category, priority, gloopResolver, contextFactory );
        currentStep = Step.INIT;
    }

    @Override
    protected List<MaplineStepObservable<?>> getMaplines()
    {
        return mapStep.getLines();
    }

    @Override
    protected AbstractContextEditingStepObservable<?> getParentStep()
    {
        return mapStep;
    }

    @Override
    public ISelection apply(ContentAssistContext contentAssistContext) {
        // Any other target returns null and leaves mapStep as it was.
        if ( contentAssistContext.getTarget() instanceof MapStepObservable )
        {
            mapStep = ( MapStepObservable ) contentAssistContext.getTarget();
            return new StructuredSelection( mapStep );
        }
        return null;
    }

    public Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext, Set<ContentProposalProvider> proposalProviders, ContentProposal proposal) {
        switch ( currentStep )
        {
            case INIT:
                // The stage advances before the provider is returned, so the following call to
                // next handles the user's pick.
                currentStep = Step.SELECT_TARGET;
                context = contextFactory.makeContext( mapStep );
                // Only the second element of the context array made for the map step feeds the
                // property proposals.
                return Collections.singleton(new GloopPropertyMappingContentProposalProvider( gloopResolver, null, context[ 1 ] ) );
            case SELECT_TARGET:
                // A proposal of any other type adds nothing and leaves the stage at SELECT_TARGET.
                if ( proposal instanceof PropertyContentProposal )
                {
                    String toPath = (( PropertyContentProposal ) proposal).getGloopObject().getPath( false );
                    addSetStep( contentAssistContext, toPath, true );
                }
                break;
        }
        // Reached after SELECT_TARGET, so an empty set is returned whether or not a step was
        // added.
        return Collections.emptySet();
    }

    public ISelection getSelection( ContentAssistContext contentAssistContext ) {
        if ( setStep != null )
            return new StructuredSelection( setStep );
        else if (  mapStep != null )
            return new StructuredSelection( mapStep );

        return null;
    }

    public String getMessage()
    {
        // Only SELECT_TARGET has a prompt, so INIT yields an empty string.
        switch ( currentStep )
        {
            case SELECT_TARGET:
                return "Choose a property to set the expression on";
        }
        return "";
    }
}
