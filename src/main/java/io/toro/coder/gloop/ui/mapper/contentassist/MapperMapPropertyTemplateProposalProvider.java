/*
 * Offers the map-from or map-to template in the mapper for a target that is a Gloop object with a
 * parent, building one MapperMapPropertyTemplateProposal per request; any other target gets no
 * templates.
 */
package io.toro.coder.gloop.ui.mapper.contentassist;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.ui.contentassist.template.TemplateProposal;
import io.toro.coder.ui.contentassist.template.TemplateProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class MapperMapPropertyTemplateProposalProvider extends TemplateProposalProvider {

	public static final String CATEGORY = "mapProperty";
	
	/**
	 * The resolver is taken from the supplier at each request, so every proposal uses whichever
	 * resolver is current when it is made.
	 */
	private final Supplier<GloopResolver> gloopResolverSupplier;
	private final GloopMapper mapper;
	/**
	 * The direction is fixed per provider, so map-from and map-to each need their own provider
	 * instance.
	 */
	private final boolean mapFrom;
	private final int priority;

	public MapperMapPropertyTemplateProposalProvider(Supplier<GloopResolver> gloopResolverSupplier, GloopMapper mapper, boolean mapFrom, int priority) {
		this.gloopResolverSupplier = Objects.requireNonNull(gloopResolverSupplier, "null gloopResolverSupplier");
		this.mapper = Objects.requireNonNull(mapper, "null mapper");
		this.mapFrom = mapFrom;
		this.priority = priority;
	}
	
	@Override
	protected List<TemplateProposal> makeTemplates(Control control, ISelection selection, Object target) {
		// Targets that are not Gloop objects, null included, also get an empty list.
		if (!(target instanceof GloopObjectObservable)
				|| ((GloopObjectObservable<?>) target).getParent() == null)
			return Collections.emptyList(); // properties with no parent cannot be mapped
		
		return Collections.singletonList(new MapperMapPropertyTemplateProposal(gloopResolverSupplier.get(), this.mapper, (GloopObjectObservable<?>) target, CATEGORY, mapFrom, priority));
	}
	
}
