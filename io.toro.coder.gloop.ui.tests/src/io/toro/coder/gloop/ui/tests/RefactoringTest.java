/*
 * Each test drives the workbench as a user would. It writes the Greet service, opens it, and shows
 * the IO view. It then selects an input property, runs a rename, move or delete refactoring
 * command, and checks the live input model and the single map line. A refactoring dialog is modal,
 * so its answers are queued with answer() before the call that opens it. A display timer then
 * polls the open dialog shells from inside the dialog's event loop, selecting tree items or
 * pressing buttons until the queue is empty.
 */
package io.toro.coder.gloop.ui.tests;

import static io.toro.coder.gloop.ui.tests.Workbench.file;
import static io.toro.coder.gloop.ui.tests.Workbench.focus;
import static io.toro.coder.gloop.ui.tests.Workbench.open;
import static io.toro.coder.gloop.ui.tests.Workbench.page;
import static io.toro.coder.gloop.ui.tests.Workbench.run;
import static io.toro.coder.gloop.ui.tests.Workbench.settle;
import static io.toro.coder.gloop.ui.tests.Workbench.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.refactoring.rename.RenameGloopObjectRefactoring;
import io.toro.coder.gloop.ui.serviceviewer.IOView;

/** The rename, move and delete refactorings of a pipeline property, from the IO view of an open service. */
public class RefactoringTest {

	/**
	 * Input holds name, nick and an empty model person; output holds greeting; one map step has
	 * one line from name to greeting, which lines() renders as "name -> greeting".
	 */
	private static final String SERVICE = "{\"type\":\"gloop\",\"name\":\"Greet\","
			+ "\"input\":{\"name\":\"input\",\"properties\":[{\"name\":\"name\",\"type\":\"string\"},"
			+ "{\"name\":\"nick\",\"type\":\"string\"},{\"name\":\"person\",\"type\":\"model\",\"properties\":[]}]},"
			+ "\"output\":{\"name\":\"output\",\"properties\":[{\"name\":\"greeting\",\"type\":\"string\"}]},"
			+ "\"steps\":[{\"type\":\"map\",\"lines\":[{\"type\":\"mapline\",\"from\":[\"name\"],\"to\":[\"greeting\"]}]}]}";

	private IEditorPart editor;
	private GloopServiceObservable service;
	private IOView io;
	/** What is left to answer in the dialogs that open */
	private final List<String> todo = new ArrayList<>();

	@BeforeEach
	public void openService() throws Exception {
		// file() overwrites existing content, so every test starts from the same service.
		editor = open(file("api/Greet.gloop", SERVICE));
		// Assertions read this live model from the editor, not the file on disk.
		service = editor.getAdapter(GloopServiceObservable.class);
		io = (IOView) page().showView("io.toro.coder.gloop.ui.serviceviewer.IOView");
		settle();
	}

	@AfterEach
	public void close() {
		todo.clear();
		// false closes without saving or prompting.
		page().closeAllEditors(false);
		page().hideView(io);
		settle();
	}

	@Test
	public void renameChangesTheMapLineAndOneUndoRestoresBoth() throws Exception {
		select("name");
		run("io.toro.coder.ui.commands.refactoring.rename", null);
		// Queued before type, whose Enter commits the new name; a dialog opened then is answered
		// by the poll.
		answer("OK");
		type("fullName");

		assertEquals("[fullName, nick, person]", names(service.getInputModel()));
		assertEquals("fullName -> greeting", lines());
		page().activate(editor);
		// The editor is activated first so the undo acts on its history; one undo bringing back
		// both the name and the map line shows the rename was a single step.
		run("org.eclipse.ui.edit.undo", null);
		assertEquals("[name, nick, person]", names(service.getInputModel()));
		assertEquals("name -> greeting", lines());
	}

	@Test
	public void moveIntoASiblingModelKeepsTheMapLine() throws Exception {
		select("name");
		// Queued before run because run does not return until the modal dialog closes: pick the
		// tree item starting with "person", press OK, then OK again on the next dialog.
		answer("person", "OK", "OK");
		run("io.toro.coder.ui.commands.refactoring.move", null);

		assertEquals("[nick, person]", names(service.getInputModel()));
		assertEquals("[name]", names((GloopModelObservable) property("person")));
		// The map line source follows the property into its new parent, joined with a dot.
		assertEquals("person.name -> greeting", lines());
	}

	@Test
	public void deleteRemovesTheMapLines() throws Exception {
		select("name");
		answer("OK");
		run("io.toro.coder.ui.commands.refactoring.delete", null);

		assertEquals("[nick, person]", names(service.getInputModel()));
		assertEquals("", lines());
	}

