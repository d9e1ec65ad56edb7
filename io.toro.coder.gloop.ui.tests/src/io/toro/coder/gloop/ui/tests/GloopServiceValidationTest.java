/*
 * UI tests that write gloop service files into the workspace, open them in the service editor, and
 * check the problem markers that validation puts on them and the quick fixes those markers offer.
 * Each test creates a file with the Workbench helpers and polls with waitFor until the validation
 * and marker jobs have produced the expected markers. It reduces the markers to a map of problem
 * id to step line through problems. Fixes run through the IDE marker resolution registry by label.
 * Results are checked in the editor's selection and dirty state, or by unmarshalling the saved
 * file and inspecting its first step.
 */
package io.toro.coder.gloop.ui.tests;

import static io.toro.coder.gloop.ui.tests.Workbench.file;
import static io.toro.coder.gloop.ui.tests.Workbench.focus;
import static io.toro.coder.gloop.ui.tests.Workbench.open;
import static io.toro.coder.gloop.ui.tests.Workbench.page;
import static io.toro.coder.gloop.ui.tests.Workbench.read;
import static io.toro.coder.gloop.ui.tests.Workbench.run;
import static io.toro.coder.gloop.ui.tests.Workbench.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.ui.editor.GloopServiceEditor;
import io.toro.coder.gloop.ui.serviceviewer.property.GloopObjectSelectionDialog;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.iterate.IterateStep;
import io.toro.gloop.service.step.map.MapStep;

public class GloopServiceValidationTest {

	/**
	 * markers(file) searches only for this marker type and its subtypes; PROBLEM_ID and LINE are
	 * the marker attribute keys that problems() and the line filters read.
	 */
	private static final String TYPE = "io.toro.coder.gloop.ui.marker.GloopProblem";
	private static final String PROBLEM_ID = "io.toro.coder.gloop.ui.marker.gloopProblemId";
	private static final String LINE = "io.toro.coder.gloop.ui.marker.stepLineNumber";

	// line 1: an iterate step over a string, line 2: a fork step without expression
	private static final String BROKEN = "{\"type\":\"gloop\",\"name\":\"Broken\","
			+ "\"input\":{\"name\":\"input\",\"properties\":[{\"name\":\"names\",\"type\":\"string\"}]},"
			+ "\"steps\":[{\"type\":\"iterate\",\"input\":[\"names\"],\"children\":[]},"
			+ "{\"type\":\"fork\",\"expression\":\"\",\"children\":[]}]}";

	// a disabled step is not validated
	private static final String VALID = "{\"type\":\"gloop\",\"name\":\"Fine\","
			+ "\"input\":{\"name\":\"input\",\"properties\":[{\"name\":\"names\",\"type\":\"string\",\"array\":true}]},"
			+ "\"steps\":[{\"type\":\"iterate\",\"input\":[\"names\"],\"children\":[]},"
			+ "{\"type\":\"fork\",\"expression\":\"names\",\"children\":[]},"
			+ "{\"type\":\"fork\",\"expression\":\"\",\"enabled\":false,\"children\":[]}]}";

	// line 1: a map step whose first line maps from a property that does not exist, its second one maps b to a
	private static final String MAPPED = "{\"type\":\"gloop\",\"name\":\"Mapped\","
			+ "\"input\":{\"name\":\"input\",\"properties\":[{\"name\":\"a\",\"type\":\"string\"},{\"name\":\"b\",\"type\":\"string\"}]},"
			+ "\"steps\":[{\"type\":\"map\",\"lines\":[{\"type\":\"mapline\",\"from\":[\"missing\"],\"to\":[\"x\"]},"
			+ "{\"type\":\"mapline\",\"from\":[\"b\"],\"to\":[\"a\"]}]}]}";

	@AfterEach
	public void closeEditors() {
		// Passing false closes editors without saving, so changes a test leaves unsaved are
		// discarded; settle lets the close events run before the next test.
		page().closeAllEditors(false);
		settle();
	}

