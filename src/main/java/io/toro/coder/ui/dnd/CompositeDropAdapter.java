package io.toro.coder.ui.dnd;

import java.util.Set;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * A drop adapter of a viewer made of several: each follows the drag, a drop is valid if one of them accepts
 * it, and each performs the drop in turn.
 */
public class CompositeDropAdapter extends ViewerDropAdapter
{
	private final Set<ViewerDropAdapter> adapters;

	private CompositeDropAdapter(Viewer viewer, Set<ViewerDropAdapter> adapters)
	{
		super(viewer);
		this.adapters = adapters;
	}

	/**
	 * Adds drop support to viewer through adapters
	 *
	 * @param operations the DND operations allowed
	 * @param transferTypes the transfers accepted
	 * @return the adapter added
	 */
	public static CompositeDropAdapter adapt(StructuredViewer viewer, int operations, Transfer[] transferTypes,
		Set<ViewerDropAdapter> adapters)
	{
		CompositeDropAdapter dropAdapter = new CompositeDropAdapter(viewer, adapters);
		viewer.addDropSupport(operations, transferTypes, dropAdapter);
		return dropAdapter;
	}

	@Override
	public boolean performDrop(Object data)
	{
		boolean valid = false;
		for (ViewerDropAdapter adapter : adapters)
		{
			if (adapter.performDrop(data))
			{
				valid = true;
			}
		}
		return valid;
	}

	@Override
	public void dragEnter(DropTargetEvent event)
	{
		int detail = event.detail;
		for (ViewerDropAdapter adapter : adapters)
		{
			adapter.dragEnter(event);
			detail = keepDetail(event, detail);
		}
		event.detail = detail;
		super.dragEnter(event);
	}

	@Override
	public void dragOver(DropTargetEvent event)
	{
		int detail = event.detail;
		for (ViewerDropAdapter adapter : adapters)
		{
			adapter.dragOver(event);
			detail = keepDetail(event, detail);
		}
		event.detail = detail;
		super.dragOver(event);
	}

	@Override
	public void dragOperationChanged(DropTargetEvent event)
	{
		int detail = event.detail;
		for (ViewerDropAdapter adapter : adapters)
		{
			adapter.dragOperationChanged(event);
			detail = keepDetail(event, detail);
		}
		event.detail = detail;
		super.dragOperationChanged(event);
	}

	@Override
	public void dragLeave(DropTargetEvent event)
	{
		int detail = event.detail;
		for (ViewerDropAdapter adapter : adapters)
		{
			adapter.dragLeave(event);
			detail = keepDetail(event, detail);
		}
		event.detail = detail;
		super.dragLeave(event);
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType)
	{
		return adapters.stream().anyMatch(adapter -> adapter.validateDrop(target, operation, transferType));
	}

	public Set<ViewerDropAdapter> getAdapters()
	{
		return adapters;
	}

	// The last operation other than none that an adapter chose
	private static int keepDetail(DropTargetEvent event, int detail)
	{
		return event.detail != DND.DROP_NONE ? event.detail : detail;
	}
}
