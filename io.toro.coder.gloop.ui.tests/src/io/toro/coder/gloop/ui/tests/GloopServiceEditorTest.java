/*
 * Opens .gloop service files in the service editor and drives the step tree through commands, key
 * presses and the Properties view's REST tab, checking each effect by saving and unmarshalling the
 * file. openService writes SERVICE to a path, opens it and stores the editor and its
 * GloopServiceViewer and GloopServiceObservable adapters in fields that select, press and saved
 * use. saved() turns the stored step tree into a compact string such as "block(iterate) -map" that
 * most assertions compare. close discards unsaved edits and resets the mapLines step filter, which
 * one test turns off.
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

import org.eclipse.core.resources.IFile;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.ui.GloopUIPlugin;
import io.toro.coder.gloop.ui.editor.GloopServiceEditor;
import io.toro.coder.gloop.ui.help.GloopHelpContexts;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.gloop.ui.serviceviewer.property.GloopServiceRESTSection;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;
import io.toro.gloop.service.step.AbstractGloopStep;
import io.toro.gloop.service.step.Step;

public class GloopServiceEditorTest {

	/**
	 * Two top-level steps: a map with a comment and one set line, and a fork with expression x and
	 * no children; saved() gives "map fork".
	 */
	private static final String SERVICE = "{\"type\":\"gloop\",\"name\":\"Steps\","
		+ "\"input\":{\"name\":\"input\",\"properties\":[]},\"output\":{\"name\":\"output\",\"properties\":[]},"
		+ "\"steps\":[{\"type\":\"map\",\"comments\":\"fills the output\",\"lines\":[{\"type\":\"set\",\"expression\":\"1\"}]},"
		+ "{\"type\":\"fork\",\"expression\":\"x\",\"children\":[]}]}";

	private IEditorPart editor;
	private GloopServiceViewer viewer;
	private GloopServiceObservable service;

	@AfterEach
	public void close() {
		page().closeAllEditors(false);
		// Resetting keeps a filter turned off in one test from hiding map lines in the next.
		GloopUIPlugin.getPreferences().setToDefault("stepFilter.mapLines");
	}

	@Test
	public void stepsAreAddedWrappedMovedDisabledDeletedAndUndone() throws Exception {
		IFile file = openService("api/Steps.gloop");
		assertTrue(editor instanceof GloopServiceEditor);

		select(service.getSteps().get(0));
		// The new step goes right after the selected map.
		run("io.toro.coder.gloop.ui.commands.AddStep", Map.of("io.toro.coder.gloop.ui.commands.Step.type", "iterate"));
		assertEquals("map iterate fork", saved(file));

		// the added step is selected
		run("io.toro.coder.gloop.ui.commands.WrapIn", Map.of("io.toro.coder.gloop.ui.commands.WrapIn.type", "block"));
		assertEquals("map block(iterate) fork", saved(file));

		select(service.getSteps().get(1));
		// Index 1 is now the block, which moves above map.
		run("io.toro.coder.gloop.ui.commands.Move", Map.of("io.toro.coder.gloop.ui.commands.Move.direction", "up"));
		assertEquals("block(iterate) map fork", saved(file));

		select(service.getSteps().get(1));
		// The command toggles: map was enabled, so it becomes disabled and saves as -map.
		run("io.toro.coder.gloop.ui.commands.EnableStep", Map.of());
		assertEquals("block(iterate) -map fork", saved(file));

		select(service.getSteps().get(2));
		// Index 2 is the fork.
		run("org.eclipse.ui.edit.delete", Map.of());
		assertEquals("block(iterate) -map", saved(file));

		select(service.getSteps().get(1));
		run("org.eclipse.ui.edit.copy", Map.of());
		// The pasted copy lands after the selected map and keeps its disabled state.
		run("org.eclipse.ui.edit.paste", Map.of());
		assertEquals("block(iterate) -map -map", saved(file));

		// Six undos reverse the six changes (add, wrap, move, toggle, delete, paste), so the
		// original two steps come back; copy changed nothing.
		for (int i = 0; i < 6; i++) {
			run("org.eclipse.ui.edit.undo", Map.of());
		}
		assertEquals("map fork", saved(file));
	}

	@Test
	public void labelsAndCommentsAreTypedIntoTheTree() throws Exception {
		IFile file = openService("api/Labels.gloop");

		select(service.getSteps().get(1));
		press('l');
		type("decide");
		press('/');
		type("picks a branch");
		editor.doSave(null);
		// Child 1 is the fork that was selected and edited.
		AbstractGloopStep fork = (AbstractGloopStep) ((GloopService) AbstractGloopService.unmarshall(read(file))).children().get(1);
		assertEquals("decide", fork.getLabel());
		assertEquals("picks a branch", fork.getComments());
	}

	@Test
	public void stepFilterAndCommentsFollowTheirToggles() throws Exception {
		openService("api/Filter.gloop");
		IPreferenceStore preferences = GloopUIPlugin.getPreferences();
		// The tree is expanded so that the map's single set line is created and counted.
		viewer.getViewer().expandAll();
		assertEquals(1, viewer.getTree().getItem(0).getItemCount());
		assertTrue(viewer.getTree().getItem(0).getText().contains("fills the output"));

		run("io.toro.coder.gloop.ui.commands.ToggleStepFilter",
			Map.of("io.toro.coder.gloop.ui.commands.ToggleStepFilter.filter", "mapLines"));
		// Turning the filter off is stored in the preference, and the map line is hidden.
		assertFalse(preferences.getBoolean("stepFilter.mapLines"));
		assertEquals(0, viewer.getTree().getItem(0).getItemCount());

		// Setting the preference directly also takes effect: after expanding again, the line is
		// back.
		preferences.setValue("stepFilter.mapLines", true);
		viewer.getViewer().expandAll();
		assertEquals(1, viewer.getTree().getItem(0).getItemCount());

		run("io.toro.coder.gloop.ui.commands.ToggleComments", Map.of());
		assertFalse(viewer.isShowComments());
		// The comment is dropped from the map's label once comments are off.
		assertFalse(viewer.getTree().getItem(0).getText().contains("fills the output"));
	}

	@Test
	public void urlPathsAreTypedIntoTheRestTab() throws Exception {
		IFile file = openService("api/Rest.gloop");
		PropertySheet sheet = (PropertySheet) page().showView(IPageLayout.ID_PROP_SHEET);
		// Showing the sheet activates it, so the editor is activated again and its tree focused so
		// the sheet shows the editor's selection.
		page().activate(editor);
		focus(viewer.getTree());
		TabbedPropertySheetPage properties = (TabbedPropertySheetPage) sheet.getCurrentPage();
		properties.setSelectedTab("io.toro.coder.gloop.ui.property.restTab");
		settle();

		// The REST tab's first section holds the path field as its first focusable control.
		GloopServiceRESTSection rest = (GloopServiceRESTSection) properties.getCurrentTab().getSectionAtIndex(0);
		((StyledText) rest.getFocusableControls().get(0)).setText("/steps");
		settle();
		settle();
		editor.doSave(null);
		// The typed text is saved as the single URL path.
		assertEquals(List.of("/steps"), AbstractGloopService.unmarshall(read(file)).getPaths());
	}

	@Test
	public void aDuplicateLabelIsRefused() throws Exception {
		IFile file = openService("api/Duplicate.gloop");

		select(service.getSteps().get(0));
		press('l');
		type("same");
		// The second step is given the label already used by the first.
		select(service.getSteps().get(1));
		press('l');
		type("same");
		editor.doSave(null);
		List<Step> saved = ((GloopService) AbstractGloopService.unmarshall(read(file))).children();
		assertEquals("same", ((AbstractGloopStep) saved.get(0)).getLabel());
		// The duplicate label was refused, so only the first step has one.
		assertEquals(null, ((AbstractGloopStep) saved.get(1)).getLabel());
	}

	@Test
	public void aForkIsConvertedToABlockKeepingItsChildrenAndLabel() throws Exception {
		// One labeled fork with a map child, to show that conversion keeps both.
		IFile file = file("api/Convert.gloop", "{\"type\":\"gloop\",\"name\":\"Convert\","
			+ "\"input\":{\"name\":\"input\",\"properties\":[]},\"output\":{\"name\":\"output\",\"properties\":[]},"
			+ "\"steps\":[{\"type\":\"fork\",\"label\":\"decide\",\"expression\":\"x\",\"children\":[{\"type\":\"map\"}]}]}");
		editor = open(file);
		viewer = editor.getAdapter(GloopServiceViewer.class);
		service = editor.getAdapter(GloopServiceObservable.class);

		select(service.getSteps().get(0));
		run("io.toro.coder.gloop.ui.commands.ConvertToGloopStep", Map.of("io.toro.coder.gloop.ui.commands.Step.type", "block"));
		assertEquals("block(map)", saved(file));
		assertEquals("decide", ((AbstractGloopStep) ((GloopService) AbstractGloopService.unmarshall(read(file))).children().get(0)).getLabel());
	}

	@Test
	public void aStepIsConvertedWithAnInvokeStepsInputExpanded() throws Exception {
		// The Greet service is written first so that the invoke step below has a target.
		file("api/Greet.gloop", "{\"type\":\"gloop\",\"name\":\"Greet\",\"input\":{\"name\":\"input\",\"properties\":[]},"
			+ "\"output\":{\"name\":\"output\",\"properties\":[]},\"steps\":[]}");
		IFile file = file("api/ConvertInvoke.gloop", "{\"type\":\"gloop\",\"name\":\"ConvertInvoke\","
			+ "\"input\":{\"name\":\"input\",\"properties\":[]},\"output\":{\"name\":\"output\",\"properties\":[]},"
			+ "\"steps\":[{\"type\":\"fork\",\"expression\":\"x\",\"children\":[]},{\"type\":\"invokeGloop\",\"service\":\"api.Greet\","
			+ "\"inputs\":[{\"type\":\"mapline\",\"from\":[\"x\"],\"to\":[\"name\"]}]}]}");
		editor = open(file);
		viewer = editor.getAdapter(GloopServiceViewer.class);
		service = editor.getAdapter(GloopServiceObservable.class);
		// the invoke step and its Input node
		viewer.getViewer().expandToLevel(service.getSteps().get(1), 2);

		select(service.getSteps().get(0));
		// The fork has no children, so the block is empty and the expanded invoke step after it
		// saves unchanged.
		run("io.toro.coder.gloop.ui.commands.ConvertToGloopStep", Map.of("io.toro.coder.gloop.ui.commands.Step.type", "block"));
		assertEquals("block invokeGloop", saved(file));
	}

	@Test
	public void helpFollowsTheSelectedStep() throws Exception {
		openService("api/Help.gloop");
		select(service.getSteps().get(1));
		IContextProvider help = editor.getAdapter(IContextProvider.class);
		// Step 1 is the fork, so its help text must equal the registered fork context's text.
		assertEquals(HelpSystem.getContext(GloopHelpContexts.FORK_STEP).getText(), help.getContext(viewer.getTree()).getText());
	}

	private IFile openService(String path) throws Exception {
		IFile file = file(path, SERVICE);
		editor = open(file);
		viewer = editor.getAdapter(GloopServiceViewer.class);
		service = editor.getAdapter(GloopServiceObservable.class);
		// The tree takes the focus so commands and key presses act on it.
		focus(viewer.getTree());
		return file;
	}

	private void select(Object step) {
		// true reveals the step, expanding its parents if needed.
		viewer.getViewer().setSelection(new StructuredSelection(step), true);
		focus(viewer.getTree());
	}

	/** Presses a key in the step tree. */
	private void press(char key) {
		Event event = new Event();
		// Both key code and character are set, so listeners that read either one see the key.
		event.keyCode = key;
		event.character = key;
		// notifyListeners delivers the event only to listeners on the tree, not through the
		// operating system.
		viewer.getTree().notifyListeners(SWT.KeyDown, event);
		settle();
	}

	/** Saves the editor and describes the steps of the file's service: types, children in brackets, "-" if disabled. */
	private String saved(IFile file) throws Exception {
		editor.doSave(null);
		// A clean editor after the save shows the save wrote all edits.
		assertFalse(editor.isDirty());
		return describe(((GloopService) AbstractGloopService.unmarshall(read(file))).children());
	}

	private static String describe(List<Step> steps) {
		// Recursive: a disabled step gets a leading minus and its children follow in brackets; an
		// enabled block holding one iterate gives block(iterate), and an empty list gives an empty
		// string.
		return steps.stream()
			.map(step -> (step.isEnabled() ? "" : "-") + ((AbstractGloopStep) step).getType()
				+ (step.children().isEmpty() ? "" : "(" + describe(step.children()) + ")"))
			.collect(Collectors.joining(" "));
	}
}
