/*
 * Wizard page that shows invoker code generated by the Integrate server for the wizard's selected
 * file, in a read-only Groovy viewer with a copy button and a context menu. When the page is shown
 * and generateCode is set, it sends a GET to the coder API. The path is built from the file's
 * package name, its extension and a command chosen by the code type, and the namespace is sent as
 * the "name" parameter. The request runs as a UI job, and the page displays either the returned
 * message or an error. generateCode starts true, is cleared after each completed attempt, and is
 * set again only when setType receives a different type.
 */
package io.toro.coder.gloop.ui.wizard.codegen;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.ui.wizard.codegen.NewInvokeServiceCodeWizardCodeTypePage.Type;
import io.toro.coder.groovy.ui.viewer.GroovyScriptViewerFactory;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.http.APIResponse;
import io.toro.coder.integrate.api.http.CoderHttpClient;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;

import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.console.actions.TextViewerAction;
import org.eclipse.ui.internal.console.ConsoleMessages;
import org.eclipse.ui.internal.console.ConsoleResourceBundleMessages;
import org.eclipse.ui.internal.console.IConsoleHelpContextIds;
import org.eclipse.ui.texteditor.FindReplaceAction;

public class NewInvokeServiceCodeWizardCodePage extends AbstractCoderWizardPage
{
	private SourceViewer sourceViewer;
	private Type type;


	/**
	 * Starts the asynchronous request, hands its future to the base job, then blocks until the
	 * response arrives and returns it as the job result.
	 */
	private class ExecuteCommandJob extends FutureCoderJob<CoderHttpResponse<APIResponse>>
	{
		private CoderHttpClient httpClient;

		public ExecuteCommandJob(CoderHttpClient httpClient)
		{
			this.httpClient = httpClient;
		}

		@Override
		public CoderHttpResponse<APIResponse> executeJob(IProgressMonitor monitor) throws Exception
		{
			CompletableFuture<CoderHttpResponse<APIResponse>> futureResponse = httpClient.executeAsync(APIResponse.class);
			setFuture(futureResponse);
			return futureResponse.get();
		}
	}

	/**
	 * True while the shown code does not yet match the current type and must be fetched on the
	 * next showing.
	 */
	private boolean generateCode = true;

	public NewInvokeServiceCodeWizardCodePage()
	{
		super("Code Page", "Generated Code", "Copy source to clipboard or create a Groovy class file.");
	}

	@Override
	protected Composite createPage(Composite parent)
	{
		Composite container = CompositeBuilder //
				.newComposite(parent, SWT.NONE)
				.layout(GridLayoutFactory.fillDefaults().create())
				.build();

		// Read-only viewer, given the ruler background color.
		sourceViewer = GroovyScriptViewerFactory.make(container, SWT.V_SCROLL | SWT.H_SCROLL, true, false, false, null, "");
		sourceViewer.getTextWidget().setBackground(CoderUIPlugin.getColor("CODER_COLOR_RULER_BG"));
		sourceViewer.setEditable(false);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sourceViewer.getControl());

		ButtonBuilder.newButton(container, SWT.PUSH)
				.text("Copy to clipboard")
				.selectionListener((ISelectionListener) e -> {
					// A clipboard is created per click and disposed right after use. The whole
					// document is copied, not the current selection.
					Clipboard clipboard = new Clipboard(Display.getCurrent());
					ClipboardUtil.setContents(clipboard, Arrays.asList(new Object[] { getDocument().get() }),
							Arrays.asList(new Transfer[] { TextTransfer.getInstance() }));
					clipboard.dispose();
				})
				.build();

		createActions();

