/*
 * Registers one toggle target id with the debug platform's breakpoint toggle commands and creates
 * the step toggle target for that id. The target is listed, and made the default, only when the
 * part and selection pass the step target's checks; otherwise no target is offered.
 */
package io.toro.coder.gloop.debug.ui;

import java.util.Set;

import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTargetFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Gives the debug platform's toggle breakpoint commands the {@link GloopStepToggleBreakpointsTarget} for a step
 * selected in a Gloop service editor.
 */
public class GloopStepToggleBreakpointsTargetFactory implements IToggleBreakpointsTargetFactory
{
	public static final String TOGGLE_TARGET_ID = "io.toro.coder.gloop.debug.ui.toggleStepBreakpointTarget"; //$NON-NLS-1$

	@Override
	public Set<String> getToggleTargets(IWorkbenchPart part, ISelection selection)
	{
		return GloopStepToggleBreakpointsTarget.canToggle(part, selection) ? Set.of(TOGGLE_TARGET_ID) : Set.of();
	}

	@Override
	public String getDefaultToggleTarget(IWorkbenchPart part, ISelection selection)
	{
		return GloopStepToggleBreakpointsTarget.canToggle(part, selection) ? TOGGLE_TARGET_ID : null;
	}

	@Override
	public IToggleBreakpointsTarget createToggleTarget(String targetID)
	{
		// An unknown id gives null, so only this factory's own id yields a target.
		return TOGGLE_TARGET_ID.equals(targetID) ? new GloopStepToggleBreakpointsTarget() : null;
	}

	@Override
	public String getToggleTargetName(String targetID)
	{
		// The same name is returned for any id, since this factory has one target.
		return "Gloop Step Breakpoints"; //$NON-NLS-1$
	}

	@Override
	public String getToggleTargetDescription(String targetID)
	{
		return "Breakpoints on the steps of Gloop services"; //$NON-NLS-1$
	}
}
