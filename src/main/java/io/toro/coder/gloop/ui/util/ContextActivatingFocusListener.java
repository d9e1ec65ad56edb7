/*
 * Activates a set of context ids while a control has focus and deactivates them when focus is
 * lost. The map holds each id's current activation, or null while that id is inactive.
 */
package io.toro.coder.gloop.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

public class ContextActivatingFocusListener implements FocusListener {

	private IContextService contextService;
	private Map<String, IContextActivation> contexts;

	public ContextActivatingFocusListener(IContextService contextService, String... contextIds) {
		this.contextService = contextService;
		this.contexts = new HashMap<String, IContextActivation>();
		for (String id : contextIds) {
			contexts.put(id, null);
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		contexts.forEach((id, context) -> {
			if (context != null) {
				contextService.deactivateContext(context);
			}
			// Putting a value for a key that already exists does not change the map's structure,
			// so the HashMap forEach can continue.
			contexts.put(id, null);
		});
	}

	@Override
	public void focusGained(FocusEvent e) {
		contexts.forEach((id, context) -> {
			// Only inactive ids are activated, so repeated focus gains do not stack activations.
			if (context == null) {
				contexts.put(id, contextService.activateContext(id));
			}
		});
	}
}
