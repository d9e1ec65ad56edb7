/*
 * Collects where and how a new Gloop model file will be created: a location and a name, plus a
 * source kind picked from a single-choice table. Each edit to a text field and each table
 * selection runs validate, which sets the page's error message. A selection also rewrites the page
 * description and, through updateLayout, shows the model or schema file chooser only for sources
 * that read a file. The wizard reads the results through the getters, while the exclude/include
 * and setter methods change what createPage and browseWorkspace later do.
 */
package io.toro.coder.gloop.ui.wizard;

import io.toro.coder.integrate.ui.resource.AbstractNewFileWizardPage;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.FileBrowseComposite;
import io.toro.coder.ui.control.UpDownFocusKeyListener;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.ISelectionListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewGloopModelWizardSourcePage extends AbstractNewFileWizardPage {
	/**
	 * Alternating filter pattern and display label for the file chooser; only the existing-model
	 * source uses these, together with the narrower protocol list below.
	 */
	private static String[] MODEL_FILTER = new String[] {"*.model", "Gloop Model (*.model)"};
	/**
	 * URL schemes accepted for an existing model; the schema sources use the chooser's default
	 * protocols instead.
	 */
	private static String[] MODEL_PROTOCOL = new String[] {"http", "https", "file"};
	
	private static String[] XML_SCHEMA_FILTER = new String[] {"*.xsd", "XML Schema (*.xsd)"};
	/**
	 * Adds a catch-all pattern after *.json, so a JSON Schema file with another extension can
	 * still be picked.
	 */
	private static String[] JSON_SCHEMA_FILTER = new String[] {"*.json", "JSON (*.json)", "*.*", "All (*.*)"};
	
	/**
	 * Sources hidden by the table filter; as a set, excluding the same source twice leaves one
	 * entry, and includedSources takes entries out again.
	 */
	private final Set<Source> excludedSources;
	
	/**
	 * Starts as NONE to match the first table selection, which is made before the listener is
	 * attached and so never fires it; becomes UNKNOWN when the selection is emptied.
	 */
	private Source selectedSource = Source.NONE;
	
	private boolean limitToSelectedIntegrateInstance;
	/**
	 * Read only while createPage builds layout data, so it must be set before the page control
	 * exists; when false the location and name rows take no grid space and validate skips their
	 * checks.
	 */
	private boolean editableLocation = true;
	
	private Text locationText;
	private Text nameText;
	private Label fileLbl;
	private FileBrowseComposite fileText;
	
	public NewGloopModelWizardSourcePage() {
		super("Source Page", "New Gloop Model(s)", "Select a source");
		
		setPageComplete(false);
		excludedSources = new HashSet<>();
	}
	
	@Override
	protected Composite createPage(Composite parent) {
		Composite page = (Composite)CompositeBuilder.newComposite(parent, SWT.NONE).layout(GridLayoutFactory.fillDefaults()
				.numColumns(3).create()).build();
		
		// Every location and name widget uses exclude(!editableLocation), so with a fixed location
		// these rows vanish from the three-column grid.
		LabelBuilder.newLabel(page, "Location:").layoutData(GridDataFactory.swtDefaults().exclude(!editableLocation).create()).build();
		// Prefilled with the full workspace path of the folder selected when the wizard opened, or
		// empty if there is none.
		locationText = (Text)TextBuilder.newText(page).text(getCoderWizard().getSelectedFolder()
				.map(f -> f.getFullPath().toString()).orElse(""))
				.modifyListener(e -> validate()).layoutData(GridDataFactory.fillDefaults()
				.align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(!editableLocation).create()).build();
		ButtonBuilder.newButton(page, "Browse...").selectionListener((ISelectionListener)e -> browseWorkspace()).layoutData(GridDataFactory.swtDefaults()
				.exclude(!editableLocation).create()).build();
		
		LabelBuilder.newLabel(page, "Name:").layoutData(GridDataFactory.swtDefaults()
				.exclude(!editableLocation).create()).build();
		nameText = (Text)TextBuilder.newText(page).modifyListener(e -> validate()).layoutData(GridDataFactory.fillDefaults()
				.span(2, 1).align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(!editableLocation).create()).build();
		LabelBuilder.newLabel(page, "Source:").layoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.TOP).create()).build();
		// Single-selection table of source kinds, spanning the two columns to the right of the
		// Source label.
		TableViewer sourceListViewer = new TableViewer(page, SWT.BORDER | SWT.SINGLE);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).span(2, 1).applyTo(sourceListViewer.getTable());
		sourceListViewer.setContentProvider(ArrayContentProvider.getInstance());
		sourceListViewer.setLabelProvider(new LabelProvider(){
			@Override
			public String getText(Object element) {
				// UNKNOWN falls to the default arm, but it never appears because createPage leaves
				// it out of the input.
				switch ((Source)element){
					case NONE:
						return "None";
					case EXISTING_MODEL:
						return "Existing Gloop Model";
					case JSON:
						return "JSON";
					case JSON_SCHEMA:
						return "JSON Schema";
					case XML:
						return "XML";
					case XML_SCHEMA:
						return "XML Schema";
					case YAML:
						return "YAML";
					default:
						return null;
				}
			}
			
			public Image getImage(Object element) {
				switch ((Source)element) {
					case NONE:
						return CoderUIPlugin.getImage(Images.MODEL_TYPE);
					case EXISTING_MODEL:
						return CoderUIPlugin.getImage(Images.MODEL_TYPE);
					case JSON:
						return CoderUIPlugin.getImage(Images.JSON);
					case JSON_SCHEMA:
						return CoderUIPlugin.getImage(Images.JSON);
					case XML:
						return CoderUIPlugin.getImage(Images.XML);
					case XML_SCHEMA:
						return CoderUIPlugin.getImage(Images.XML);
					case YAML:
						return CoderUIPlugin.getImage(Images.YAML);
					default:
						return null;
				}
			}
		});
		// The filter consults excludedSources whenever the viewer filters, so a source excluded
		// after the table is built stays visible until the viewer refreshes.
		sourceListViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return !excludedSources.contains(element);
			}
		});
		// Drops index 0, UNKNOWN, so the table lists NONE through YAML; this relies on UNKNOWN
		// being the first constant of Source.
		sourceListViewer.setInput(Arrays.copyOfRange(Source.values(), 1, Source.values().length));
		// Runs before the listener is added, so the description stays the constructor's "Select a
		// source" and validate does not run yet.
		sourceListViewer.setSelection(new StructuredSelection(Source.NONE));
		sourceListViewer.addSelectionChangedListener(e -> {
			// Value kept when the selection is empty; validate turns it into the "Select a source"
			// error.
			selectedSource = Source.UNKNOWN;
			
			if (!sourceListViewer.getStructuredSelection().isEmpty())
				selectedSource = (Source)sourceListViewer.getStructuredSelection().getFirstElement();
			
			// Description and layout change first; validate then checks the fields against the
			// newly selected source.
			updateDescription(selectedSource);
			updateLayout(selectedSource);
			validate();
		});
		nameText.addKeyListener(new UpDownFocusKeyListener(sourceListViewer.getTable()));
		// Label and file chooser start hidden and excluded from the grid; updateLayout reveals
		// them only for file-based sources.
		fileLbl = (Label)LabelBuilder.newLabel(page, "Schema:").layoutData(GridDataFactory.swtDefaults()
				.exclude(true).create()).visible(false).build();
		fileText = new FileBrowseComposite(page, SWT.NONE, getShell());
		fileText.getTextControl().setMessage("Drop or browse a schema file, or enter a URL");
		fileText.getTextControl().addModifyListener(e -> validate());
		fileText.setVisible(false);
		// The layout data must be a GridData because setExcluded casts it.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).exclude(true).applyTo(fileText);
		
		return page;
	}
	
	/**
	 * Adds to the filter set; a duplicate leaves a single entry.
	 */
	public void excludeSources(Source... sources) {
		Collections.addAll(excludedSources, sources);
	}
	
	/**
	 * Removes each source from the filter set; sources that were never excluded are ignored.
	 */
	public void includedSources(Source... sources) {
		for (Source source : sources) 
			excludedSources.remove(source);
	}
	
	public void setLimitToSelectedIntegrateInstance(boolean limitToSelectedIntegrateInstance) {
		this.limitToSelectedIntegrateInstance = limitToSelectedIntegrateInstance;
	}
	
	public void setEditableLocation(boolean editableLocation) {
		this.editableLocation = editableLocation;
	}
	
	/**
	 * The new file is named after the model name as typed; the extension comes from
	 * getFileExtension.
	 */
	@Override
	public String getFilename() {
		return getModelName();
	}
	
	@Override
	public String getFileExtension() {
		return "model";
	}
	
	public Source getSelectedSource() {
		return selectedSource;
	}
	
	public String getModelName() {
		return nameText.getText();
	}
	
	public String getLocation() {
		return locationText.getText();
	}
	
	public String getSourcePath() {
		return fileText.getText();
	}
	
	public Text getLocationText() {
		return locationText;
	}
	
	public Text getNameText() {
		return nameText;
	}
	
	/**
	 * Shows the file row for EXISTING_MODEL, JSON_SCHEMA and XML_SCHEMA, the same members as
	 * Source.fromFile, so the two must change together. Choosing XML_SCHEMA, for example, gives
	 * the label "Schema:", the *.xsd filter and the default protocols. The page is then laid out
	 * again so the grid gives or reclaims the row's space.
	 */
	private void updateLayout(Source source) {
		if (source == Source.JSON_SCHEMA || source == Source.XML_SCHEMA || source == Source.EXISTING_MODEL) {
			setExcluded(fileLbl, true);
			setExcluded(fileText, true);
			
			if (source == Source.EXISTING_MODEL) {
				fileLbl.setText("Model:");
				fileText.setExtensionsAndNames(MODEL_FILTER);
				fileText.setValidProtocols(MODEL_PROTOCOL);
				fileText.getTextControl().setMessage("Drop or browse a Model file (.model), or enter a URL");
			} else if (source == Source.JSON_SCHEMA) {
				fileLbl.setText("Schema:");
				fileText.setExtensionsAndNames(JSON_SCHEMA_FILTER);
				fileText.setValidProtocols(FileBrowseComposite.DEFAULT_PROTOCOLS);
				fileText.getTextControl().setMessage("Drop or browse a JSON Schema file, or enter a URL");
			} else {
				fileLbl.setText("Schema:");
				fileText.setExtensionsAndNames(XML_SCHEMA_FILTER);
				fileText.setValidProtocols(FileBrowseComposite.DEFAULT_PROTOCOLS);
				fileText.getTextControl().setMessage("Drop or browse a XML Schema file (.xsd), or enter a URL");
			}
		} else {
			setExcluded(fileLbl, false);
			setExcluded(fileText, false);
		}
		
		((Composite)getControl()).layout();
	}
	
	/**
	 * Despite its name, passing true makes the control visible and counted by the grid, and false
	 * hides it and frees its space; both flags change together so a hidden control leaves no gap.
	 */
	private void setExcluded(Control control, boolean enabled) {
		control.setVisible(enabled);
		((GridData)control.getLayoutData()).exclude = !enabled;
	}
	
	/**
	 * UNKNOWN reaches the default arm, restoring the first "Select a source" description.
	 */
	private void updateDescription(Source source) {
		switch (source) {
			case NONE:
				setDescription("Create a new Gloop Model");
				break;
			case EXISTING_MODEL:
				setDescription("Create a Gloop Model from an existing file (.model)");
				break;
			case JSON:
				setDescription("Create a Gloop Model from JSON");
				break;
			case JSON_SCHEMA:
				setDescription("Create a Gloop Model from a JSON Schema (json-schema.org)");
				break;
			case XML:
				setDescription("Create a Gloop Model from XML");
				break;
			case XML_SCHEMA:
				setDescription("Create a Gloop Model from a XML Schema (.xsd)");
				break;
			case YAML:
				setDescription("Create a Gloop Model from YAML");
				break;
			default:
				setDescription("Select a source");
				break;
		}
	}
	
	/**
	 * Stops at the first failure in this order: location blank, location outside a code folder,
	 * name blank, name checks, file source with an invalid file or URL, no source. The error is
	 * cleared only when every check passes, and with editableLocation false the four location and
	 * name checks are skipped.
	 */
	private void validate() {
		if (editableLocation && StringUtils.isBlank(locationText.getText()))
			updateErrorMessage("Location cannot be blank");
		else if (editableLocation && !isValidLocation(locationText.getText()))
			updateErrorMessage("Not a valid location, must be inside a code folder");
		else if (editableLocation && StringUtils.isBlank(nameText.getText()))
			updateErrorMessage("Name cannot be blank");
		else if (editableLocation && !isValidateName(nameText.getText()))
			;
		else if (Source.fromFile.contains(selectedSource) && !fileText.isValidFileOrUrl()) {
			// Only the three fromFile sources reach this switch, and each has its own message.
			switch (selectedSource) {
				case EXISTING_MODEL:
					updateErrorMessage("Invalid Model file/URL");
					break;
				case JSON_SCHEMA:
					updateErrorMessage("Invalid JSON Schema file/URL");
					break;
				case XML_SCHEMA:
					updateErrorMessage("Invalid XML Schema file/URL");
					break;
				default:
					break;
			}
		} else if (selectedSource == Source.UNKNOWN)
			updateErrorMessage("Select a source");
		else
			updateErrorMessage(null);
	}
	
	/**
	 * Passes the instance-limit flag to the inherited picker; an empty result, such as a cancelled
	 * pick, leaves the location text as it was.
	 */
	private void browseWorkspace() {
		selectWorkspaceLocation(limitToSelectedIntegrateInstance).ifPresent(location -> {
			locationText.setText(location);
			validate();
		});
	}
	
	/**
	 * UNKNOWN must stay the first constant because createPage drops index 0 from the table input;
	 * it marks an empty selection.
	 */
	public static enum Source {
		UNKNOWN, NONE, EXISTING_MODEL, JSON, JSON_SCHEMA, XML, XML_SCHEMA, YAML;
		
		/**
		 * Sources that read a file or URL through the chooser; validate uses it to decide whether
		 * the chooser must hold a valid value.
		 */
		public static EnumSet<Source> fromFile = EnumSet.of(EXISTING_MODEL, JSON_SCHEMA, XML_SCHEMA);
	}
}
