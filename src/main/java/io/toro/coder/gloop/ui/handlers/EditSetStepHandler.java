/*
 * Asks the active Gloop mapper, if one exists, to edit its selected set step; with no active
 * mapper the command does nothing.
 */
package io.toro.coder.gloop.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class EditSetStepHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper -> mapper.editSelectedSetStep());
		return null;
	}

}
