/*
 * Drives the Mapper view and the IO view against a small Gloop service opened in the service
 * editor. Most tests call mapper() to write the service file, open it, select its map step and get
 * the map-step mapper, then act through commands, typing or drop events. They check the result by
 * saving the editor and unmarshalling the file again. The fields file and editor are set by
 * whichever method opens the service and are read by saved(). They stay valid until closeAll
 * closes every editor after each test.
 */
package io.toro.coder.gloop.ui.tests;

import static io.toro.coder.gloop.ui.tests.Workbench.file;
import static io.toro.coder.gloop.ui.tests.Workbench.focus;
import static io.toro.coder.gloop.ui.tests.Workbench.open;
import static io.toro.coder.gloop.ui.tests.Workbench.page;
import static io.toro.coder.gloop.ui.tests.Workbench.read;
import static io.toro.coder.gloop.ui.tests.Workbench.run;
import static io.toro.coder.gloop.ui.tests.Workbench.settle;
import static io.toro.coder.gloop.ui.tests.Workbench.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.ui.editor.GloopServiceEditor;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.gloop.ui.mapper.MapperLine;
import io.toro.coder.gloop.ui.mapper.MapperView;
import io.toro.coder.gloop.ui.mapper.SetStepExpressionDialog;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.gloop.ui.serviceviewer.IOView;
import io.toro.coder.gloop.ui.dnd.CompositeDropAdapter;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.map.MapStep;
import io.toro.gloop.service.step.mapline.MaplineStep;
import io.toro.gloop.service.step.set.SetStep;

/** The IO view and the Mapper view on the map step of a service open in the Gloop service editor. */
public class MapperViewTest {

	/**
	 * Service "Greet" whose input has a string "name" and a model "address" holding a string
	 * "street". Its output has a string "greeting" and an int "count", and its only step is an
	 * empty map step. The map-step tests take their property names from here.
	 */
	private static final String SERVICE = "{\"type\":\"gloop\",\"name\":\"Greet\","
			+ "\"input\":{\"name\":\"input\",\"properties\":[{\"name\":\"name\",\"type\":\"string\"},"
			+ "{\"name\":\"address\",\"type\":\"model\",\"properties\":[{\"name\":\"street\",\"type\":\"string\"}]}]},"
			+ "\"output\":{\"name\":\"output\",\"properties\":[{\"name\":\"greeting\",\"type\":\"string\"},"
			+ "{\"name\":\"count\",\"type\":\"int\"}]},"
			+ "\"steps\":[{\"type\":\"map\"}]}";

	/**
	 * Set each time a test opens a service; saved() saves through editor and reads this file back.
	 */
	private IFile file;
	private GloopServiceEditor editor;

	@AfterEach
	public void closeAll() {
		// The false argument closes editors without saving, so changes a test leaves unsaved do
		// not reach the next test.
		page().closeAllEditors(false);
		settle();
	}

	/** Opens the service, selects its map step and shows the Mapper view. */
	private GloopMapper mapper() throws Exception {
		// Rewrites mapper/Greet.gloop with SERVICE on every call, so each test starts from the
		// same service.
		file = file("mapper/Greet.gloop", SERVICE);
		editor = (GloopServiceEditor) open(file);
		var viewer = editor.getGloopServiceViewer();
		focus(viewer.getTree());
		// Step 0 is the map step, the only step in SERVICE; selecting it in the editor's tree
		// comes before opening the view, which then shows this step.
		viewer.getViewer().setSelection(new StructuredSelection(viewer.getGloopService().getSteps().get(0)));
		settle();
		MapperView view = (MapperView) page().showView("io.toro.coder.gloop.ui.mapper.MapperView");
		settle();
		// The returned mapper exposes the input tree, the output tree and the map lines of the
		// selected step.
		return view.getMapStepMapper();
	}