	@Test
	public void renameToATakenNameIsRefused() throws Exception {
		select("name");
		run("io.toro.coder.ui.commands.refactoring.rename", null);
		// Cancel answers whatever dialog the taken name brings up, so the model must stay
		// unchanged.
		answer("Cancel");
		type("nick");

		assertEquals("[name, nick, person]", names(service.getInputModel()));
		assertEquals("name -> greeting", lines());
		// The refusal message is checked on the refactoring itself; its final conditions run here
		// with a null monitor.
		RenameGloopObjectRefactoring refactoring = new RenameGloopObjectRefactoring(property("name"), "nick");
		assertEquals("A property named 'nick' already exists in the parent model",
				refactoring.checkFinalConditions(null).getEntryWithHighestSeverity().getMessage());
	}

	/** Selects a property of the input in the IO view and gives the view the focus. */
	private void select(String name) {
		io.getInputViewer().getViewer().setSelection(new StructuredSelection(property(name)));
		// Focus makes the IO view the active part, so the refactoring commands find its selection.
		focus(io.getInputViewer().getTree());
	}

	private GloopObjectObservable<?> property(String name) {
		// Only direct properties of the input are searched; an unknown name throws
		// NoSuchElementException.
		return service.getInputModel().getProperties().stream().filter(p -> name.equals(p.getName())).findFirst()
				.orElseThrow();
	}

	private static String names(GloopModelObservable model) {
		// List.toString gives the "[a, b]" form the tests compare against.
		return model.getProperties().stream().map(GloopObjectObservable::getName).collect(Collectors.toList())
				.toString();
	}

	private String lines() {
		// The first step is taken to be the map step; with no lines the result is "".
		MapStepObservable map = (MapStepObservable) service.getSteps().get(0);
		return map.getLines().stream().map(MaplineStepObservable.class::cast)
				.map(line -> String.join(".", line.getFrom()) + " -> " + String.join(".", line.getTo()))
				.collect(Collectors.joining(", "));
	}

	/**
	 * Answers the dialogs that open next, one step each: a tree item to select, or a button to press (pressing
	 * Cancel instead if it stays missing or disabled).
	 */
	private void answer(String... steps) {
		Display display = Display.getCurrent();
		Shell workbench = page().getWorkbenchWindow().getShell();
		todo.addAll(Arrays.asList(steps));
		// After 20 seconds the poll stops rescheduling itself even if steps remain.
		long end = System.currentTimeMillis() + 20000;
		// One-element arrays let the lambda reschedule itself and keep a wait count across calls.
		Runnable[] poll = new Runnable[1];
		int[] waits = { 0 };
		poll[0] = () -> {
			if (todo.isEmpty() || System.currentTimeMillis() > end) {
				return;
			}
			// Of the visible JFace window shells other than the workbench, the last one listed is
			// answered.
			Shell shell = Arrays.stream(display.getShells())
					.filter(s -> s != workbench && s.isVisible() && s.getData() instanceof Window)
					.reduce((a, b) -> b).orElse(null);
			if (shell != null) {
				String step = todo.get(0);
				// Tree items are matched by prefix, depth first across every tree of the dialog.
				TreeItem item = find(shell, Tree.class).stream().flatMap(tree -> items(tree.getItems()).stream())
						.filter(i -> i.getText().startsWith(step)).findFirst().orElse(null);
				if (item != null) {
					// setSelection fires no event, so a Selection event carrying the item is sent
					// by hand.
					item.getParent().setSelection(item);
					Event event = new Event();
					event.item = item;
					item.getParent().notifyListeners(SWT.Selection, event);
					todo.remove(0);
				} else {
					Button button = button(shell, step);
					if (button != null && button.isEnabled()) {
						// The step is removed before pressing, because the press may open a nested
						// dialog whose event loop runs the next poll, which must not press the
						// same step again.
						todo.remove(0);
						button.notifyListeners(SWT.Selection, new Event());
					} else if (++waits[0] > 25 && button(shell, "Cancel") != null) {
						todo.clear();
						button(shell, "Cancel").notifyListeners(SWT.Selection, new Event());
					}
				}
			}
			display.timerExec(200, poll[0]);
		};
		display.timerExec(200, poll[0]);
	}

	private static Button button(Shell shell, String text) {
		// Mnemonic ampersands are removed, so "&OK" matches "OK"; matching is by prefix.
		return find(shell, Button.class).stream().filter(b -> b.getText().replace("&", "").startsWith(text))
				.findFirst().orElse(null);
	}

	/**
	 * Pre-order: each item comes before its descendants.
	 */
	private static List<TreeItem> items(TreeItem[] items) {
		List<TreeItem> all = new ArrayList<>();
		for (TreeItem item : items) {
			all.add(item);
			all.addAll(items(item.getItems()));
		}
		return all;
	}

	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			// A matching composite is both added and searched.
			if (child instanceof Composite composite) {
				found.addAll(find(composite, type));
			}
		}
		return found;
	}
}
