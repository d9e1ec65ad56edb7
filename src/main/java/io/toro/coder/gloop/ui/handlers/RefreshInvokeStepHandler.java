/*
 * Refreshes the input and output models of the invoke steps selected in the active Gloop editor,
 * using service metadata cached for the editor's project. execute schedules a UI job only when an
 * active resolver is present. The job collects the selected invoke steps and takes the instance
 * name from the project and the package name from the file path. It then sends each step, by its
 * concrete kind, to a lookup method that searches the metadata cache. On a match,
 * refreshInvokeStep rebuilds both models from that metadata; steps with no match are left
 * unchanged.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.indexing.GloopResourceMetadataCache;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeCodeStepObservable;
import io.toro.coder.gloop.core.model.InvokeFluxStepObservable;
import io.toro.coder.gloop.core.model.InvokeGloopStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.gloop.develop.model.FluxServiceMetadata;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceMetadata;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.step.invoke.InvokeCodeStep;
import io.toro.gloop.service.step.invoke.InvokeFluxStep;
import io.toro.gloop.service.step.invoke.InvokeGloopStep;
import io.toro.gloop.service.step.invoke.InvokeStep;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.UIJob;

public class RefreshInvokeStepHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// When no resolver is present, no job is scheduled, and the handler still returns null.
		GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(gloopResolver -> {
			// A UIJob runs runInUIThread on the display of the active shell, so the observables
			// below are changed on the UI thread.
			Job job = new UIJob(HandlerUtil.getActiveShell(event).getDisplay(), "Refreshing invoke step(s)") {

				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {

					// Selected objects that are not invoke steps are dropped. The list is built
					// before the editor checks below, so it is computed even when the job then
					// cancels.
					final List<InvokeStepObservable<?>> invokeSteps =
							GloopHandlerUtil.getFilteredSelectedSteps(event).stream()
									.filter(InvokeStepObservable.class::isInstance).map(InvokeStepObservable.class::cast)
									.collect(Collectors.toList());

					GloopResourceMetadataCache metadataCache = CoderServiceUtil
							.getBundleService(GloopResourceMetadataCache.class);

					IEditorPart editor = HandlerUtil.getActiveEditor(event);
					// With no active editor, or one that cannot adapt to IFile, the job ends with
					// CANCEL_STATUS and no step is touched.
					if (editor == null) {
						return Status.CANCEL_STATUS;
					}

					IFile gloopFile = editor.getAdapter(IFile.class);
					if (gloopFile == null) {
						return Status.CANCEL_STATUS;
					}

					// The instance name picks the cache entries for every step kind. The package
					// name is used only to build the source location of code steps.
					final String instanceName = gloopFile.getProject().getName();
					final String packageName = CoderResourceUtil.getIntegratePackageName(gloopFile.getFullPath());

					// One unit of work is counted per step. An empty selection gives a total of
					// zero, and the loop ends at once with OK_STATUS.
					SubMonitor subMonitor = SubMonitor.convert(monitor, invokeSteps.size());

					for (InvokeStepObservable<?> invokeStep : invokeSteps) {
						subMonitor.setTaskName("Refreshing " + invokeStep.getStep().getFileAndLineNumber());
						// Cancellation is checked before each step, after its task name is shown.
						// Steps refreshed earlier keep their new models.
						if (monitor.isCanceled() || subMonitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// An invoke step of any other kind is skipped but still counts one unit of
						// work.
						if (invokeStep instanceof InvokeCodeStepObservable) {
							refreshInvokeCodeStep((InvokeCodeStepObservable) invokeStep, gloopResolver, instanceName,
									packageName, metadataCache);
						} else if (invokeStep instanceof InvokeGloopStepObservable) {
							refreshInvokeGloopStep((InvokeGloopStepObservable) invokeStep, gloopResolver, instanceName,
									metadataCache);
						} else if (invokeStep instanceof InvokeFluxStepObservable) {
							refreshInvokeFluxStep((InvokeFluxStepObservable) invokeStep, gloopResolver, instanceName,
									metadataCache);
						}
						subMonitor.worked(1);
					}

					return Status.OK_STATUS;
				}
			};
			job.schedule();
		});
		return null;

	}

	private void refreshInvokeGloopStep(InvokeGloopStepObservable invokeGloopStep, GloopResolver gloopResolver,
			String instanceName, GloopResourceMetadataCache metadataCache) {

		// Gloop steps match on metadata name equal to the step name, and the first match wins.
		// Objects.equals lets a null name match only a null name.
		Optional<GloopServiceMetadata> metadata = metadataCache.getGloopServiceMetadata(instanceName).stream()
				.filter(s -> Objects.equals(s.getName(), invokeGloopStep.getStep().getName())).findFirst();
		if (metadata.isPresent()) {
			refreshInvokeStep(invokeGloopStep, metadata.get(), gloopResolver);
		}
	}

	private void refreshInvokeFluxStep(InvokeFluxStepObservable invokeFluxStep, GloopResolver gloopResolver,
			String instanceName, GloopResourceMetadataCache metadataCache) {

		// Flux steps match the metadata name against the step's namespace, not its name.
		Optional<FluxServiceMetadata> metadata = metadataCache.getFluxServiceMetadata(instanceName).stream()
				.filter(s -> Objects.equals(s.getName(), invokeFluxStep.getStep().getNamespace())).findFirst();
		if (metadata.isPresent()) {
			refreshInvokeStep(invokeFluxStep, metadata.get(), gloopResolver);
		}
	}

	private void refreshInvokeCodeStep(InvokeCodeStepObservable invokeCodeStep, GloopResolver gloopResolver,
			String instanceName, String packageName, GloopResourceMetadataCache metadataCache) {

		// For example, instance "demo", package "pkg" and class "a.b.Foo" give
		// "/demo/pkg/code/a/b/Foo.groovy".
		final String location =
				(new StringBuilder().append("/").append(instanceName).append("/").append(packageName).append("/")
						.append("code").append("/").append(invokeCodeStep.getStep().getClassName().replace('.', '/'))
						.append(".groovy")).toString();

		// The lookup passes the location, the simple class name taken from the namespace, the
		// method name and the step's parameters.
		Optional<GloopCodeServiceMetadata> metadata = metadataCache.findMethod(location,
				CoderResourceUtil.getNameFromNamespace(invokeCodeStep.getStep().getClassName()),
				invokeCodeStep.getStep().getMethodName(), invokeCodeStep.getStep().getParameters());

		if (metadata.isPresent()) {
			refreshInvokeStep(invokeCodeStep, metadata.get(), gloopResolver);
		}
	}

	private void refreshInvokeStep(InvokeStepObservable<?> invokeStep, GloopServiceMetadata metadata,
			GloopResolver gloopResolver) {
		// The converted step only supplies the model definitions; it is not stored on the
		// observable.
		final InvokeStep step = GloopUtil.convertToInvokeStep(metadata);
		// Both models are replaced, each wrapped by makeInvokeableContext with the same resolver
		// and the owning observable.
		invokeStep
				.setInputModel(GloopObservableFactory.makeInvokeableContext(gloopResolver, invokeStep, step.getInputModel(false)));
		invokeStep
				.setOutputModel(GloopObservableFactory.makeInvokeableContext(gloopResolver, invokeStep, step.getOutputModel(false)));
	}

}
