/*
 * Static helpers that command handlers use to pull Gloop model objects out of the current
 * structured selection and to find editor services (undo manager, resolver, context factory,
 * viewers, mapper) from the active workbench part. Selection helpers read HandlerUtil's current
 * structured selection and keep only elements of the wanted type. Each returns an Optional or a
 * list, which is empty when nothing fits. Service helpers ask the active part for an adapter; when
 * that part is an E4PartWrapper, three of them instead adapt the object behind EPartService's
 * active MPart.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopArrayItem;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.mapper.GloopContextFactory;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.E4PartWrapper;

public abstract class GloopHandlerUtil {

	/**
	 * The private constructor on an abstract class means the helpers are only reachable statically
	 * and the class cannot be instantiated or subclassed elsewhere.
	 */
	private GloopHandlerUtil() {

	}

	/**
	 * Only the first element is checked, so in a multi-selection the rest are ignored; an empty
	 * selection or a first element of another type gives an empty Optional.
	 */
	public static Optional<GloopObjectObservable<?>> getSelectedGloopObject(ExecutionEvent event) {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);

		if (!selection.isEmpty() && selection.getFirstElement() instanceof GloopObjectObservable) {
			return Optional.of((GloopObjectObservable<?>) selection.getFirstElement());
		}
		else {
			return Optional.empty();
		}
	}

	public static Optional<GloopModelObservable> getSelectedGloopModel(ExecutionEvent event) {
		// Returning null from map turns the Optional empty, so a selected object that is not a
		// GloopModelObservable yields empty rather than a failed cast.
		return getSelectedGloopObject(event).map(object -> {
			if (object instanceof GloopModelObservable) {
				return (GloopModelObservable) object;
			}
			else {
				return null;
			}
		});
	}

	/**
	 * Non-property elements are dropped before GloopUtil.filterByFirstParent sees the list. Its
	 * result is then narrowed to GloopObjectObservable, so plain properties selected alongside
	 * objects are not returned.
	 */
	public static List<GloopObjectObservable<?>> getFilteredSelectedGloopObjects(ExecutionEvent event) {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		if (!selection.isEmpty()) {
			List<GloopPropertyObservable> properties = Stream.of(selection.toArray())
				.filter(GloopPropertyObservable.class::isInstance)
				.map(GloopPropertyObservable.class::cast)
				.collect(Collectors.toList());
			return GloopUtil.filterByFirstParent(properties).stream()
				.filter(GloopObjectObservable.class::isInstance)
				.map(GloopObjectObservable.class::cast)
				.collect(Collectors.toList());
		}
		else {
			return Collections.emptyList();
		}
	}

	/**
	 * Same pipeline as getFilteredSelectedGloopObjects, but the filterByFirstParent result is
	 * narrowed to GloopArrayItem instead.
	 */
	public static List<GloopArrayItem> getFilteredSelectedArrayItems(ExecutionEvent event) {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		if (!selection.isEmpty()) {
			List<GloopPropertyObservable> properties = Stream.of(selection.toArray())
				.filter(GloopPropertyObservable.class::isInstance)
				.map(GloopPropertyObservable.class::cast)
				.collect(Collectors.toList());
			return GloopUtil.filterByFirstParent(properties).stream()
				.filter(GloopArrayItem.class::isInstance)
				.map(GloopArrayItem.class::cast)
				.collect(Collectors.toList());
		}
		else {
			return Collections.emptyList();
		}
	}

	/**
	 * Same pipeline again, returning every property that filterByFirstParent keeps, whatever its
	 * subtype.
	 */
	public static List<GloopPropertyObservable> getFilteredSelectedProperties(ExecutionEvent event) {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		if (!selection.isEmpty()) {
			List<GloopPropertyObservable> properties = Stream.of(selection.toArray())
				.filter(GloopPropertyObservable.class::isInstance)
				.map(GloopPropertyObservable.class::cast)
				.collect(Collectors.toList());
			return GloopUtil.filterByFirstParent(properties);
		}
		else {
			return Collections.emptyList();
		}
	}

	/**
	 * When the active part is an E4PartWrapper, the lookup goes to the object behind the active
	 * MPart from EPartService and adapts that. Otherwise the part's own getAdapter is asked. The
	 * result is empty when there is no active part or neither route yields an UndoManager.
	 */
	public static Optional<UndoManager> getActiveUndoManager(ExecutionEvent event) {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part == null) {
			return Optional.empty();
		}

		UndoManager undoManager = null;

		if (part instanceof E4PartWrapper) {
			EPartService partService = HandlerUtil.getActiveWorkbenchWindow(event).getService(EPartService.class);
			MPart mPart = partService.getActivePart();
			undoManager = Adapters.adapt(mPart.getObject(), UndoManager.class);
		}
		else {
			undoManager = part.getAdapter(UndoManager.class);
		}
		return Optional.ofNullable(undoManager);
	}
	
	/**
	 * Same two-route lookup as getActiveUndoManager, asking for a GloopResolver.
	 */
	public static Optional<GloopResolver> getActiveGloopResolver(ExecutionEvent event) {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part == null) {
			return Optional.empty();
		}

		GloopResolver gloopResolver = null;

		if (part instanceof E4PartWrapper) {
			EPartService partService = HandlerUtil.getActiveWorkbenchWindow(event).getService(EPartService.class);
			MPart mPart = partService.getActivePart();
			gloopResolver = Adapters.adapt(mPart.getObject(), GloopResolver.class);
		}
		else {
			gloopResolver = part.getAdapter(GloopResolver.class);
		}
		return Optional.ofNullable(gloopResolver);
	}

	/**
	 * Same two-route lookup as getActiveUndoManager, asking for a GloopContextFactory.
	 */
	public static Optional<GloopContextFactory> getActiveContextFactory(ExecutionEvent event) {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part == null) {
			return Optional.empty();
		}

		GloopContextFactory contextFactory = null;

		if (part instanceof E4PartWrapper) {
			EPartService partService = HandlerUtil.getActiveWorkbenchWindow(event).getService(EPartService.class);
			MPart mPart = partService.getActivePart();
			contextFactory = Adapters.adapt(mPart.getObject(), GloopContextFactory.class);
		}
		else {
			contextFactory = part.getAdapter(GloopContextFactory.class);
		}
		return Optional.ofNullable(contextFactory);
	}

	/**
	 * A direct InvokeableObservable wins. Otherwise an IAdaptable first element is asked for one,
	 * and a null adapter becomes empty. With an empty selection getFirstElement is null, so both
	 * instanceof tests fail and empty is returned.
	 */
	public static Optional<InvokeableObservable<?>> getSelectedInvokeable(ExecutionEvent event) {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);

		if (!selection.isEmpty() && selection.getFirstElement() instanceof InvokeableObservable) {
			return Optional.of((InvokeableObservable)selection.getFirstElement());
		}
		else if (selection.getFirstElement() instanceof IAdaptable){
			// Try adapt
			return Optional.ofNullable(((IAdaptable)selection.getFirstElement()).getAdapter(InvokeableObservable.class));
		}
		else {
			return Optional.empty();
		}
	}

	/**
	 * Mirrors getSelectedInvokeable for StepObservable: a direct instance is used, otherwise the
	 * first element is adapted if it is IAdaptable.
	 */
	public static Optional<StepObservable<?>> getSelectedStep(ExecutionEvent event) {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);

		if (!selection.isEmpty() && selection.getFirstElement() instanceof StepObservable) {
			return Optional.of((StepObservable)selection.getFirstElement());
		}
		else if (selection.getFirstElement() instanceof IAdaptable){
			// Try adapt
			return Optional.ofNullable((StepObservable<?>)((IAdaptable)selection.getFirstElement()).getAdapter(StepObservable.class));
		}
		else {
			return Optional.empty();
		}
	}

	/**
	 * Every element that GloopUtil reports as adaptable is converted to a step. Duplicates are
	 * removed, so several selected elements adapting to the same step count once. The list then
	 * passes through filterStepsByFirstParent and is re-cast to StepObservable.
	 */
	public static List<StepObservable<?>> getFilteredSelectedSteps(ExecutionEvent event) {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		if (!selection.isEmpty()) {
			return GloopUtil.filterStepsByFirstParent(
				Stream.of(selection.toArray())
				.filter(GloopUtil::isAdaptableToStep)
				.map(GloopUtil::adaptToStep)
				.distinct()
				.collect(Collectors.toList())
			).stream()
				.filter(StepObservable.class::isInstance)
				.map(StepObservable.class::cast)
				.collect(Collectors.toList());
		}
		else {
			return Collections.emptyList();
		}
	}

	/**
	 * Like getFilteredSelectedSteps but without filterStepsByFirstParent, so the deduplicated
	 * steps come back as adapted.
	 */
	public static List<StepObservable<?>> getSelectedSteps(ExecutionEvent event) {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		if (!selection.isEmpty()) {
			return Stream.of(selection.toArray())
				.filter(GloopUtil::isAdaptableToStep)
				.map(GloopUtil::adaptToStep)
				.distinct()
				.collect(Collectors.toList());
		}
		else {
			return Collections.emptyList();
		}
	}

	/**
	 * Unlike the undo manager, resolver and context factory lookups, the viewer and mapper lookups
	 * have no E4PartWrapper branch and ask only the part's getAdapter.
	 */
	public static Optional<GloopModelViewer> getActiveGloopModelViewer(ExecutionEvent event) {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(part.getAdapter(GloopModelViewer.class));
	}

	public static Optional<GloopServiceViewer> getActiveGloopServiceViewer(ExecutionEvent event) {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(part.getAdapter(GloopServiceViewer.class));
	}

	public static Optional<GloopMapper> getActiveGloopMapper(ExecutionEvent event) {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(part.getAdapter(GloopMapper.class));
	}
}
