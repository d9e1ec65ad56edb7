/*
 * Reloads the reference properties of the selected Gloop models that are reference models, in a
 * job run on the UI thread of the active shell. Nothing is scheduled when no resolver is active.
 * Models that are not reference models are filtered out before any work is counted. Each model is
 * processed in turn, with progress reported and cancellation checked between models.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.UIJob;

public class RefreshReferenceModelHandler extends AbstractHandler {
	

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(gloopResolver -> {
			Job job = new UIJob(HandlerUtil.getActiveShell(event).getDisplay(), "Refreshing reference model(s)") {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {

					final List<GloopModelObservable> models = GloopHandlerUtil
							.getFilteredSelectedGloopObjects(event).stream()
							.filter(GloopModelObservable.class::isInstance).map(GloopModelObservable.class::cast)
							.filter(GloopModelObservable::isReferenceModel).collect(Collectors.toList());

					// One unit of work is counted per reference model. An empty selection finishes
					// at once with OK_STATUS.
					SubMonitor subMonitor = SubMonitor.convert(monitor, models.size());

					for (GloopModelObservable model : models) {
						subMonitor.setTaskName("Refreshing " + model.getName());

						// If the job is cancelled partway, models handled earlier stay reloaded
						// and later ones keep their old properties.
						if (monitor.isCanceled() || subMonitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}

						// drop the resolved reference so the reference properties are loaded again
						model.getGloopObject().setReferenceModel(null);
						// The observable list is emptied before loading, so the reload does not
						// begin from the old entries.
						model.getReferenceProperties().clear();
						// The load uses the resolver that was active when execute ran, not one
						// looked up inside the job.
						GloopObservableFactory.loadReferenceProperties(gloopResolver, false, model);
						subMonitor.worked(1);
					}

					return Status.OK_STATUS;
				}
			};

			job.schedule();
			
		});
		
		return null;
	}

}
