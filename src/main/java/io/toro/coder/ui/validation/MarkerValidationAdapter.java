package io.toro.coder.ui.validation;

import io.toro.coder.core.databind.model.validation.ValidationCycleListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Keeps the problem markers of a file in step with the statuses a model validator finds: at the end of each
 * validation cycle, a job deletes the markers of the elements validated again and makes one marker per status. A
 * subclass gives the marker type and sets the attributes of each marker.
 */
public abstract class MarkerValidationAdapter implements ValidationCycleListener
{
	// All guarded by lock
	private final Object lock = new Object();
	private IFile file;
	/**
	 * Identity maps: elements are matched by identity, so equal but distinct elements keep
	 * separate statuses and markers.
	 */
	private final Map<Object, List<IStatus>> statuses = new IdentityHashMap<>();
	/**
	 * Elements whose statuses changed since the job last took a snapshot.
	 */
	private final Set<Object> staleElements = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Starts true, so the first run replaces every marker of the type already on the file.
	 */
	private boolean staleAll = true;
	/**
	 * The markers the job made, per element; only the job adds to it.
	 */
	private final Map<Object, List<IMarker>> markers = new IdentityHashMap<>();

	/**
	 * Scheduling a job that is already waiting has no effect, so several cycles that end close
	 * together cause one update.
	 */
	private final Job markerJob = Job.create("Updating problem markers", this::updateMarkers); //$NON-NLS-1$
	private volatile boolean disposed;

	/**
	 * @param file the file to put the markers on
	 */
	protected MarkerValidationAdapter(IFile file)
	{
		this.file = file;
		// A system job does not show in the progress UI.
		markerJob.setSystem(true);
	}

	/**
	 * Moves the markers to another file, e.g. after the file was renamed
	 */
	public void setFile(IFile file)
	{
		synchronized (lock)
		{
			this.file = file;
			// Markers on the old file are forgotten, not deleted. staleAll makes the job rebuild
			// every status on the new file.
			markers.clear();
			staleAll = true;
		}
		// disposed is volatile and read outside the lock.
		if (!disposed)
		{
			markerJob.schedule();
		}
	}

	/**
	 * @param element an element as the validator gave it
	 * @return the markers made for the statuses of element
	 */
	public List<IMarker> getMarkers(Object element)
	{
		synchronized (lock)
		{
			List<IMarker> elementMarkers = markers.getOrDefault(element, Collections.emptyList());
			// Leaves out markers deleted since, e.g. by another job, and answers a copy.
			return elementMarkers.stream().filter(IMarker::exists).toList();
		}
	}

	/**
	 * Stops updating the markers; those made stay on the file
	 */
	public void dispose()
	{
		disposed = true;
		markerJob.cancel();
	}

	/**
	 * @return the type of the markers made
	 */
	protected abstract String getMarkerType();

	/**
	 * Sets the attributes of marker, made for status; its severity is already set
	 */
	protected abstract void configureMarker(IMarker marker, IStatus status) throws CoreException;

	@Override
	public void clear()
	{
		synchronized (lock)
		{
			// staleAll covers every element, so per-element staleness is not needed. Nothing
			// changes on the file until validationDone.
			statuses.clear();
			staleElements.clear();
			staleAll = true;
		}
	}

	@Override
	public void clearStatus(Object element)
	{
		synchronized (lock)
		{
			statuses.remove(element);
			// Stays stale with no statuses, so the job deletes its old markers and makes none.
			staleElements.add(element);
		}
	}

	@Override
	public void putStatus(Object element, IStatus status)
	{
		synchronized (lock)
		{
			// An element may have several statuses, and each becomes one marker.
			statuses.computeIfAbsent(element, key -> new ArrayList<>()).add(status);
			staleElements.add(element);
		}
	}

	@Override
	public void validationDone()
	{
		if (!disposed)
		{
			// Markers change once per validation cycle, not per status.
			markerJob.schedule();
		}
	}

	private IStatus updateMarkers(IProgressMonitor monitor)
	{
		IFile target;
		boolean all;
		List<IMarker> toDelete = new ArrayList<>();
		Map<Object, List<IStatus>> toCreate = new IdentityHashMap<>();
		synchronized (lock)
		{
			// A snapshot taken under the lock. The workspace work below runs outside the lock, so
			// validator threads are not held up by it.
			target = file;
			all = staleAll;
			if (all)
			{
				// Old markers are not deleted one by one; on a full rebuild, every marker of the
				// type is deleted below.
				markers.clear();
				// The lists are copied so later putStatus calls cannot change them while the job
				// iterates.
				statuses.forEach((element, elementStatuses) -> toCreate.put(element, new ArrayList<>(elementStatuses)));
			}
			else
			{
				for (Object element : staleElements)
				{
					List<IMarker> old = markers.remove(element);
					if (old != null)
					{
						toDelete.addAll(old);
					}
					List<IStatus> elementStatuses = statuses.get(element);
					if (elementStatuses != null)
					{
						toCreate.put(element, new ArrayList<>(elementStatuses));
					}
				}
			}
			// From here on, anything put or cleared is stale again for the next run.
			staleAll = false;
			staleElements.clear();
		}
		// With no file, nothing is deleted or made, and no markers are recorded.
		if (target == null || !target.exists())
		{
			return Status.OK_STATUS;
		}
		Map<Object, List<IMarker>> created = new IdentityHashMap<>();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		try
		{
			// One workspace operation, so listeners see a single batch of marker changes. The rule
			// locks only the markers of this file.
			workspace.run(runMonitor -> {
				if (all)
				{
					// Deletes every marker of this type and its subtypes on the file, including
					// ones this adapter did not make.
					target.deleteMarkers(getMarkerType(), true, IResource.DEPTH_ZERO);
				}
				for (IMarker marker : toDelete)
				{
					marker.delete();
				}
				for (Map.Entry<Object, List<IStatus>> entry : toCreate.entrySet())
				{
					List<IMarker> elementMarkers = new ArrayList<>();
					for (IStatus status : entry.getValue())
					{
						IMarker marker = target.createMarker(getMarkerType());
						// The severity is set before configureMarker, so a subclass can read or
						// override it.
						marker.setAttribute(IMarker.SEVERITY, toMarkerSeverity(status.getSeverity()));
						configureMarker(marker, status);
						elementMarkers.add(marker);
					}
					created.put(entry.getKey(), elementMarkers);
				}
			}, workspace.getRuleFactory().markerRule(target), IWorkspace.AVOID_UPDATE, monitor);
		}
		catch (CoreException e)
		{
			// The failure becomes the job result, and markers made before it are not recorded.
			return e.getStatus();
		}
		synchronized (lock)
		{
			// If setFile moved to another file meanwhile, these markers belong to the old file and
			// are not recorded; setFile has already scheduled a full rebuild.
			if (target.equals(file))
			{
				markers.putAll(created);
			}
		}
		return Status.OK_STATUS;
	}

	private static int toMarkerSeverity(int statusSeverity)
	{
		// OK, INFO and CANCEL all become info markers.
		return switch (statusSeverity)
		{
			case IStatus.ERROR -> IMarker.SEVERITY_ERROR;
			case IStatus.WARNING -> IMarker.SEVERITY_WARNING;
			default -> IMarker.SEVERITY_INFO;
		};
	}
}