	private static GloopObjectObservable<?> property(GloopModelObservable model, String name) {
		// Returns the first property with that name. If none matches, it fails with the list of
		// names present, so a wrong name shows what the tree really holds.
		return model.getProperties().stream().filter(p -> name.equals(p.getName())).findFirst().orElseThrow(
				() -> new AssertionError(name + " not in " + model.getProperties().stream()
						.map(GloopObjectObservable::getName).collect(Collectors.toList())));
	}

	/** Declares a String variable on the output property "greeting" and types its name. */
	private static void declareString(GloopMapper mapper, String name) throws Exception {
		// The output tree must have focus and "greeting" selected before the command runs, because
		// the command is run on the current focus and selection.
		focus(mapper.getOutputViewer().getTree());
		mapper.getOutputViewer().getViewer().setSelection(
				new StructuredSelection(property(mapper.getOutputViewer().getGloopModel(), "greeting")));
		settle();
		run("io.toro.coder.gloop.ui.commands.DeclareGloopObject", Map.of("io.toro.coder.gloop.ui.commands.AddGloopObject.type", "string"));
		// Types the name into whatever editor the command leaves open for the new variable.
		type(name);
	}

	/** The map step of the service as it is saved. */
	private MapStep saved() throws Exception {
		// Saving with a null progress monitor writes the editor's model to file, so the
		// unmarshalled service below is what was persisted, not the in-memory model.
		editor.doSave(null);
		settle();
		// children().get(0) is the map step only because every service used with this method has
		// the map step first.
		return (MapStep) ((GloopService) AbstractGloopService.unmarshall(read(file))).children().get(0);
	}

	/** Drops a line dragged from an input property onto an output property, the way MapperLineViewer's drop adapter takes it. */
	private static boolean drop(GloopMapper mapper, GloopObjectObservable<?> from, GloopObjectObservable<?> to) {
		// Builds the same MapperLine a drag from the input tree would carry: the source element
		// plus its tree item in the input viewer.
		MapperLine line = new MapperLine();
		line.inputElement = from;
		line.inputItem = (TreeItem) mapper.getInputViewer().getViewer().testFindItem(from);
		StructuredSelection dragged = new StructuredSelection(line);
		// The drop adapter reads the dragged line from LocalSelectionTransfer, so it has to be put
		// there before validateDrop and performDrop.
		LocalSelectionTransfer.getTransfer().setSelection(dragged);
		DropTarget target = (DropTarget) mapper.getOutputViewer().getTree().getData(DND.DROP_TARGET_KEY);
		// Picks the first CompositeDropAdapter among the output tree's drop listeners and ignores
		// any other listener.
		CompositeDropAdapter adapter = (CompositeDropAdapter) Stream.of(target.getDropListeners())
			.filter(CompositeDropAdapter.class::isInstance).findFirst().orElseThrow();
		// validateDrop is called first with the target property and the transfer's first supported
		// type, as during a real drag-over. Only after that does performDrop run.
		adapter.validateDrop(to, DND.DROP_MOVE, LocalSelectionTransfer.getTransfer().getSupportedTypes()[0]);
		boolean dropped = adapter.performDrop(dragged);
		settle();
		// A drop that fails must leave a validation message on the line, and a successful drop
		// must leave none. When this does not hold, the message is shown.
		assertEquals(!dropped, line.validationMessage != null, String.valueOf(line.validationMessage));
		return dropped;
	}

	@Test
	public void mapperShowsPipelineOfMapStepAndDropMakesMapLine() throws Exception {
		GloopMapper mapper = mapper();
		GloopObjectObservable<?> name = property(mapper.getInputViewer().getGloopModel(), "name");
		GloopObjectObservable<?> greeting = property(mapper.getOutputViewer().getGloopModel(), "greeting");

		// Maps input "name" onto output "greeting"; the drop must be accepted.
		assertTrue(drop(mapper, name, greeting));

		// The mapper holds exactly one line step right after the drop, before any save.
		assertEquals(1, mapper.getLineSteps().size());
		List<MaplineStep> lines = saved().getLines();
		assertEquals(1, lines.size());
		// Both ends are compared as lists, so the saved path must be exactly the one segment,
		// "name" to "greeting".
		assertEquals(List.of("name"), List.of(lines.get(0).getFrom()));
		assertEquals(List.of("greeting"), List.of(lines.get(0).getTo()));
	}

