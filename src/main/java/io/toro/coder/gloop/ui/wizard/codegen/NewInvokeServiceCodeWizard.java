/*
 * Three-page wizard that fetches generated invoker code for the selected file and lets the user
 * either copy it or write it to a new file. init derives a default class name from the selected
 * file's namespace. Moving past the code-type page passes the chosen type to the code page.
 * Finishing on the new-file page copies the displayed code, prepends a package declaration derived
 * from the target location, renames the first matching class declaration, and creates the file.
 * Finishing from the code page writes nothing.
 */
package io.toro.coder.gloop.ui.wizard.codegen;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.ui.resource.AbstractNewFileWizard;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.statushandlers.StatusManager;

public class NewInvokeServiceCodeWizard extends AbstractNewFileWizard
{
	private String namespace;

	private NewInvokeServiceCodeWizardCodeTypePage codeTypePage;
	private NewInvokeServiceCodeWizardCodePage codePage;
	private NewInvokeServiceCodeWizardNewFilePage newFilePage;

	public NewInvokeServiceCodeWizard(String title, ImageDescriptor imageDescriptor)
	{
		super(title, imageDescriptor);
	}

	public static NewInvokeServiceCodeWizard createInvokeGloopCodeWizard()
	{
		NewInvokeServiceCodeWizard wizard = new NewInvokeServiceCodeWizard("Invoke Gloop Code Generator",
				CoderUIPlugin.getImageDescriptor(Images.GLOOP_SERVICE_WIZARD));
		return wizard;
	}

	public static NewInvokeServiceCodeWizard createInvokeFluxCodeWizard()
	{
		NewInvokeServiceCodeWizard wizard = new NewInvokeServiceCodeWizard("Invoke Flux Code Generator",
				CoderUIPlugin.getImageDescriptor(Images.FLUX));
		return wizard;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		super.init(workbench, selection);

		// With no selected file, an empty path is used and the namespace is derived from that.
		IPath filePath = getSelectedFile().map(file -> file.getFullPath()).orElse(new Path(""));

		codeTypePage = new NewInvokeServiceCodeWizardCodeTypePage();
		codePage = new NewInvokeServiceCodeWizardCodePage();
		newFilePage = new NewInvokeServiceCodeWizardNewFilePage();

		namespace = CoderResourceUtil.getNamespace(filePath);
		// Dots become underscores, followed by "Invoker". For example, namespace "a.b.Svc" gives
		// "a_b_SvcInvoker".
		String className = new StringBuilder(namespace.replaceAll("\\.", "_")).append("Invoker").toString();

		newFilePage.setFileName(className);
	}

	@Override
	public void addPages()
	{
		addPage(codeTypePage);
		addPage(codePage);
		addPage(newFilePage);
	}

	@Override
	public boolean canFinish()
	{
		IWizardPage currentPage = getContainer().getCurrentPage();
		// Finish is available on the code page, for copy-only use, or on the new-file page once it
		// is complete. It is never available on the code-type page.
		if (currentPage == codePage || (currentPage == newFilePage && newFilePage.isPageComplete()))
			return true;

		return false;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page)
	{
		if (page == codeTypePage)
		{
			// The type is handed over before the page is shown, so that the code page's setVisible
			// can regenerate when the type has changed.
			codePage.setType(codeTypePage.getSelectedType());
			return codePage;
		}

		if (page == codePage)
		{
			return newFilePage;
		}

		// Returning null ends navigation after the new-file page.
		return null;
	}

	@Override
	public boolean performFinish()
	{
		IWizardPage currentPage = getContainer().getCurrentPage();
		// Finishing from any other page closes the wizard without creating a file.
		if (currentPage != newFilePage)
			return true;

		// Works on a copy, so the package and class rewrites leave the viewer's document
		// untouched.
		IDocument document = new Document(codePage.getDocument().get());
		return generateFile(codeTypePage.getSelectedType(), document);
	}

	private boolean generateFile(NewInvokeServiceCodeWizardCodeTypePage.Type type, IDocument document)
	{
		// If refactoring fails, the error has already been shown and no file is created.
		if (!refactorDocument(type, document))
			return false;

		return createFile(document.get(), newFilePage.getFilename(), newFilePage.getFileExtension(), newFilePage.getLocation());
	}

	private boolean refactorDocument(NewInvokeServiceCodeWizardCodeTypePage.Type type, IDocument document)
	{
		try
		{
			FindReplaceDocumentAdapter documentAdapter = new FindReplaceDocumentAdapter(document);

			// Types other than JAVA and GROOVY are left unchanged and still count as success.
			if (type == NewInvokeServiceCodeWizardCodeTypePage.Type.JAVA)
			{
				refactorPackageDeclaration(document, true);
				refactorClassName(documentAdapter, "public class ");
			}
			else if (type == NewInvokeServiceCodeWizardCodeTypePage.Type.GROOVY)
			{
				refactorPackageDeclaration(document, false);
				refactorClassName(documentAdapter, "class ");
			}

			return true;
		}
		catch (BadLocationException e)
		{
			StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to refactor generated source", e), StatusManager.SHOW);
			return false;
		}
	}

	/**
	 * Prepends a package line taken from the target location's namespace. For example, "acme.util"
	 * gives "package acme.util;\n\n" for Java, or the same line without the semicolon for Groovy.
	 * When the namespace is blank, nothing is added.
	 */
	private void refactorPackageDeclaration(IDocument document, boolean appendSemiColon) throws BadLocationException
	{
		String packageName = CoderResourceUtil.getNamespace(newFilePage.getLocation());
		if (StringUtils.isNotBlank(packageName))
		{
			String declaration = new StringBuilder("package ").append(CoderResourceUtil.getNamespace(newFilePage.getLocation()))
					.toString();

			if (appendSemiColon)
				declaration += ";";

			declaration += "\n\n";

			// Inserting at offset 0 places the declaration before all existing text.
			document.replace(0, 0, declaration);
		}
	}

	private void refactorClassName(FindReplaceDocumentAdapter documentAdapter, String classKeyword) throws BadLocationException
	{
		// Matches a word-character identifier, exactly one space, then "{". The find call searches
		// forward from offset 0, case-sensitive, not whole-word, as a regular expression.
		String regex = "([\\w\\_]+)([ ])\\{";
		IRegion classNameRegion = documentAdapter.find(0, classKeyword + regex, true, true, false, true);

		if (classNameRegion != null)
		{
			String replacement = String.format("%s%s {", classKeyword, newFilePage.getFilename());
			// Replaces the last match found. For example, "public class Foo {" becomes "public
			// class MyInvoker {". If nothing matched, the generated name is kept.
			documentAdapter.replace(replacement, true);
		}
	}
}
