/*
 * Opens a two-property model file in GloopModelEditor and drives its commands (add, rename, move,
 * convert, delete, copy, cut, paste, undo, Copy As) and its property source. Results are checked
 * by reading the saved file back with GloopModel.unmarshall, not by trusting the tree. open()
 * rewrites api/Person.model from PERSON and stores the file and editor in fields that select,
 * saved and the tests use afterward. Commands act on whatever select left selected and focused, so
 * a select precedes each command. After each test all editors close without saving.
 */
package io.toro.coder.gloop.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.ui.editor.GloopModelEditor;
import io.toro.coder.gloop.ui.modelviewer.property.GloopObjectPropertySource;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;

public class GloopModelEditorTest {

	/**
	 * Two properties, firstName of type string and age of type int; saved() reports the latter as
	 * "age:integer", so the type name read back differs from the one written here.
	 */
	private static final String PERSON = "{\"name\":\"Person\",\"properties\":["
			+ "{\"name\":\"firstName\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"}]}";

	/**
	 * Command ids; their parameters are keyed as id plus a suffix, such as ADD + ".type".
	 */
	private static final String ADD = "io.toro.coder.gloop.ui.commands.AddGloopObject";
	private static final String MOVE = "io.toro.coder.gloop.ui.commands.Move";

	/**
	 * Set by open(); one test moves both to a second file, and saved() always reads the current
	 * one.
	 */
	private IFile file;
	private GloopModelEditor editor;

	@AfterEach
	public void close() {
		Workbench.page().closeAllEditors(false);
	}

	private TreeViewer open() throws Exception {
		file = Workbench.file("api/Person.model", PERSON);
		editor = assertInstanceOf(GloopModelEditor.class, Workbench.open(file));
		return editor.getGloopModelViewer().getViewer();
	}

	/** Selects the property of the model in the editor's tree and gives the tree the focus. */
	private void select(String name) {
		TreeViewer viewer = editor.getGloopModelViewer().getViewer();
		GloopModelObservable model = editor.getGloopModelViewer().getGloopModel();
		// Looked up in the editor's observable model, so the name must be one the tree shows;
		// orElseThrow fails on an unknown name.
		Object property = model.getProperties().stream()
			.filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
		viewer.setSelection(new StructuredSelection(property));
		// The focus moves to the tree after the selection, so command handlers resolve against
		// this tree.
		Workbench.focus(viewer.getTree());
	}

	/** Runs Copy As in a format on the selection and gives the text it put on the clipboard. */
	private static String copiedAs(String format) throws Exception {
		// The command writes the selection to the system clipboard, which is then read back as
		// text; the text is null if no text is there.
		Workbench.run("io.toro.coder.gloop.ui.commands.CopyGloopObjectAs",
				Map.of("io.toro.coder.gloop.ui.commands.CopyGloopObjectAs.format", format));
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		String text = (String) clipboard.getContents(TextTransfer.getInstance());
		// The Clipboard holds a native resource, so it is disposed as soon as its text has been
		// read.
		clipboard.dispose();
		return text;
	}

	/** The properties of the model as the file holds it: name:type, comma-separated. */
	private String saved() throws Exception {
		// Reads the file, not the editor, so only changes written by doSave show up here.
		GloopModel model = GloopModel.unmarshall(Workbench.read(file), null);
		return model.getGloopProperties().stream()
			.map(p -> ((GloopObject<?>) p).getName() + ":" + ((GloopObject<?>) p).getType())
			.collect(Collectors.joining(","));
	}

	/** The title of the General tab that the Properties view shows for the editor's selection. */
	private static String propertiesTitle() {
		PropertySheet view = (PropertySheet) Workbench.page().findView("org.eclipse.ui.views.PropertySheet");
		TabbedPropertySheetPage page = assertInstanceOf(TabbedPropertySheetPage.class, view.getCurrentPage());
		// Fails at once unless the General tab is the one shown.
		assertEquals("io.toro.coder.gloop.ui.property.generalTab", page.getSelectedTab().getId());
		return title(page.getControl());
	}

	private static String title(Control control) {
		// Depth-first search where the first visible CLabel with non-empty text wins; the result
		// is null when no control qualifies.
		if (control instanceof CLabel label && label.isVisible() && label.getText() != null && !label.getText().isEmpty()) {
			return label.getText();
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				String title = title(child);
				if (title != null) {
					return title;
				}
			}
		}
		return null;
	}

	private static String shown(TreeViewer viewer) {
		StringBuilder names = new StringBuilder();
		// Only top-level items are listed, joined by commas, so nested properties would not show.
		for (TreeItem item : viewer.getTree().getItems()) {
			names.append(names.length() == 0 ? "" : ",").append(item.getText());
		}
		return names.toString();
	}

	@Test
	public void addRenameMoveConvertDeleteAreSaved() throws Exception {
		TreeViewer viewer = open();
		assertEquals("firstName,age", shown(viewer));

		select("firstName");
		// Show Properties selects the model itself
		Workbench.run("io.toro.coder.gloop.ui.commands.ShowGloopProperties", Map.of());
		// With the model itself selected, the title is the model name from PERSON.
		assertEquals("Person", propertiesTitle());
		select("firstName");
		assertEquals("firstName", propertiesTitle());
		// The new property goes in right after the selected firstName; typing gives it the name
		// active.
		Workbench.run(ADD, Map.of(ADD + ".type", "boolean"));
		Workbench.type("active");
		assertTrue(editor.isDirty());
		editor.doSave(null);
		// The added property sits between firstName and age, in the order the tree showed it.
		assertEquals("firstName:string,active:boolean,age:integer", saved());

		select("active");
		Workbench.run("org.eclipse.ui.edit.rename", Map.of());
		Workbench.type("enabled");
		// The Properties view title follows the rename.
		assertEquals("enabled", propertiesTitle());
		// Moving up puts enabled above firstName.
		Workbench.run(MOVE, Map.of(MOVE + ".direction", "up"));
		editor.doSave(null);
		assertEquals("enabled:boolean,firstName:string,age:integer", saved());

		select("age");
		// Conversion keeps age at its place and changes only its type, from integer to long.
		Workbench.run("io.toro.coder.gloop.ui.commands.ConvertToGloopObject", Map.of(ADD + ".type", "long"));
		editor.doSave(null);
		assertEquals("enabled:boolean,firstName:string,age:long", saved());

		select("age");
		Workbench.run("org.eclipse.ui.edit.delete", Map.of());
		editor.doSave(null);
		assertEquals("enabled:boolean,firstName:string", saved());
		// After the last save nothing is left unsaved.
		assertFalse(editor.isDirty());
	}

	@Test
	public void pasteLeavesAModelFileThatDoesNotParseAsItIs() throws Exception {
		open();
		select("age");
		Workbench.run("org.eclipse.ui.edit.copy", Map.of());
		// Truncated JSON that does not parse; the paste into its editor must leave it unchanged.
		String broken = "{\"name\":\"Broken\",\"properties\":[{\"name\":";
		file = Workbench.file("api/Broken.model", broken);
		editor = assertInstanceOf(GloopModelEditor.class, Workbench.open(file));
		Workbench.focus(editor.getGloopModelViewer().getTree());
		Workbench.run("org.eclipse.ui.edit.paste", Map.of());
		// The editor stays clean and the file keeps its exact broken text.
		assertFalse(editor.isDirty());
		assertEquals(broken, Workbench.read(file));
	}

	@Test
	public void copyAsJsonUndoCutAndPaste() throws Exception {
		open();
		select("age");
		String json = copiedAs("json");
		// Whitespace is removed so only the content counts: a property with no value copies as a
		// null field.
		assertEquals("{\"age\":null}", json.replaceAll("\\s", ""));

		Workbench.run("org.eclipse.ui.edit.delete", Map.of());
		editor.doSave(null);
		assertEquals("firstName:string", saved());
		// Undo restores the deleted age in its old place and with its old type.
		Workbench.run("org.eclipse.ui.edit.undo", Map.of());
		editor.doSave(null);
		assertEquals("firstName:string,age:integer", saved());

		select("age");
		// Cut removes age; pasting with firstName selected puts it back after firstName.
		Workbench.run("org.eclipse.ui.edit.cut", Map.of());
		editor.doSave(null);
		assertEquals("firstName:string", saved());
		select("firstName");
		Workbench.run("org.eclipse.ui.edit.paste", Map.of());
		editor.doSave(null);
		assertEquals("firstName:string,age:integer", saved());
	}

	@Test
	public void addedPropertyWhoseNameIsRefusedKeepsUniqueName() throws Exception {
		open();
		select("age");
		// The first added property, placed after age, keeps its default name because firstName is
		// taken.
		Workbench.run(ADD, Map.of(ADD + ".type", "string"));
		Workbench.type("firstName");
		select("age");
		// The second one is also placed right after age, ahead of the first, and gets the next
		// free name: the saved order reads age, property1, property.
		Workbench.run(ADD, Map.of(ADD + ".type", "string"));
		Workbench.type("firstName");
		editor.doSave(null);
		assertEquals("firstName:string,age:integer,property1:string,property:string", saved());
	}

	@Test
	public void choicesSetThroughPropertySourceAreSaved() throws Exception {
		open();
		// Built directly instead of through the Properties view; sharing the editor's undo manager
		// routes the change through the editor.
		GloopObjectPropertySource source = new GloopObjectPropertySource();
		source.setUndoManager(editor.getAdapter(UndoManager.class));
		// Property 0 is firstName, a string, which is why the read-back is cast to GloopString.
		source.setSource(editor.getGloopModelViewer().getGloopModel().getProperties().get(0));
		// as the Choices cell editor gives them
		source.setPropertyValue("choices", List.of("red", "green"));
		editor.doSave(null);
		GloopString firstName = (GloopString) GloopModel.unmarshall(Workbench.read(file), null).getGloopProperties().get(0);
		assertEquals(List.of("red", "green"), firstName.getChoices());
	}

	@Test
	public void copyAsXmlOfAnEmptyProperty() throws Exception {
		open();
		select("age");
		String xml = copiedAs("xml");
		// Exact match, including the newline and two-space indent: the empty property becomes a
		// self-closed element inside a copy element.
		assertEquals("<copy>\n  <age/>\n</copy>", xml);
	}

	@Test
	public void renameToKeywordOrExistingNameIsRefused() throws Exception {
		open();
		select("age");
		Workbench.run("org.eclipse.ui.edit.rename", Map.of());
		// Rename opens an inline Text editor that takes the focus.
		assertInstanceOf(Text.class, Display.getCurrent().getFocusControl());
		// $gloopIndex is refused as a name; the later firstName is refused because another
		// property already has it.
		Workbench.type("$gloopIndex");
		select("age");
		Workbench.run("org.eclipse.ui.edit.rename", Map.of());
		Workbench.type("firstName");
		assertFalse(editor.isDirty());
		// Neither rename reached the model: the editor stays clean and the tree shows the original
		// names in order.
		assertEquals("firstName,age", shown(editor.getGloopModelViewer().getViewer()));
	}
}