	@Test
	public void faultsBecomeMarkersWhoseQuickFixRepairsTheService() throws Exception {
		IFile file = file("validation/Broken.gloop", BROKEN);
		GloopServiceEditor editor = (GloopServiceEditor) open(file);

		Map<String, Integer> problems = problems(waitFor(file, markers -> markers.length >= 2));
		assertEquals(Map.of("gloopProblem.invalidInputPathIterateStep", 1, "gloopProblem.emptyExpressionForkStep", 2),
				problems);

		IMarker iterateProblem = Arrays.stream(markers(file))
				.filter(marker -> marker.getAttribute(LINE, -1) == 1).findFirst().orElseThrow();
		assertEquals(IMarker.SEVERITY_ERROR, iterateProblem.getAttribute(IMarker.SEVERITY, -1));
		assertTrue(iterateProblem.isSubtypeOf(IMarker.PROBLEM));

		// opening the marker selects its step
		IDE.openEditor(page(), iterateProblem);
		settle();
		// Opening the marker must have selected the iterate step in the service tree, which is the
		// element whose step reports line number 1.
		Object selected = editor.getGloopServiceViewer().getViewer().getStructuredSelection().getFirstElement();
		assertEquals(1, ((StepObservable<?>) selected).getStep().getLineNumber());

		fix(iterateProblem, "Clear input array");

		// Only the fork marker should remain, so the wait ends once exactly one marker is left.
		assertEquals(Map.of("gloopProblem.emptyExpressionForkStep", 2),
				problems(waitFor(file, markers -> markers.length == 1)));
		// With the service open, the fix edits the editor's model rather than the file, so the
		// editor turns dirty and the change reaches disk only after doSave.
		assertTrue(editor.isDirty());
		editor.doSave(null);
		settle();
		assertEquals(0, ((IterateStep) savedFirstStep(file)).getInput().getPath().length);
	}

	@Test
	public void quickFixShowsTheFixesOfTheSelectedStepAndRunsTheChosenOne() throws Exception {
		IFile file = file("validation/QuickFix.gloop", BROKEN);
		GloopServiceEditor editor = (GloopServiceEditor) open(file);
		waitFor(file, markers -> markers.length >= 2);
		Object iterate = editor.getAdapter(GloopServiceObservable.class).getSteps().get(0);
		editor.getGloopServiceViewer().getViewer().setSelection(new StructuredSelection(iterate), true);
		focus(editor.getGloopServiceViewer().getTree());

		// A one-element array lets the lambda store the last Menu shown; Show events from other
		// widgets keep the previous value.
		Menu[] shown = new Menu[1];
		Listener menuShown = event -> shown[0] = event.widget instanceof Menu menu ? menu : shown[0];
		Display.getCurrent().addFilter(SWT.Show, menuShown);
		try {
			run("org.eclipse.jdt.ui.edit.text.java.correction.assist.proposals", Map.of());
		} finally {
			// The filter is removed in finally so it cannot keep capturing menus after this test.
			Display.getCurrent().removeFilter(SWT.Show, menuShown);
		}
		MenuItem[] fixes = shown[0].getItems();
		// The menu must list exactly the two fixes of the selected iterate step, in this order;
		// selecting the first item runs "Clear input array".
		assertEquals(List.of("Clear input array", "Set input array"),
				Arrays.stream(fixes).map(MenuItem::getText).toList());
		fixes[0].notifyListeners(SWT.Selection, new Event());
		shown[0].setVisible(false);

		assertEquals(Map.of("gloopProblem.emptyExpressionForkStep", 2),
				problems(waitFor(file, markers -> markers.length == 1)));
	}

	@Test
	public void quickFixOfAServiceThatIsNotOpenChangesItsFile() throws Exception {
		IFile file = file("validation/Closed.gloop", BROKEN);
		// Opening the file triggers validation; closing all editors afterwards leaves the markers
		// on a service that no editor holds.
		open(file);
		waitFor(file, markers -> markers.length >= 2);
		page().closeAllEditors(false);
		settle();

		IMarker iterateProblem = Arrays.stream(markers(file))
				.filter(marker -> marker.getAttribute(LINE, -1) == 1).findFirst().orElseThrow();
		fix(iterateProblem, "Clear input array");

		// No save is needed here, because with no editor open the fix writes the file itself.
		assertEquals(0, ((IterateStep) savedFirstStep(file)).getInput().getPath().length);
	}