	@Test
	public void modelIsNotMappedToInteger() throws Exception {
		GloopMapper mapper = mapper();
		GloopObjectObservable<?> address = property(mapper.getInputViewer().getGloopModel(), "address");
		GloopObjectObservable<?> count = property(mapper.getOutputViewer().getGloopModel(), "count");

		// A model property ("address") dropped on an int property ("count") must be refused.
		assertFalse(drop(mapper, address, count));

		assertTrue(mapper.getLineSteps().isEmpty());
		// The refused drop must leave no line, neither in the mapper nor in the saved step.
		assertTrue(saved().getLines().isEmpty());
	}

	@Test
	public void declareGloopObjectAddsDeclaredVariable() throws Exception {
		declareString(mapper(), "total");

		// Each added-variable entry can hold several variables; they are flattened into one list
		// of names, so any other declared variable would fail the equality check.
		List<String> declared = saved().getAddedVariables().stream()
			.flatMap(variable -> variable.getVariables().stream())
			.map(object -> ((GloopObject<?>) object).getName())
			.collect(Collectors.toList());
		assertEquals(List.of("total"), declared);
	}

	@Test
	public void renamedDeclaredVariableShowsItsNewNameInOutputTree() throws Exception {
		GloopMapper mapper = mapper();
		declareString(mapper, "memo");

		// The rename command runs with the output tree focused, right after the declaration, and
		// acts on whatever that leaves selected.
		focus(mapper.getOutputViewer().getTree());
		run("org.eclipse.ui.edit.rename", Map.of());
		type("note");

		GloopObjectObservable<?> note = property(mapper.getOutputViewer().getGloopModel(), "note");
		// Finds the tree item for the renamed property in the model and checks its displayed text,
		// so the label is updated and not just the model.
		assertEquals("note", ((TreeItem) mapper.getOutputViewer().getViewer().testFindItem(note)).getText());
	}

	@Test
	public void editSetStepSetsExpressionOnOutputProperty() throws Exception {
		GloopMapper mapper = mapper();
		focus(mapper.getOutputViewer().getTree());
		mapper.getOutputViewer().getViewer().setSelection(
				new StructuredSelection(property(mapper.getOutputViewer().getGloopModel(), "greeting")));
		settle();

		// The answer is scheduled before the command runs, because the dialog opens inside run and
		// only the timer callback can fill it in.
		answerExpressionDialog("Hello");
		run("io.toro.coder.gloop.ui.commands.EditSetStep", Map.of());

		List<MaplineStep> lines = saved().getLines();
		assertEquals(1, lines.size());
		// A set expression is saved among the map step's lines, so the first line is cast to
		// SetStep.
		SetStep set = (SetStep) lines.get(0);
		assertEquals(List.of("greeting"), List.of(set.getTo()));
		assertEquals("Hello", set.getExpression());
	}

	@Test
	public void ioViewAddsInputProperty() throws Exception {
		// Opens the service and the Mapper view first so that the editor is open when the IO view
		// is shown.
		mapper();
		IOView view = (IOView) page().showView("io.toro.coder.gloop.ui.serviceviewer.IOView");
		settle();
		var input = view.getInputViewer();
		focus(input.getTree());
		// With "name" selected, the new property is expected right after it. That is why the saved
		// order below is name, age, address and not name, address, age.
		input.getViewer().setSelection(new StructuredSelection(property(input.getGloopModel(), "name")));
		settle();

		run("io.toro.coder.gloop.ui.commands.AddGloopObject", Map.of("io.toro.coder.gloop.ui.commands.AddGloopObject.type", "string"));
		type("age");

		// Called only to save; the service is read back in full below because saved() returns just
		// the map step.
		saved();
		var service = (GloopService) AbstractGloopService.unmarshall(read(file));
		assertEquals(List.of("name", "age", "address"), service.getInput().getGloopProperties().stream()
			.map(GloopObject::getName).collect(Collectors.toList()));
	}

