package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.mapper.GloopMapper;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class EditSetStepHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper -> ((GloopMapper) mapper).editSelectedSetStep());
		return null;
	}

}