	@Test
	public void reassignedSourceOfAMapLineReplacesNoLineThatTargetsTheNewSource() throws Exception {
		IFile file = file("validation/Mapped.gloop", MAPPED);
		GloopServiceEditor editor = (GloopServiceEditor) open(file);
		IMarker invalidLine = waitFor(file, markers -> markers.length >= 1)[0];

		// selects "a" in the property dialog; says Yes if asked to replace a line
		List<String> asked = new ArrayList<>();
		// Set once fix returns, so the timer stops rescheduling itself.
		boolean[] fixed = { false };
		Display display = Display.getCurrent();
		// Every 200 ms the timer inspects all shells: in the property selection dialog it picks
		// the first tree item and presses OK, and for a visible "Replace" shell it records the
		// title and presses Yes.
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof GloopObjectSelectionDialog) {
						Tree tree = IntegrateServerTest.find(shell, Tree.class, t -> true);
						Event select = new Event();
						select.item = tree.getItem(0);
						tree.setSelection(tree.getItem(0));
						tree.notifyListeners(SWT.Selection, select);
						IntegrateServerTest.press(shell, IDialogConstants.OK_ID);
					} else if (shell.isVisible() && "Replace".equals(shell.getText())) {
						asked.add(shell.getText());
						IntegrateServerTest.find(shell, Button.class, b -> b.getText().contains("Yes"))
								.notifyListeners(SWT.Selection, new Event());
					}
				}
				if (!fixed[0]) {
					display.timerExec(200, this);
				}
			}
		});
		// Reassigning the missing source to "a" gives a>x, while b>a only targets "a", so no
		// replace prompt may appear and both lines must survive in their order.
		fix(invalidLine, "Reassign to another property");
		fixed[0] = true;
		editor.doSave(null);
		settle();

		assertEquals(List.of(), asked);
		assertEquals(List.of("a>x", "b>a"), ((MapStep) savedFirstStep(file)).getLines().stream()
				.map(line -> String.join(".", line.getFrom()) + ">" + String.join(".", line.getTo())).toList());
	}

	@Test
	public void validServiceHasNoMarkers() throws Exception {
		IFile file = file("validation/Fine.gloop", VALID);
		open(file);

		// The predicate is never true, so waitFor runs its full three seconds and validation has
		// every chance to add markers before none are expected.
		assertEquals(0, waitFor(file, markers -> false).length);
	}

	private static IMarker[] markers(IFile file) throws Exception {
		// DEPTH_ZERO limits the search to the file itself, and true includes subtypes of TYPE.
		return file.findMarkers(TYPE, true, IResource.DEPTH_ZERO);
	}

	/** Lets validation (a job scheduled after a delay) and the marker job run, until done or the markers match. */
	private static IMarker[] waitFor(IFile file, Predicate<IMarker[]> done) throws Exception {
		// Three-second deadline; settle is called once before the first check, so some events
		// always run.
		long end = System.currentTimeMillis() + 3000;
		settle();
		// Polling continues until the predicate holds and the job manager is idle; for example,
		// matching markers while a job still runs keep the loop settling.
		while (System.currentTimeMillis() < end && !(done.test(markers(file)) && Job.getJobManager().isIdle())) {
			settle();
		}
		// Returns the current markers even after a timeout, so the caller's assertion shows what
		// actually exists.
		return markers(file);
	}

	/** Runs the marker's resolution of that label, as the Quick Fix dialog does. */
	private static void fix(IMarker marker, String label) {
		// orElseThrow fails the test when no resolution has the label.
		Arrays.stream(IDE.getMarkerHelpRegistry().getResolutions(marker))
				.filter(resolution -> resolution.getLabel().equals(label)).findFirst().orElseThrow().run(marker);
	}

	private static Object savedFirstStep(IFile file) throws Exception {
		// Reads the file from disk, not the editor, so it sees only saved content; child 0 is the
		// service's first step.
		return ((GloopService) AbstractGloopService.unmarshall(read(file))).children().get(0);
	}

	private static Map<String, Integer> problems(IMarker[] markers) {
		// Duplicate problem ids keep the line of the last marker read; a missing id becomes "" and
		// a missing line -1. Map equality ignores the map implementation, so the result compares
		// equal to Map.of values.
		Map<String, Integer> problems = new TreeMap<>();
		for (IMarker marker : markers) {
			problems.put(marker.getAttribute(PROBLEM_ID, ""), marker.getAttribute(LINE, -1));
		}
		return problems;
	}
}