		return container;
	}

	public void setSourceText(String sourceText)
	{
		sourceViewer.getDocument().set(sourceText);
	}

	public IDocument getDocument()
	{
		return sourceViewer.getDocument();
	}

	/**
	 * Once the flag is false, it becomes true again only if the type changed. If it is already
	 * true, it stays true. For example, after JAVA has been generated, going back and picking JAVA
	 * again sends no request, but picking GROOVY does.
	 */
	public void setType(Type type)
	{
		if (!generateCode)
			generateCode = type != this.type;

		this.type = type;
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);

		// Generation runs after the page has been shown, whenever the flag is set.
		if (generateCode)
			generateCode(type);
	}

	/**
	 * Builds a context menu with find/replace, select all and copy. Copy is refreshed on selection
	 * changes and find/replace on text changes.
	 */
	private void createActions()
	{
		final TextViewerAction copyAction = new TextViewerAction(sourceViewer, ITextOperationTarget.COPY);
		copyAction.configureAction(ConsoleMessages.TextConsolePage_CopyText, ConsoleMessages.TextConsolePage_CopyDescrip,
				ConsoleMessages.TextConsolePage_CopyDescrip);
		copyAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		copyAction.setActionDefinitionId(ActionFactory.COPY.getCommandId());

		TextViewerAction selectAllAction = new TextViewerAction(sourceViewer, ITextOperationTarget.SELECT_ALL);
		selectAllAction.configureAction(ConsoleMessages.TextConsolePage_SelectAllText,
				ConsoleMessages.TextConsolePage_SelectAllDescrip, ConsoleMessages.TextConsolePage_SelectAllDescrip);
		selectAllAction.setActionDefinitionId(ActionFactory.SELECT_ALL.getCommandId());
		PlatformUI.getWorkbench().getHelpSystem().setHelp(selectAllAction, IConsoleHelpContextIds.CONSOLE_SELECT_ALL_ACTION);

		ResourceBundle bundle = ConsoleResourceBundleMessages.getBundle();
		final FindReplaceAction findReplaceAction = new FindReplaceAction(bundle, "find_replace_action_",
				sourceViewer.getControl().getShell(), sourceViewer.getFindReplaceTarget());

		sourceViewer.addSelectionChangedListener(e -> copyAction.update());
		sourceViewer.addTextListener(e -> findReplaceAction.update());

		MenuManager menuManager = new MenuManager();
		menuManager.add(findReplaceAction);
		menuManager.add(selectAllAction);
		menuManager.add(copyAction);

		Menu menu = menuManager.createContextMenu(sourceViewer.getTextWidget());
		sourceViewer.getTextWidget().setMenu(menu);
	}

	private void generateCode(Type type)
	{
		Optional<IntegrateInstance> integrateInstance = getCoderWizard().getIntegrateInstance();
		// The early returns below leave both the text and the flag untouched, so the next showing
		// tries again.
		if (!integrateInstance.isPresent())
		{
			updateErrorMessage("No Integrate Instance selected");
			return;
		}

		Optional<IFile> file = getCoderWizard().getSelectedFile();
		if (!file.isPresent())
		{
			updateErrorMessage("No file selected");
			return;
		}

		String packageName = CoderResourceUtil.getIntegratePackageName(file.get().getFullPath());
		String serviceType = file.get().getFileExtension();
		String namespace = CoderResourceUtil.getNamespace(file.get().getFullPath());

		// The request path is command/<package>/<extension>/<command>, with ?name=<namespace>,
		// asking for a JSON response.
		CoderHttpClient httpClient = getCoderWizard().getHttpService().from(integrateInstance.get())
				.url(url -> url.withCoderApi().paths("command", packageName, serviceType, getCommand(type))
						.param("name", namespace));
		httpClient.get().acceptJSON();

		ExecuteCommandJob job = new ExecuteCommandJob(httpClient);
		CoderUIJobRunner.getInstance().runUIJob("Generating Code", getShell(), job, true);

		// The job result is read immediately after the run. Null content means no response body
		// was parsed, so the HTTP status message is shown instead.
		if (job.getResult().getContent() != null)
		{
			APIResponse response = job.getResult().getContent();
			if (response.isOk())
			{
				setSourceText(response.getMessage());
				updateErrorMessage(null);
			}
			else
			{
				setSourceText("");
				updateErrorMessage(response.getMessage());
			}
		}
		else
		{
			setSourceText("");
			updateErrorMessage(new StringBuilder("Failed to generate code, ").append(job.getResult().getStatusMessage()).toString());
		}

		// The flag is cleared after both success and server errors, so a failed call is not
		// retried until the type changes.
		generateCode = false;
	}

	/**
	 * Any type other than GROOVY or JAVA, including null, gives an empty command path segment.
	 */
	private String getCommand(Type type)
	{
		if (type == Type.GROOVY)
			return "genGroovyInvokeCode";
		else if (type == Type.JAVA)
			return "genJavaInvokeCode";

		return "";
	}
}
