package io.toro.coder.gloop.core.model;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.gloop.service.GloopService;

/**
 * Observable of a Gloop service, the root of the step tree: its top-level steps are fired as "children".
 */
public class GloopServiceObservable extends AbstractGloopServiceObservable<GloopService>
{
	private final IObservableList<StepObservable<?>> steps;

	public GloopServiceObservable(GloopService gloopService)
	{
		super(gloopService);
		// Both names are "children", so events for top-level steps look the same as those for
		// steps nested in blocks.
		steps = createStepList("children", StepObservable.class, gloopService.children());
		// The first fill runs without events or mirroring, so the service's existing children are
		// not written back a second time.
		withoutEvents(() -> reloadSteps(steps, gloopService.children()));
	}

	@Override
	public boolean canHaveSteps()
	{
		return true;
	}

	/**
	 * @return the top-level steps; changing the list changes the service
	 */
	@Override
	public IObservableList<StepObservable<?>> getSteps()
	{
		return steps;
	}
}
