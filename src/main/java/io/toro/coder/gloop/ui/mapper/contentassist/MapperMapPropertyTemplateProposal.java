/*
 * Runs a two-step content-assist template in the mapper that draws a map line between a chosen
 * property and another property the user picks. The first call to next moves the state from
 * SELECT_TARGET to MAP and returns a provider listing candidate properties from the input or
 * output model. The second call, given one of those, builds the from and to paths, adds the map
 * line through addMapLine and selects the new line in the line viewer. mapFrom decides which side
 * the starting property sits on and so the direction of the line.
 */
package io.toro.coder.gloop.ui.mapper.contentassist;

import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.fork.PropertyContentProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping.AbstractMapPropertyTemplateProposal;
import io.toro.coder.gloop.ui.serviceviewer.contentassist.mapping.GloopPropertyMappingContentProposalProvider;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;

public class MapperMapPropertyTemplateProposal extends AbstractMapPropertyTemplateProposal {

	/**
	 * Starts at SELECT_TARGET and moves to MAP on the first call to next; nothing moves it back.
	 */
	private Step currentStep = Step.SELECT_TARGET;
	private String message;
	private GloopMapper mapper;
	/**
	 * When true the picked property becomes the source and gloopObject the target; when false the
	 * reverse.
	 */
	private boolean mapFrom; // otherwise map to
	
	private GloopObjectObservable<?> gloopObject;
	
	public MapperMapPropertyTemplateProposal(GloopResolver gloopResolver, GloopMapper mapper, GloopObjectObservable<?> gloopObject, 
			String category, boolean mapFrom, int priority) {
		super(category, priority, gloopResolver);
		
		this.mapper = Objects.requireNonNull(mapper, "null mapper");
		this.gloopObject = Objects.requireNonNull(gloopObject, "null gloopObject");
		
		this.mapFrom = mapFrom;
		String mapLabel = mapFrom ? "from" : "to";
		this.label = new StyledString("Map " + mapLabel);
		this.info = String.format("Map '%s' to another property", gloopObject.getPath(false));
		this.sortKey = "map " + mapLabel;
		// The key adds short forms after the sort key, giving "map from mp mf" or "map to mp mt".
		this.key = this.sortKey + " mp " + (mapFrom ? "mf" : "mt");
		this.message = "Choose a property to map " + mapLabel;
		
		// The input viewer's model is used when mapping from, the output viewer's when mapping to;
		// it is handed to the provider that lists candidates.
		this.inputModel = mapFrom ? mapper.getInputViewer().getGloopModel() : mapper.getOutputViewer().getGloopModel();
	}
	
	@Override
	protected InvokeableObservable<?> getParentStep() {
		return this.mapper.getInput();
	}

	@Override
	protected List<MaplineStepObservable<?>> getMaplines() {
		return this.mapper.getLineSteps();
	}
	
	@Override
	public ISelection apply(ContentAssistContext contentAssistContext) {
		// The constructor rejects a null gloopObject, so this always selects the property.
		if (this.gloopObject != null)
			return new StructuredSelection(this.gloopObject);
		
		return null;
	}

	@Override
	public Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext,
			Set<ContentProposalProvider> proposalProviders, ContentProposal proposal) {
		switch(currentStep) {
		case SELECT_TARGET:
			currentStep = Step.MAP;
			// The returned provider supplies the candidates for the second choice, with the flag
			// inverted.
			return Collections.singleton(new GloopPropertyMappingContentProposalProvider(this.gloopResolver, this.gloopObject, this.inputModel, !mapFrom));
		case MAP:
			// A pick that is not a PropertyContentProposal adds no map line.
			if (proposal instanceof PropertyContentProposal) {
				PropertyContentProposal propertyProposal = (PropertyContentProposal) proposal;
				// E.g. with mapFrom true, picking property P maps P's path to gloopObject's path;
				// with false, gloopObject's path maps to P's.
				String fromPath = mapFrom ? propertyProposal.getGloopObject().getPath(false) : gloopObject.getPath(false); 
				String toPath = mapFrom ? gloopObject.getPath(false) : propertyProposal.getGloopObject().getPath(false); 
				
				this.addMapLine(contentAssistContext, fromPath, toPath);
				
				// newMapLine may be null, in which case the line viewer's selection is left
				// unchanged.
				if (this.newMapLine != null)
					this.mapper.getLineViewer().setSelection(new StructuredSelection(this.newMapLine), true);
			}
			break;
		}
		
		// After the MAP step no further provider is returned.
		return Collections.emptySet();
	}
	
	@Override
	public ISelection getSelection(ContentAssistContext contentAssistContext) {
		return this.gloopObject != null ? new StructuredSelection(this.gloopObject) : null;
	}

	@Override
	public String getMessage() {
		return message;
	}

	private enum Step {
		SELECT_TARGET, MAP;
	}
	
}
