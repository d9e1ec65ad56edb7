package io.toro.coder.ui.wizard;

import io.toro.coder.integrate.ui.resource.AbstractNewFileWizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * A page of TORO Coder's wizards: a subclass makes its control in {@link #createPage(Composite)} and reports its
 * problem with {@link #updateErrorMessage(String)}, which also decides whether the page is complete.
 */
public abstract class AbstractCoderWizardPage extends WizardPage
{
	protected AbstractCoderWizardPage(String pageName, String title, String description)
	{
		// No image is passed, so JFace shows the wizard's default page image.
		super(pageName, title, null);
		setDescription(description);
	}

	@Override
	public void createControl(Composite parent)
	{
		setControl(createPage(parent));
	}

	/**
	 * @return the control of the page, made in parent
	 */
	protected abstract Composite createPage(Composite parent);

	/**
	 * @return the wizard of this page
	 */
	protected AbstractNewFileWizard getCoderWizard()
	{
		// This throws ClassCastException if the page belongs to another kind of wizard, and gives
		// null before the page is added to one.
		return (AbstractNewFileWizard) getWizard();
	}

	/**
	 * Shows message as the error of the page, which is complete only without one
	 *
	 * @param message the error, null when there is none
	 */
	protected void updateErrorMessage(String message)
	{
		setErrorMessage(message);
		// Only null completes the page; an empty string still counts as an error.
		setPageComplete(message == null);
	}
}
