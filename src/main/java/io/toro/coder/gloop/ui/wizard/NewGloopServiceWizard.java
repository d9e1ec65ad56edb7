/*
 * Runs a one-page wizard that writes a new .gloop service file, holding either a blank service or
 * a copy of an existing service file renamed to the chosen name. performFinish reads the source
 * choice from the source page, builds the service, marshals it to text and passes it to the
 * inherited createFile with the chosen location and the open flag. The built service and its
 * namespace are kept in fields for callers to read after finishing; each stays null until a finish
 * gets that far.
 */
package io.toro.coder.gloop.ui.wizard;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.ui.wizard.NewGloopServiceWizardSourcePage.Source;
import io.toro.coder.integrate.ui.resource.AbstractNewFileWizard;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.service.AbstractGloopService;
import io.toro.gloop.service.GloopService;

import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.IWizardPage;

public class NewGloopServiceWizard extends AbstractNewFileWizard {
	private NewGloopServiceWizardSourcePage sourcePage;
	private AbstractGloopService gloopService;
	private String gloopServiceNamespace;
	/**
	 * Handed to createFile; true by default, so setOpen must be called before finishing to change
	 * it.
	 */
	private boolean open = true;
	
	public NewGloopServiceWizard() {
		super("New Gloop Service", CoderUIPlugin.getImageDescriptor(Images.GLOOP_SERVICE_WIZARD));
	}
	
	@Override
	public void addPages() {
		addPage(sourcePage = new NewGloopServiceWizardSourcePage());
	}
	
	@Override
	public boolean canFinish() {
		// Finishing needs a complete current page with no page after it; with no current page,
		// finishing is allowed.
		IWizardPage currentPage = getContainer().getCurrentPage();
		
		if (currentPage != null) {
			if (!currentPage.isPageComplete() || getNextPage(currentPage) != null)
				return false;
			
			return true;
		}
		
		return true;
	}
	
	@Override
	public boolean performFinish() {
		Source selectedSource = sourcePage.getSelectedSource();
		
		// Any other source returns false, which keeps the wizard open.
		if (selectedSource == Source.NONE)
			return createNewGloopService();
		else if (selectedSource == Source.EXISTING_GLOOP_SERVICE)
			return createGloopServiceFromExistingFile();
		else 
			return false;
	}
	
	public AbstractGloopService getGloopService() {
		return gloopService;
	}
	
	public void setOpen(boolean open) {
		this.open = open;
	}
	
	public boolean isOpen() {
		return open;
	}
	
	public String getGloopServiceNamespace() {
		return gloopServiceNamespace;
	}
	
	private boolean createNewGloopService() {
		gloopService = new GloopService(sourcePage.getGloopServiceName());
		return createGloopServiceFile(gloopService.marshall());
	}

	private boolean createGloopServiceFromExistingFile() {
		String sourcePath = sourcePage.getSourcePath();
		// A null reader from the inherited getInputStream creates nothing, and finish returns
		// false.
		InputStreamReader input = getInputStream(sourcePath);
		
		if (input != null) {
			try {
				this.gloopService = AbstractGloopService.unmarshall(input);
				// Gives the loaded service the typed name so the copy does not keep the source
				// file's name.
				this.gloopService.setName(sourcePage.getGloopServiceName());
				return createGloopServiceFile(this.gloopService.marshall());
			} catch (Exception e) {
				ErrorDialog.openError(getShell(), "Error", String.format("Error retrieving gloop service file '%s'", sourcePath), 
						ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e));
			} finally {
				// The reader is closed on success and on failure alike; an error while closing is
				// only printed.
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	private boolean createGloopServiceFile(String content) {
		// For example, location "a/b" and name "Svc" give getNamespace("a/b/Svc"). The namespace
		// is stored before createFile runs, so it is set even if creating the file then fails.
		gloopServiceNamespace = CoderResourceUtil.getNamespace(sourcePage.getLocation() + "/" + sourcePage.getGloopServiceName());
		return createFile(content, sourcePage.getGloopServiceName(), "gloop", sourcePage.getLocation(), open);
	}
}
