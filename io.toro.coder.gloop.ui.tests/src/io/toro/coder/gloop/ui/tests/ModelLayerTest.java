/*
 * Tests the observable model layer without any UI. A service is unmarshalled from JSON and wrapped
 * in observables, then add and move operations are run through an undo manager. The result is
 * checked both in the observables and in the marshalled service, written as a compact string of
 * step types.
 */
package io.toro.coder.gloop.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.Step;

public class ModelLayerTest {

	/**
	 * One fork step on "status" with no children, followed by one map step.
	 */
	private static final String SERVICE = "{\"type\":\"gloop\",\"name\":\"Orders\",\"steps\":["
			+ "{\"type\":\"fork\",\"expression\":\"status\",\"children\":[]},{\"type\":\"map\"}]}";

	/**
	 * JUnit creates a new instance for each test by default, so each test gets its own undo
	 * history.
	 */
	private final UndoManager undoManager = new DefaultUndoManager();

	private GloopServiceObservable open() throws Exception {
		return (GloopServiceObservable) GloopObservableFactory.make(null, AbstractGloopService.unmarshall(SERVICE));
	}

	/** The step types of the service as it is saved: its steps, each with its children in brackets. */
	private static String saved(GloopServiceObservable service) throws Exception {
		// Marshalls the observed service and unmarshalls it again, so the string reflects what
		// would be saved.
		return types(((GloopService) AbstractGloopService.unmarshall(service.getGloopService().marshall())).children());
	}

	/**
	 * Joins the types with commas and puts children in brackets, recursively; a fork holding a map
	 * gives "fork[map]", and a step with no children gives just its type.
	 */
	private static String types(List<Step> steps) {
		return steps.stream()
			.map(step -> ((AbstractGloopStep) step).getType()
				+ (step.children().isEmpty() ? "" : "[" + types(step.children()) + "]"))
			.collect(Collectors.joining(","));
	}

	@Test
	public void addStepIsSavedAndUndone() throws Exception {
		GloopServiceObservable service = open();
		// Adds the new step at index 1, between fork and map.
		StepObservable<?> step = GloopObservableFactory.makeStepFromType("gloovy");

		undoManager.execute(GloopOperationFactory.createAddStep(service, step, 1));

		assertSame(step, service.getSteps().get(1));
		assertEquals("fork,gloovy,map", saved(service));
		undoManager.undo();
		assertEquals(2, service.getSteps().size());
		assertEquals("fork,map", saved(service));
	}

	@Test
	public void moveStepIntoNestableStepAndOut() throws Exception {
		GloopServiceObservable service = open();
		StepObservable<?> map = service.getSteps().get(1);

		// Moving "right" puts the map step inside the fork before it.
		undoManager.execute(GloopOperationFactory.createMoveSteps(List.of(map), "right"));
		assertEquals("fork[map]", saved(service));
		assertSame(service.getSteps().get(0), map.getParent());

		undoManager.execute(GloopOperationFactory.createMoveSteps(List.of(map), "left"));
		assertEquals("fork,map", saved(service));

		// Undo reverts only the last move ("left"), so map is back in the fork and one top-level
		// step remains.
		undoManager.undo();
		assertEquals("fork[map]", saved(service));
		assertEquals(1, service.getSteps().size());
	}
}
