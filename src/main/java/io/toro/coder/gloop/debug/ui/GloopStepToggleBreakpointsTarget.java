/*
 * Decides whether a workbench part and selection allow a Gloop step breakpoint, and toggles it.
 * The part must adapt to a file with the service extension, and the selection's first element must
 * be a step. Toggling looks up the breakpoint at the step's line through the breakpoint service.
 * If one is there it is deleted; otherwise a new one is created and added to the debug platform's
 * breakpoint manager. Method breakpoints and watchpoints are never offered.
 */
package io.toro.coder.gloop.debug.ui;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.debug.model.GloopStepBreakpoint;
import io.toro.coder.gloop.debug.services.GloopBreakpointService;

import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Toggles the {@link GloopStepBreakpoint} on the step selected in a part editing a .gloop file: removes the
 * breakpoint at the step's line, or adds one.
 */
public class GloopStepToggleBreakpointsTarget implements IToggleBreakpointsTarget
{
	/**
	 * The target factory calls this too, so the factory offers this target under the same part and
	 * selection checks.
	 */
	static boolean canToggle(IWorkbenchPart part, ISelection selection)
	{
		return getServiceFile(part) != null && getStep(selection) != null;
	}

	@Override
	public boolean canToggleLineBreakpoints(IWorkbenchPart part, ISelection selection)
	{
		return canToggle(part, selection);
	}

	@Override
	public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection) throws CoreException
	{
		IFile serviceFile = getServiceFile(part);
		StepObservable<?> step = getStep(selection);
		GloopBreakpointService breakpointService = CoderServiceUtil.getBundleService(GloopBreakpointService.class);
		// If the file, the step or the breakpoint service is absent, the toggle does nothing
		// instead of failing.
		if (serviceFile == null || step == null || breakpointService == null)
		{
			return;
		}
		Optional<GloopStepBreakpoint> breakpoint = breakpointService.getBreakpoint(serviceFile, step.getLineNumber());
		if (breakpoint.isPresent())
		{
			// Deleting removes the breakpoint's marker and the breakpoint itself from the manager.
			breakpoint.get().delete();
		}
		else
		{
			// The constructor creates the marker, and adding the breakpoint to the manager
			// notifies listeners such as the breakpoint service.
			DebugPlugin.getDefault().getBreakpointManager()
				.addBreakpoint(new GloopStepBreakpoint(serviceFile, step.getLineNumber()));
		}
	}

	@Override
	public boolean canToggleMethodBreakpoints(IWorkbenchPart part, ISelection selection)
	{
		return false;
	}

	@Override
	public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection)
	{
	}

	@Override
	public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection)
	{
		return false;
	}

	@Override
	public void toggleWatchpoints(IWorkbenchPart part, ISelection selection)
	{
	}

	private static IFile getServiceFile(IWorkbenchPart part)
	{
		IFile file = part == null ? null : part.getAdapter(IFile.class);
		// A part that does not adapt to a file gives null, and the extension comparison is
		// case-sensitive.
		return file != null && CoderGloopResolver.SERVICE_EXTENSION.equals(file.getFileExtension()) ? file : null;
	}

	private static StepObservable<?> getStep(ISelection selection)
	{
		// Only the first element of a multi-selection is used.
		if (selection instanceof IStructuredSelection structured
			&& structured.getFirstElement() instanceof StepObservable<?> step)
		{
			return step;
		}
		return null;
	}
}
