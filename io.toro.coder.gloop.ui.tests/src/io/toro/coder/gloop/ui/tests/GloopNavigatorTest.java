/*
 * Checks the perspective's view layout and the CoderNavigator's content within it. setUp writes a
 * .gloop service (later read at examples/code/hello/Hello.gloop) and a Groovy class with two
 * static methods under core/code/io/toro/integrate of project integrate. The tests walk the
 * navigator's content provider from the project down to the class's service group and methods,
 * select nodes to check command enablement and clipboard text, read help contexts, and type into
 * the navigator's search field. navigator() shows the perspective and view, refreshes and settles,
 * so tests call it before touching the viewer.
 */
package io.toro.coder.gloop.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.ui.help.GloopHelpContexts;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.navigator.CoderNavigator;
import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.gloop.develop.model.GloopServiceGroup;
import io.toro.gloop.develop.model.GloopServiceMetadata;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Gloop perspective and the Coder Navigator's Gloop content, search filter and core service commands. */
class GloopNavigatorTest {

	private static final String PERSPECTIVE = "io.toro.coder.gloop.ui.perspective.GloopPerspective";
	private static final String NAVIGATOR = "io.toro.coder.ui.navigator.CoderNavigator";

	/**
	 * The project that holds both the service file and the core folders.
	 */
	private IProject project;
	private IFile groovy;

	@BeforeEach
	void setUp() throws Exception {
		// Service Hello with a single string input called name, which the navigator later shows as
		// one child of the file.
		Workbench.file("hello/Hello.gloop", "{\"type\":\"gloop\",\"name\":\"Hello\",\"input\":{\"name\":\"input\",\"properties\":"
			+ "[{\"name\":\"name\",\"type\":\"string\"}]},\"output\":{\"name\":\"output\",\"properties\":[]},\"steps\":[]}");
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("integrate");
		IFolder folder = project.getFolder("core/code/io/toro/integrate");
		// Folders are made parent first, one level at a time, and existing ones are skipped,
		// because IFolder.create fails both when its parent is missing and when it already exists.
		for (String path : new String[] { "core", "core/code", "core/code/io", "core/code/io/toro", "core/code/io/toro/integrate" }) {
			if (!project.getFolder(path).exists()) {
				project.getFolder(path).create(true, true, null);
			}
		}
		groovy = folder.getFile("Greeter.groovy");
		// Created only once; welcome comes before farewell, and the method order asserted later
		// depends on it.
		if (!groovy.exists()) {
			groovy.create(new ByteArrayInputStream(("package io.toro.integrate\n\nclass Greeter {\n\n"
				+ "\tstatic String welcome(String name) {\n\t\t\"Hi $name\"\n\t}\n\n"
				+ "\tstatic String farewell(String name) {\n\t\t\"Bye $name\"\n\t}\n}\n").getBytes(StandardCharsets.UTF_8)), true, null);
		}
	}

	@AfterEach
	void tearDown() {
		Workbench.page().closeAllEditors(false);
	}

