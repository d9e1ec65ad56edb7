package io.toro.coder.gloop.debug.services;

import io.toro.coder.gloop.debug.model.GloopStepBreakpoint;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Gives the Gloop step breakpoints of the breakpoint manager by service file and line, and posts the event
 * {@value #TOPIC_BREAKPOINT_TOGGLED}, with the breakpoint's service namespace as "serviceName", when one is added,
 * removed or changed. An OSGi service (declarative services component).
 */
public class GloopBreakpointService implements IBreakpointListener
{
	public static final String TOPIC_BREAKPOINT_TOGGLED = "coder/gloop/breakpointToggled"; //$NON-NLS-1$
	public static final String PROPERTY_SERVICE_NAME = "serviceName"; //$NON-NLS-1$

	// Set by declarative services
	private volatile EventAdmin eventAdmin;

	protected void activate()
	{
		// Must be paired with the removal in deactivate, or the manager keeps calling a
		// deactivated component.
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
	}

	protected void deactivate()
	{
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
	}

	/**
	 * @return the step breakpoints of a service file
	 */
	public List<GloopStepBreakpoint> getBreakpoints(IFile serviceFile)
	{
		// The manager's lookup is by model identifier only, so the type is checked again;
		// breakpoints without a marker never match a file.
		return Arrays.stream(
			DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(GloopStepBreakpoint.MODEL_IDENTIFIER))
			.filter(GloopStepBreakpoint.class::isInstance)
			.map(GloopStepBreakpoint.class::cast)
			.filter(breakpoint -> breakpoint.getMarker() != null
				&& serviceFile.equals(breakpoint.getMarker().getResource()))
			.toList();
	}

	/**
	 * @return the step breakpoint at a line of a service file
	 */
	public Optional<GloopStepBreakpoint> getBreakpoint(IFile serviceFile, int lineNumber)
	{
		// Only the first is returned if several breakpoints share the line; a missing line
		// attribute reads as -1.
		return getBreakpoints(serviceFile).stream()
			.filter(breakpoint -> getLineNumber(breakpoint) == lineNumber)
			.findFirst();
	}

	public boolean hasBreakpoint(IFile serviceFile, int lineNumber)
	{
		return getBreakpoint(serviceFile, lineNumber).isPresent();
	}

	@Override
	public void breakpointAdded(IBreakpoint breakpoint)
	{
		postToggled(breakpoint);
	}

	@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta)
	{
		postToggled(breakpoint);
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
	{
		// Enabling, disabling and other attribute changes post the same event as adding and
		// removing.
		postToggled(breakpoint);
	}

	private void postToggled(IBreakpoint breakpoint)
	{
		// Read once so the null check and the post use the same service while declarative services
		// may unset it.
		EventAdmin admin = eventAdmin;
		if (admin != null && breakpoint instanceof GloopStepBreakpoint stepBreakpoint)
		{
			String serviceName = stepBreakpoint.getServiceName();
			// Map.of rejects null values, so a breakpoint without a marker posts an empty service
			// name.
			admin.postEvent(new Event(TOPIC_BREAKPOINT_TOGGLED,
				Map.of(PROPERTY_SERVICE_NAME, serviceName == null ? "" : serviceName))); //$NON-NLS-1$
		}
	}

	private static int getLineNumber(GloopStepBreakpoint breakpoint)
	{
		IMarker marker = breakpoint.getMarker();
		return marker == null ? -1 : marker.getAttribute(IMarker.LINE_NUMBER, -1);
	}
}
