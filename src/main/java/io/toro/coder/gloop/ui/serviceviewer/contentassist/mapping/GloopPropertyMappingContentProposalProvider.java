/*
 * Builds property-mapping proposals from the object-typed properties found under a model. The
 * properties are narrowed by the kind of target object, which is given at construction or taken
 * from the first call's target. A model target admits models and object-object properties, and
 * also string properties when mapping left to right. Any other non-null target other than an
 * object-object excludes models. A null or object-object target leaves the list unfiltered. Each
 * remaining property becomes a PropertyContentProposal.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObjectObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.GloopStringObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.fork.PropertyContentProposal;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

/**
 * Returns property mapping proposals for the object properties of a model, filtered by the target object's type.
 */
public class GloopPropertyMappingContentProposalProvider implements ContentProposalProvider {

    private GloopResolver gloopResolver;

    /**
     * Model whose properties are offered; required non-null.
     */
    private GloopModelObservable model;
    /**
     * May be null at construction; filled from the first GloopObjectObservable target and then
     * kept for later calls.
     */
    private GloopObjectObservable<?> targetObject;
    /**
     * Mapping direction; it only matters when the target is a model, where left to right also
     * allows string properties.
     */
    private boolean leftToRight;

    public GloopPropertyMappingContentProposalProvider(GloopResolver gloopResolver, GloopObjectObservable<?> targetObject,
            GloopModelObservable model, boolean leftToRight) {
        this.gloopResolver = Objects.requireNonNull(gloopResolver, "null gloopResolver"); //$NON-NLS-N$
        this.model = Objects.requireNonNull(model, "null model"); //$NON-NLS-N$
        this.targetObject = targetObject;
        this.leftToRight = leftToRight;
    }

    public GloopPropertyMappingContentProposalProvider(GloopResolver gloopResolver, GloopObjectObservable<?> targetObject,
            GloopModelObservable model) {
        this(gloopResolver, targetObject, model, true);
    }

    /* (non-Javadoc)
     * @see io.toro.coder.ui.contentassist.ContentProposalProvider#getProposals(org.eclipse.swt.widgets.Control,
     * org.eclipse.jface.viewers.ISelection, java.lang.Object, io.toro.coder.ui.contentassist.ContentProposalListener) */
    @Override
    public void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener) {

        // The empty string passed as the last argument to findProperties; non-object properties
        // are dropped immediately.
        Stream<GloopPropertyObservable> stream = GloopUtil.findProperties(gloopResolver, model, "").stream()
                .filter(GloopObjectObservable.class::isInstance);
        // Only fills the field when it is empty, so once set, a later call with a different target
        // still uses the first one.
        if (this.targetObject == null && target instanceof GloopObjectObservable) {
            this.targetObject = (GloopObjectObservable<?>) target;
        }

        if (this.targetObject instanceof GloopModelObservable) {
            if (leftToRight) {
                stream = stream.filter(object -> object instanceof GloopModelObservable
                        || object instanceof GloopStringObservable || object instanceof GloopObjectObjectObservable);
            } else {
                // Right to left omits string properties, leaving only models and object-objects.
                stream = stream.filter(
                        object -> object instanceof GloopModelObservable || object instanceof GloopObjectObjectObservable);
            }

        } else if (this.targetObject != null && !(this.targetObject instanceof GloopModelObservable)
                && !(this.targetObject instanceof GloopObjectObjectObservable)) {
            // Ignore models
            stream = stream.filter(object -> !(object instanceof GloopModelObservable));
        }

        // Every proposal uses the "mapProperty" category and priority 0, whatever the direction or
        // target.
        List<ContentProposal> proposals = stream.<ContentProposal>map(object ->
                new PropertyContentProposal("mapProperty", 0, (GloopObjectObservable<?>) object)) //$NON-NLS-N$
                .collect(Collectors.toList());

        proposalListener.accept(proposals);
    }
}
