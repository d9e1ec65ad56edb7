package io.toro.coder.gloop.debug.model;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

/**
 * A breakpoint on the step at a line of a Gloop service (.gloop file), kept as a marker of type
 * {@value #MARKER_TYPE}.
 */
public class GloopStepBreakpoint extends LineBreakpoint
{
	public static final String MODEL_IDENTIFIER = "io.toro.coder.gloop.debug"; //$NON-NLS-1$
	public static final String MARKER_TYPE = "io.toro.coder.gloop.debug.gloopStepBreakpoint"; //$NON-NLS-1$

	/**
	 * Used by the breakpoint manager to restore breakpoints from their markers
	 */
	public GloopStepBreakpoint()
	{
	}

	/**
	 * Creates an enabled breakpoint, and its marker, on the step at a line of a service file; it still has to be
	 * added to the breakpoint manager
	 */
	public GloopStepBreakpoint(IResource serviceFile, int lineNumber) throws CoreException
	{
		String serviceName = CoderResourceUtil.getNamespace(serviceFile.getFullPath());
		// The marker and all its attributes are created in one workspace operation under the
		// marker rule. IBreakpoint.ID ties the marker to this model, which is how the manager's
		// lookup by model identifier finds it.
		run(getMarkerRule(serviceFile), monitor -> setMarker(serviceFile.createMarker(MARKER_TYPE, Map.of(
			IBreakpoint.ID, MODEL_IDENTIFIER,
			IBreakpoint.ENABLED, Boolean.TRUE,
			IMarker.LINE_NUMBER, lineNumber,
			IMarker.MESSAGE, "Gloop Step Breakpoint: " + serviceName + " [line: " + lineNumber + "]")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getModelIdentifier()
	{
		return MODEL_IDENTIFIER;
	}

	/**
	 * @return the namespace of the service the breakpoint is in
	 */
	public String getServiceName()
	{
		// Null before a marker is set, and then the name is null too.
		IMarker marker = getMarker();
		return marker == null ? null : CoderResourceUtil.getNamespace(marker.getResource().getFullPath());
	}
}