	@Test
	public void ioViewCopiesAnInputPropertyToTheOutput() throws Exception {
		mapper();
		IOView view = (IOView) page().showView("io.toro.coder.gloop.ui.serviceviewer.IOView");
		settle();
		// the trees that a layout change makes edit through the editor too
		run("io.toro.coder.gloop.ui.commands.SetIOViewLayout",
			Map.of("io.toro.coder.gloop.ui.commands.SetIOViewLayout.layoutType", "VERTICAL"));
		var input = view.getInputViewer();
		var output = view.getOutputViewer();
		// Focus and a mouse-down are sent to each tree before its selection is set, so that tree
		// is the view's active one when copy or paste runs.
		click(input);
		input.getViewer().setSelection(new StructuredSelection(property(input.getGloopModel(), "name")));
		run("org.eclipse.ui.edit.copy", Map.of());

		click(output);
		output.getViewer().setSelection(new StructuredSelection(property(output.getGloopModel(), "count")));
		// Pasting with "count" selected puts the copied "name" after it, giving greeting, count,
		// name.
		run("org.eclipse.ui.edit.paste", Map.of());

		saved();
		var service = (GloopService) AbstractGloopService.unmarshall(read(file));
		assertEquals(List.of("greeting", "count", "name"), service.getOutput().getGloopProperties().stream()
			.map(GloopObject::getName).collect(Collectors.toList()));
		// The editor is activated before undo so the undo command acts on the editor's history,
		// where the paste was recorded.
		page().activate(editor);
		run("org.eclipse.ui.edit.undo", Map.of());
		saved();
		service = (GloopService) AbstractGloopService.unmarshall(read(file));
		assertEquals(List.of("greeting", "count"), service.getOutput().getGloopProperties().stream()
			.map(GloopObject::getName).collect(Collectors.toList()));
	}

	/** Clicks into a model tree of the IO view, which makes it the view's active one. */
	private static void click(GloopModelViewer viewer) {
		focus(viewer.getTree());
		// A bare Event is enough here: only the notification matters, not its coordinates.
		viewer.getTree().notifyListeners(SWT.MouseDown, new Event());
		settle();
	}

	@Test
	public void mapLineIsCopiedAndPastedIntoAnotherMapStep() throws Exception {
		// Same service with two map steps; the first already maps "name" to "greeting" and the
		// second has no lines.
		file = file("mapper/Copy.gloop", SERVICE.replace("\"steps\":[{\"type\":\"map\"}]",
			"\"steps\":[{\"type\":\"map\",\"lines\":[{\"type\":\"mapline\",\"from\":[\"name\"],\"to\":[\"greeting\"]}]},{\"type\":\"map\"}]"));
		editor = (GloopServiceEditor) open(file);
		var viewer = editor.getGloopServiceViewer();
		var steps = viewer.getGloopService().getSteps();
		focus(viewer.getTree());
		viewer.getViewer().setSelection(new StructuredSelection(steps.get(0)));
		settle();
		// The mapper stays the same object after another step is selected; later it shows step 1's
		// lines.
		GloopMapper mapper = ((MapperView) page().showView("io.toro.coder.gloop.ui.mapper.MapperView")).getMapStepMapper();
		settle();

		focus(mapper.getLineViewer().getControl());
		// Selects the existing line in the line viewer; false means the viewer is not asked to
		// reveal it.
		mapper.getLineViewer().setSelection(new StructuredSelection(mapper.getLineSteps().get(0)), false);
		settle();
		run("org.eclipse.ui.edit.copy", Map.of());

		// Going back to the editor to select step 1 moves the Mapper view onto the empty second
		// map step, and the paste goes there.
		page().activate(editor);
		focus(viewer.getTree());
		viewer.getViewer().setSelection(new StructuredSelection(steps.get(1)));
		settle();
		focus(mapper.getLineViewer().getControl());
		run("org.eclipse.ui.edit.paste", Map.of());

		editor.doSave(null);
		// Reads step 1, the paste target; it must now hold a copy of the line with the same ends.
		List<MaplineStep> lines = ((MapStep) ((GloopService) AbstractGloopService.unmarshall(read(file))).children().get(1)).getLines();
		assertEquals(1, lines.size());
		assertEquals(List.of("name"), List.of(lines.get(0).getFrom()));
		assertEquals(List.of("greeting"), List.of(lines.get(0).getTo()));
	}

