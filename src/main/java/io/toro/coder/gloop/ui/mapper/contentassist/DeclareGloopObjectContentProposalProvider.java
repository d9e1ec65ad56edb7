/*
 * Supplies declare-object proposals for the mapper: one plain and one array proposal for each
 * entry in AddGloopObjectParameterValues.values. All use the mapper's current input step, this
 * category and the priority. Entry values serve as the object types; the keys are not used.
 */
package io.toro.coder.gloop.ui.mapper.contentassist;

import io.toro.coder.gloop.ui.handlers.AddGloopObjectParameterValues;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class DeclareGloopObjectContentProposalProvider implements ContentProposalProvider {

	public static final String CATEGORY = "declareGloopObject";
			
	private GloopMapper gloopMapper;
	private final int priority;
	
	public DeclareGloopObjectContentProposalProvider(GloopMapper gloopMapper, int priority) {
		this.gloopMapper = gloopMapper;
		this.priority = priority;
	}
	
	@Override
	public void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener) {
		List<ContentProposal> proposals = new ArrayList<>();
		
		// Sort keys are single characters counted up from 'a' across both loops, so with three
		// types the plain proposals get "a" to "c" and the array ones "d" to "f".
		char k = 'a';
		for (Map.Entry<String, String> entry : AddGloopObjectParameterValues.values.entrySet()) {
			proposals.add(new AddDeclaredGloopObjectContentProposal(gloopMapper.getInput(), 
					entry.getValue(), 
					String.valueOf(k++), CATEGORY, priority));
		}
		
		// A second pass over the same entries yields the array variants, in the same order.
		for (Map.Entry<String, String> entry : AddGloopObjectParameterValues.values.entrySet()) {
			AddDeclaredGloopObjectContentProposal declaredGloopObjectProposal = 
					new AddDeclaredGloopObjectContentProposal(gloopMapper.getInput(),
					entry.getValue(), 
					String.valueOf(k++), CATEGORY, priority);
			// setArray(true) overlays the array icon and appends " array" to the key after
			// construction.
			declaredGloopObjectProposal.setArray(true);
			proposals.add(declaredGloopObjectProposal);
		}
		
		proposalListener.accept(proposals);
	}

}
