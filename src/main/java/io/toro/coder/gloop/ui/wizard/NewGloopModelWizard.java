/*
 * Builds a Gloop model through an Eclipse wizard from a chosen source: a blank model, an existing
 * model file, pasted JSON, XML or YAML, or a JSON or XML schema sent to a server command. The
 * source page supplies the source, name and location, and getNextPage sends only the JSON, XML and
 * YAML sources on to their markup page. performFinish branches on the selected source. The local
 * sources end in createModelFile, which keeps a clone for getModel and the computed path for
 * getModelPath. The schema sources post to the server in a background job and then refresh the
 * target folder. The setters must run before addPages, which copies their values into the source
 * page.
 */
package io.toro.coder.gloop.ui.wizard;

import static io.toro.coder.core.util.ExceptionUtil.createMultiStatus;
import static io.toro.coder.filesystem.resources.CoderResourceUtil.getIntegratePackageName;
import static io.toro.coder.filesystem.resources.CoderResourceUtil.getPathFromIntegratePackage;
import static org.apache.commons.lang3.StringUtils.defaultIfEmpty;

import com.google.common.io.CharStreams;

import io.toro.coder.gloop.ui.wizard.NewGloopModelWizardSourcePage.Source;
import io.toro.coder.integrate.api.http.APIResponse;
import io.toro.coder.integrate.api.http.CoderHttpClient;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.ui.resource.AbstractNewFileWizard;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.gloop.object.property.GloopModel;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewGloopModelWizard extends AbstractNewFileWizard {
	
	private NewGloopModelWizardSourcePage sourcePage;
	private NewGloopModelWizardJsonPage jsonPage;
	private NewGloopModelWizardXmlPage xmlPage;
	private NewGloopModelWizardYamlPage yamlPage;
	
	private boolean limitToSelectedIntegrateInstance;
	/**
	 * When false, addPages hides the schema sources and makes the location fixed, and
	 * createModelFile skips writing, so the caller reads the result through getModel.
	 */
	private boolean createFile=true;
	private boolean openOnCreation=true;
	/**
	 * Only createModelFile sets this, so it stays null after a schema generation and getModel is
	 * then empty.
	 */
	private GloopModel model;
	
	private final Set<Source> excludedSources;
	/**
	 * Stays an empty path until a finish computes the real target.
	 */
	private IPath modelPath = new Path("");

	public NewGloopModelWizard() {
		super("New Gloop Model(s)", CoderUIPlugin.getImageDescriptor(Images.GLOOP_MODEL_WIZARD));
		excludedSources = new HashSet<>();
	}

	@Override
	public void addPages() {
		addPage(sourcePage = new NewGloopModelWizardSourcePage());
		addPage(jsonPage = new NewGloopModelWizardJsonPage());
		addPage(xmlPage = new NewGloopModelWizardXmlPage());
		addPage(yamlPage = new NewGloopModelWizardYamlPage());
		sourcePage.setLimitToSelectedIntegrateInstance(limitToSelectedIntegrateInstance);
		sourcePage.setEditableLocation(createFile);
		// The schema sources write files through the server and never set model, so they are
		// hidden when no file is to be created.
		if(!createFile) {
			sourcePage.excludeSources(Source.JSON_SCHEMA, Source.XML_SCHEMA);
		}
		// Exclusions are copied once here, so excludeSources or includedSources calls made after
		// addPages do not reach the page.
		sourcePage.excludeSources(excludedSources.toArray(new Source[0]));
	}
	
	@Override
	public boolean canFinish() {
		// Finish is enabled only on a complete page that has no next page. For example, on the
		// source page with JSON selected, getNextPage returns jsonPage, so Finish stays disabled
		// until the JSON page is shown.
		IWizardPage currentPage = getContainer().getCurrentPage();
		if(currentPage != null) {
			if(currentPage.isPageComplete() && getNextPage(currentPage) == null) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// Any page other than the source page, or any other source, yields null, so the markup
		// pages are always last. An empty name is passed on as "model". This also runs from
		// canFinish, so the markup page's name is refreshed there too.
		if(page == sourcePage) {
			Source selectedSource = sourcePage.getSelectedSource();
			if(selectedSource == Source.JSON) {
				jsonPage.setModelName(defaultIfEmpty(sourcePage.getModelName(),"model"));
				return jsonPage;
			}
			else if(selectedSource == Source.XML) {
				xmlPage.setModelName(defaultIfEmpty(sourcePage.getModelName(),"model"));
				return xmlPage;
			}
			else if(selectedSource == Source.YAML) {
				yamlPage.setModelName(defaultIfEmpty(sourcePage.getModelName(),"model"));
				return yamlPage;
			}
		}
		return null;
	}
	
	@Override
	public boolean performFinish() {
		// A source matched by no branch returns false, which keeps the wizard open.
		Source selectedSource = sourcePage.getSelectedSource();
		if(selectedSource == Source.NONE) {
			return createNewGloopModel();
		}else if(selectedSource == Source.EXISTING_MODEL) {
			return createModelFromExistingFile();
		}else if(selectedSource == Source.JSON_SCHEMA) {
			return createFromJsonSchema();
		}else if(selectedSource == Source.XML_SCHEMA) {
			return createFromXmlSchema();
		}
		else if(selectedSource == Source.JSON) {
			return createModelFile(jsonPage.getGloopModel());
		}
		else if(selectedSource == Source.XML) {
			return createModelFile(xmlPage.getGloopModel());
		}
		else if(selectedSource == Source.YAML) {
			return createModelFile(yamlPage.getGloopModel());
		}
		return false;
	}
	
	/**
	 * Backed by a set, so duplicates are ignored.
	 */
	public void excludeSources(Source... sources) {
		Collections.addAll(excludedSources, sources);
	}
	
	public void includedSources(Source... sources) {
		for(Source source : sources) {
			excludedSources.remove(source);
		}
	}
	
	public void setLimitToSelectedIntegrateInstance(boolean limitToSelectedIntegrateInstance) {
		this.limitToSelectedIntegrateInstance = limitToSelectedIntegrateInstance;
	}
	
	public void setOpenOnCreation(boolean openOnCreation) {
		this.openOnCreation = openOnCreation;
	}
	
	public void setCreateFile(boolean createFile) {
		this.createFile = createFile;
	}
	
	public Optional<GloopModel> getModel() {
		return Optional.ofNullable(model);
	}
	
	public IPath getModelPath() {
		return this.modelPath;
	}
	
	private boolean createNewGloopModel() {
		return createModelFile(new GloopModel(sourcePage.getModelName()));
	}

	private boolean createModelFromExistingFile() {
		String sourcePath = sourcePage.getSourcePath();
		// A null reader from getInputStream returns false without any dialog, while a read or
		// parse failure shows an error and also returns false.
		try(InputStreamReader input = getInputStream(sourcePath)){
			if(input != null) {
				GloopModel model = GloopModel.unmarshall(input);
				// The name typed on the source page replaces the name stored in the file.
				model.setName(sourcePage.getModelName());
				return createModelFile(model);
			}
		} catch (Exception e) {
			ErrorDialog.openError(getShell(), "Error", 
					String.format("Error retrieving model file '%s'", sourcePath), createMultiStatus(e.getLocalizedMessage(), e));
		}
		return false;
	}
	
	private boolean createModelFile(GloopModel model) {
		// The clone is what getModel returns, but the original model is the one marshalled. The
		// path is location/name.model, so "proj/code" with "Person" gives
		// "proj/code/Person.model".
		this.model = model.cloneWithReference();
		modelPath = new Path(sourcePage.getLocation()).append(sourcePage.getModelName()).addFileExtension("model");
		if(createFile) {
			return createFile(model.marshall(), sourcePage.getModelName(), "model", sourcePage.getLocation(), openOnCreation);
		}
		return true;
	}
	
	private boolean createFromJsonSchema() {
		return executeWizardCommand("genModelsFromJsonSchema");
	}

	private boolean createFromXmlSchema() {
		return executeWizardCommand("genModelsFromXmlSchema");
	}
	
	private boolean executeWizardCommand(String command) {
		IPath location = new Path(sourcePage.getLocation());
		// The path is predicted as a "model" subfolder, so "pkg/code" with "Order" gives
		// "pkg/code/model/Order.model".
		modelPath = location.append("model").append(sourcePage.getModelName()).addFileExtension("model");
		String targetPath = getPathFromIntegratePackage(location).toString();
		String packageName = getIntegratePackageName(location);
		String sourcePath = sourcePage.getSourcePath();
		// This requires an instance to be registered for the location, since Optional.get throws
		// when none is.
		CoderHttpClient httpClient = getHttpService().from(getIntegrateInstanceStore().getInstanceByLocation(location.toString()).get())
		.url(path -> path.withCoderApi().paths("command", packageName, "gloop", command, targetPath)
				.param("defaultModelName", sourcePage.getModelName()));
		// A URL source is passed to the server as a parameter, a local file is sent as the request body
		if(ValidationUtil.isValidURL(sourcePath)) {
			httpClient.url(url -> url.param("url", sourcePath));
		}else {
			// The whole local file is read into one string. A read failure shows an error and
			// keeps the wizard open.
			try(FileReader reader = new FileReader(sourcePath)) {
				httpClient.bodyString(CharStreams.toString(reader));
			} catch (IOException e) {
				ErrorDialog.openError(getShell(), "Error", 
						String.format("Error retrieving source file '%s'", sourcePath), createMultiStatus(e.getLocalizedMessage(), e));
				return false;
			}
		}
		httpClient.post()
		.acceptJSON();
		ExecuteCommandJob job = new ExecuteCommandJob(httpClient);
		CoderUIJobRunner.getInstance().runUIJob("Generating Gloop Models", getShell(), job, true);
		// Null content means no API response was parsed, so the job's status message is shown and
		// false keeps the wizard open.
		if(job.getResult().getContent() != null) {
			APIResponse response = job.getResult().getContent();
			// There are three outcomes. OK with no log messages shows success. Any log messages,
			// even on a response that is not OK, show the message with warnings and still count as
			// success. Not OK with no log messages is a failure that returns false.
			if(response.isOk() && response.getLogMessages().isEmpty()) {
				MessageDialog.openInformation(getShell(), "Success", response.getMessage());
				refreshAndRevealFolder(location.toString());
			}else {
				if(!response.getLogMessages().isEmpty()) {
					ErrorDialog.openError(getShell(), "Success", response.getMessage(), response.toStatus("Completed with warnings, see details"));
					refreshAndRevealFolder(location.toString());
				}
				else {
					MessageDialog.openError(getShell(), "Error", response.getMessage());
					return false;
				}
			}
		}else {
			ErrorDialog.openError(getShell(), "Error", "Could not generate files", 
					new Status(IStatus.ERROR, "io.toro.coder.gloop.ui", job.getResult().getStatusMessage()));
			return false;
		}
		return true;
	}
	
	/**
	 * The location is looked up as a workspace member path. A missing member is skipped, and a
	 * CoreException from refreshing or revealing is swallowed, so this never fails the finish.
	 */
	private void refreshAndRevealFolder(String location) {
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(location);
		if(resource != null && resource.exists()) {
			try {
				// A deep refresh is needed so that files the server wrote become workspace
				// resources before they are revealed.
				resource.refreshLocal(IResource.DEPTH_INFINITE, null);
				BasicNewResourceWizard.selectAndReveal(resource, workbench.getActiveWorkbenchWindow());
			} catch (CoreException e) {}

		}
	}
	
	/**
	 * The job wraps one asynchronous HTTP call. The future is handed to the base job and then
	 * awaited, so the job's result is the full response or the exception thrown by get.
	 */
	private class ExecuteCommandJob extends FutureCoderJob<CoderHttpResponse<APIResponse>> {

		private CoderHttpClient httpClient;

		public ExecuteCommandJob(CoderHttpClient httpClient) {
			this.httpClient= httpClient;
		}
		
		@Override
		public CoderHttpResponse<APIResponse> executeJob(IProgressMonitor monitor) throws Exception {
			CompletableFuture<CoderHttpResponse<APIResponse>> futureResponse = httpClient.executeAsync(APIResponse.class);
			setFuture(futureResponse);
			return futureResponse.get();
		}
		
	}
}