	@Test
	void gloopPerspectiveShowsNavigatorIOMapperAndProperties() throws Exception {
		// showPerspective returns the page that now shows the perspective, whose id and views are
		// then checked.
		IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective(PERSPECTIVE,
			PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		Workbench.settle();
		assertEquals(PERSPECTIVE, page.getPerspective().getId());
		assertInstanceOf(CoderNavigator.class, page.findView(NAVIGATOR));
		assertNotNull(page.findView(IPageLayout.ID_PROP_SHEET));
		assertNotNull(page.findViewReference("io.toro.coder.gloop.ui.serviceviewer.IOView"));
		assertNotNull(page.findViewReference("io.toro.coder.gloop.ui.mapper.MapperView"));
	}

	@Test
	void navigatorShowsGloopAndCoreServicesAndCopiesCoreServicePath() throws Exception {
		CoderNavigator navigator = navigator();
		CommonViewer viewer = navigator.getCommonViewer();
		ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();

		// The .gloop file shows its service
		IFile gloop = project.getFile("examples/code/hello/Hello.gloop");
		// The service's child under its file is named by its folder path and service name:
		// hello.Hello.
		Object[] gloopChildren = content.getChildren(gloop);
		assertEquals(1, gloopChildren.length);
		assertEquals("hello.Hello", ((GloopServiceMetadata) gloopChildren[0]).getName());

		// The core package shows its services: folders down to the service group and its methods
		List<Object> path = new ArrayList<>(List.of(project, project.getFolder("core")));
		// Under core, the code folder is found by the label services.
		Object services = child(content, project.getFolder("core"), "services");
		path.add(services);
		Object parent = services;
		for (String name : new String[] { "io", "toro", "integrate" }) {
			parent = child(content, parent, name);
			path.add(parent);
		}
		GloopServiceGroup group = (GloopServiceGroup) child(content, parent, "Greeter");
		// The group gives its fully qualified class name, built from the package folders and the
		// class name.
		assertEquals("io.toro.integrate.Greeter", group.getServiceGroupClassName());
		List<String> methods = Arrays.stream(content.getChildren(group))
			.map(method -> ((GloopCodeServiceMetadata) method).getMethodName()).toList();
		// Children follow the source order of the methods.
		assertEquals(List.of("welcome", "farewell"), methods);
		GloopCodeServiceMetadata welcome = group.getMethods().get(0);
		path.add(group);
		path.add(welcome);

		// Copy Core Service Path of the selected method; Open Core Service Javadoc is enabled for it
		viewer.setSelection(new TreeSelection(new TreePath(path.toArray())), true);
		Workbench.settle();
		Workbench.run("io.toro.coder.gloop.ui.commands.CopyCoreServicePath", Map.of());
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		String copied = (String) clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		// Only the prefix up to the opening parenthesis and the space after it is checked; the
		// rest of the text is left open.
		assertTrue(copied.startsWith("io.toro.integrate.Greeter.welcome( "), copied);
		assertTrue(command("io.toro.coder.gloop.ui.commands.OpenCoreServiceJavadoc").isEnabled());

		// ... but not for a Gloop service of another package
		viewer.setSelection(new TreeSelection(new TreePath(new Object[] { project, project.getFolder("examples"),
			project.getFolder("examples/code"), project.getFolder("examples/code/hello"), gloop, gloopChildren[0] })), true);
		Workbench.settle();
		assertFalse(command("io.toro.coder.gloop.ui.commands.OpenCoreServiceJavadoc").isEnabled());
	}

	@Test
	void copyReferenceNamespaceOnlyWhereAReferenceAdapterAnswers() throws Exception {
		String copyReferenceNamespace = "io.toro.coder.gloop.ui.commands.CopyReferenceNamespace";
		// A .model file has nothing to copy a reference namespace from, so the command stays
		// disabled.
		IFile model = Workbench.file("hello/Person.model", "{\"name\":\"Person\",\"properties\":[]}");
		navigator().getCommonViewer().setSelection(new StructuredSelection(model), true);
		Workbench.settle();
		assertFalse(command(copyReferenceNamespace).isEnabled());

		// an invoke step in the service editor's step tree copies the namespace of the service it invokes
		IEditorPart editor = Workbench.open(Workbench.file("hello/Caller.gloop", "{\"type\":\"gloop\",\"name\":\"Caller\","
			+ "\"steps\":[{\"type\":\"invokeGloop\",\"service\":\"hello.Hello\"}]}"));
		GloopServiceViewer steps = editor.getAdapter(GloopServiceViewer.class);
		// The first step is the invoke step; the tree takes the focus so the command is enabled
		// against it.
		steps.getViewer().setSelection(new StructuredSelection(editor.getAdapter(GloopServiceObservable.class).getSteps().get(0)));
		Workbench.focus(steps.getTree());
		assertTrue(command(copyReferenceNamespace).isEnabled());
		Workbench.run(copyReferenceNamespace, Map.of());
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		// The copied namespace is the invoked service's name, hello.Hello.
		assertEquals("hello.Hello", clipboard.getContents(TextTransfer.getInstance()));
		clipboard.dispose();
	}

	@Test
	void helpFollowsTheSelectedGloopFile() throws Exception {
		CoderNavigator navigator = navigator();
		navigator.getCommonViewer().setSelection(
			new StructuredSelection(project.getFile("examples/code/hello/Hello.gloop")), true);
		Workbench.settle();
		// The navigator's help context provider is asked for the viewer control, and the text is
		// compared with that of the registered context.
		IContext context = navigator.getAdapter(IContextProvider.class).getContext(navigator.getCommonViewer().getControl());
		assertNotNull(context);
		assertEquals(HelpSystem.getContext(GloopHelpContexts.NAVIGATOR_GLOOP_FILE).getText(), context.getText());
	}

	@Test
	void searchKeepsOnlyMatchingServices() throws Exception {
		CoderNavigator navigator = navigator();
		// The search field is taken as the first child of the viewer control's grandparent; this
		// cast fails if the navigator's layout changes.
		Composite container = navigator.getCommonViewer().getControl().getParent().getParent();
		Text search = (Text) container.getChildren()[0];

		search.setText("welcome");
		waitForSearch();
		// labels walks the whole created tree, so matches at any depth count.
		List<String> labels = labels(navigator.getCommonViewer().getTree().getItems());
		assertTrue(labels.stream().anyMatch(label -> label.startsWith("welcome(")), labels.toString());
		assertFalse(labels.stream().anyMatch(label -> label.startsWith("farewell(")), labels.toString());
		// The Hello service's label also starts with its name and a parenthesis, and it does not
		// match welcome.
		assertFalse(labels.stream().anyMatch(label -> label.startsWith("Hello(")), labels.toString());

		// The Gloop filter matches service groups by their class name
		search.setText("io.toro.integrate.greeter");
		waitForSearch();
		labels = labels(navigator.getCommonViewer().getTree().getItems());
		assertTrue(labels.contains("Greeter"), labels.toString());
		assertFalse(labels.stream().anyMatch(label -> label.startsWith("welcome(")), labels.toString());

		// Clearing the search brings the full tree back for later tests.
		search.setText("");
		waitForSearch();
	}

	private static CoderNavigator navigator() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().showPerspective(PERSPECTIVE,
			PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		CoderNavigator navigator = (CoderNavigator) page.showView(NAVIGATOR);
		page.activate(navigator);
		// A refresh makes the navigator pick up files that setUp wrote since the view last read
		// its content.
		navigator.getCommonViewer().refresh();
		Workbench.settle();
		return navigator;
	}

	private static Object child(ITreeContentProvider content, Object parent, String label) {
		for (Object child : content.getChildren(parent)) {
			// Only service groups and CoderResources have names here; any other child yields null
			// and never matches.
			String name = child instanceof GloopServiceGroup group ? group.getName()
				: child instanceof io.toro.coder.filesystem.api.CoderResource resource ? resource.getName() : null;
			if (label.equals(name)) {
				return child;
			}
		}
		// Listing the children in the message shows what the navigator offered instead.
		throw new AssertionError(label + " not among " + Arrays.toString(content.getChildren(parent)));
	}

	private static Command command(String id) {
		// Enablement is read from the command itself, so it reflects the handler active for the
		// current selection.
		return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(id);
	}

	private static void waitForSearch() {
		// There is no condition to poll, so it always settles for the full 800 ms.
		long end = System.currentTimeMillis() + 800;
		while (System.currentTimeMillis() < end) {
			Workbench.settle();
		}
	}

	/**
	 * Depth first, each parent before its children; only items the tree has created are listed.
	 */
	private static List<String> labels(TreeItem[] items) {
		List<String> labels = new ArrayList<>();
		for (TreeItem item : items) {
			labels.add(item.getText());
			labels.addAll(labels(item.getItems()));
		}
		return labels;
	}
}