	@Test
	public void mapperShowsLinesOfStepWithLinesAsItsFirstInput() throws Exception {
		var shown = page().findView("io.toro.coder.gloop.ui.mapper.MapperView");
		// Closes a Mapper view left open from earlier tests, so the view is created fresh for this
		// service.
		if (shown != null) {
			page().hideView(shown);
		}
		file = file("mapper/Lines.gloop", SERVICE.replace("\"steps\":[{\"type\":\"map\"}]",
			"\"steps\":[{\"type\":\"map\"},{\"type\":\"map\",\"lines\":[{\"type\":\"mapline\",\"from\":[\"name\"],\"to\":[\"greeting\"]}]}]"));
		editor = (GloopServiceEditor) open(file);
		// The view is shown before any step is selected, and step 1, the one with a line, is
		// selected only afterwards.
		GloopMapper mapper = ((MapperView) page().showView("io.toro.coder.gloop.ui.mapper.MapperView")).getMapStepMapper();
		page().activate(editor);
		var viewer = editor.getGloopServiceViewer();
		focus(viewer.getTree());
		viewer.getViewer().setSelection(new StructuredSelection(viewer.getGloopService().getSteps().get(1)));
		settle();

		Object line = mapper.getLineSteps().get(0);
		mapper.getLineViewer().setSelection(new StructuredSelection(line), false);
		// Selecting the first line step must stick as the line viewer's first selected element.
		assertEquals(line, mapper.getLineViewer().getStructureSelection().getFirstElement());
		assertEquals(4, mapper.getInputViewer().getTree().getItemCount());
	}

	@Test
	public void unloadPropertyIsUndone() throws Exception {
		GloopMapper mapper = mapper();
		focus(mapper.getOutputViewer().getTree());
		mapper.getOutputViewer().getViewer().setSelection(
				new StructuredSelection(property(mapper.getOutputViewer().getGloopModel(), "count")));
		settle();

		run("io.toro.coder.gloop.ui.commands.UnloadProperty", Map.of());
		// Unloading "count" is saved as a removed variable whose path is just "count".
		assertEquals(List.of("count"), List.of(saved().getRemovedVariables().get(0)));

		page().activate(editor);
		run("org.eclipse.ui.edit.undo", Map.of());
		// After undo in the editor, the saved map step has no removed variables again.
		assertTrue(saved().getRemovedVariables().isEmpty());
	}

	/** Types the expression into the set-expression dialog when it opens, and presses OK. */
	private static void answerExpressionDialog(String expression) {
		Display display = Display.getCurrent();
		// Polls every 200 ms. Each run looks for a shell whose data is a SetStepExpressionDialog
		// and reschedules itself until one appears.
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof SetStepExpressionDialog) {
						// Uses the first visible StyledText in the dialog as the expression field.
						find(shell, StyledText.class).setText(expression);
						// Matches by prefix so an OK label with extra characters after "OK" is
						// still found.
						Button ok = find(shell, Button.class, b -> b.getText().startsWith("OK"));
						ok.notifyListeners(SWT.Selection, new Event());
						// Returns without rescheduling, so the dialog is answered once.
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
	}

	private static <T extends Control> T find(Composite parent, Class<T> type) {
		// Accepts any control of the type, which is the first visible one found.
		return find(parent, type, control -> true);
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test) {
		for (Control child : parent.getChildren()) {
			// Searches depth-first in child order and skips hidden controls. A match is returned
			// before its own children are searched.
			if (type.isInstance(child) && child.isVisible() && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Composite composite) {
				T found = find(composite, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		// Null means no visible match anywhere under the parent.
		return null;
	}
}
