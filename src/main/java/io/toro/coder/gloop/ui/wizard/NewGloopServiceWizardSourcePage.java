/*
 * Wizard page that collects a target location, a service name and a source choice for a new Gloop
 * service file. Every text field and radio button runs validate(), which checks the fields in a
 * fixed order and reports the first problem it finds through updateErrorMessage. Choosing
 * "Existing Gloop Service" shows a file/URL row and changes the page description, and choosing
 * "None" hides that row again. The wizard reads the results through the getters, and getFilename
 * supplies the typed name with the extension "gloop".
 */
package io.toro.coder.gloop.ui.wizard;

import io.toro.coder.integrate.ui.resource.AbstractNewFileWizardPage;
import io.toro.coder.ui.control.FileBrowseComposite;
import io.toro.coder.ui.control.UpDownFocusKeyListener;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewGloopServiceWizardSourcePage extends AbstractNewFileWizardPage
{
	/**
	 * File-dialog filter as a pair: the pattern first, then the label shown for it.
	 */
	private static String[] GLOOP_FILTER = new String[] { "*.gloop", "Gloop Service (*.gloop)" };
	/**
	 * URL schemes the file/URL field accepts in addition to local files.
	 */
	private static String[] GLOOP_PROTOCOL = new String[] { "http", "https", "file" };

	private Text locationText;
	private Text nameText;
	/**
	 * Starts as NONE to match the "None" radio button, which is preselected in createPage.
	 */
	private Source selectedSource = Source.NONE;

	private Label fileLbl;
	private FileBrowseComposite fileText;

	protected NewGloopServiceWizardSourcePage()
	{
		super("Source Page", "New Gloop Service", "Select a source");
		// The page starts incomplete because no field has been checked yet.
		setPageComplete(false);
	}

	@Override
	protected Composite createPage(Composite parent)
	{
		// Three columns: label, field, and a third cell for the Browse button. Rows without a
		// button span the field over the last two columns.
		Composite container = CompositeBuilder //
				.newComposite(parent, SWT.NONE)
				.layout(GridLayoutFactory.fillDefaults().numColumns(3).create())
				.build();

		LabelBuilder.newLabel(container, "Location:").build();
		// Defaults to the full workspace path of the folder that was selected when the wizard
		// opened, or to an empty string if none was. Each edit revalidates.
		locationText = TextBuilder.newText(container) //
				.text(getCoderWizard().getSelectedFolder().map(f -> f.getFullPath().toString()).orElse(""))
				.modifyListener(e -> validate())
				.layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
				.build();
		ButtonBuilder.newButton(container, "Browse...")
				.selectionListener((ISelectionListener) e -> browseWorkspace())
				.build();

		LabelBuilder.newLabel(container, "Name:").build();
		nameText = TextBuilder.newText(container)
				.modifyListener(e -> validate())
				.layoutData(GridDataFactory.fillDefaults().span(2, 1).align(SWT.FILL, SWT.CENTER).grab(true, false).create())
				.build();

		LabelBuilder.newLabel(container, "Source:")
				.layoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.TOP).create()).build();
		Composite buttonBar = new Composite(container, SWT.NONE);
		GridDataFactory.fillDefaults().span(2, 1).applyTo(buttonBar);
		GridLayoutFactory.fillDefaults().applyTo(buttonBar);
		// Kept in a variable so the name field's key listener below can refer to it.
		Button noSourceBtn = ButtonBuilder.newButton(buttonBar, SWT.RADIO, "None")
				.selected(true)
				.selectionListener((ISelectionListener) e -> {
					selectedSource = Source.NONE;
					updateDescription(selectedSource);
					updateLayout(selectedSource);
					validate();
				})
				.build();

		// Switches the state to the file-based source and brings up the file/URL row.
		ButtonBuilder.newButton(buttonBar, SWT.RADIO, "Existing Gloop Service")
				.selectionListener((ISelectionListener) e -> {
					selectedSource = Source.EXISTING_GLOOP_SERVICE;
					updateDescription(selectedSource);
					updateLayout(selectedSource);
					validate();
				});

		// Binds a key listener on the name field to the None button, linking keyboard navigation
		// between the two.
		nameText.addKeyListener(new UpDownFocusKeyListener(noSourceBtn));

		// The label and the file field start hidden and excluded from the grid, so they take no
		// space until updateLayout includes them.
		fileLbl = LabelBuilder.newLabel(container, "Gloop Service:")
				.layoutData(GridDataFactory.swtDefaults().exclude(true).create())
				.visible(false)
				.build();
		fileText = new FileBrowseComposite(container, SWT.NONE, getShell());
		fileText.getTextControl().setMessage("Drop or browse a gloop service file, or enter a URL");
		// Edits to the file/URL revalidate, so an invalid entry is reported at once while that
		// source is active.
		fileText.getTextControl().addModifyListener(e -> validate());
		fileText.setExtensionsAndNames(GLOOP_FILTER);
		fileText.setValidProtocols(GLOOP_PROTOCOL);
		fileText.setVisible(false);
		// Spans two columns so that, together with its label, it fills one three-column row.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).exclude(true).applyTo(fileText);

		return container;
	}

	@Override
	public String getFilename()
	{
		return getGloopServiceName();
	}

	@Override
	public String getFileExtension()
	{
		return "gloop";
	}

	public Source getSelectedSource()
	{
		return selectedSource;
	}

	public String getGloopServiceName()
	{
		return nameText.getText();
	}

	public String getLocation()
	{
		return locationText.getText();
	}

	public String getSourcePath()
	{
		return fileText.getText();
	}

	public Text getLocationText()
	{
		return locationText;
	}

	protected Text getNameText()
	{
		return nameText;
	}

	/**
	 * Toggles grid inclusion of the file row and then lays out the page control again. Without
	 * that layout call, the row would not appear or collapse until the next layout pass.
	 */
	private void updateLayout(Source newSource)
	{
		if (newSource == Source.EXISTING_GLOOP_SERVICE)
		{
			GridUtil.include(fileLbl);
			GridUtil.include(fileText);
		}
		else
		{
			GridUtil.exclude(fileLbl);
			GridUtil.exclude(fileText);
		}

		((Composite)getControl()).layout();
	}

	/**
	 * Keeps the description in step with the source. UNKNOWN falls to the default and shows the
	 * same text as the constructor.
	 */
	private void updateDescription(Source newSource)
	{
		switch (newSource)
		{
			case NONE:
				setDescription("Create a new Gloop Service");
				break;
			case EXISTING_GLOOP_SERVICE:
				setDescription("Create a Gloop Service from an existing file (.gloop)");
				break;
			default:
				setDescription("Select a source");
				break;
		}
	}

	/**
	 * Checks run in order: blank location, location outside a code folder, blank name, name
	 * validity, then the source. Only the first failure is shown. For example, if both location
	 * and name are blank, only "Location cannot be blank" appears.
	 */
	private void validate()
	{
		if (StringUtils.isBlank(locationText.getText()))
		{
			updateErrorMessage("Location cannot be blank");
		}
		else if (!isValidLocation(locationText.getText()))
		{
			updateErrorMessage("Not a valid location, must be inside a code folder");
		}
		else if (StringUtils.isBlank(nameText.getText()))
		{
			updateErrorMessage("Name cannot be blank");
		}
		else if (isValidateName(nameText.getText()))
		{
			// Sources in fromFile need a valid file or URL in the file field. Currently that is
			// only EXISTING_GLOOP_SERVICE.
			if (Source.fromFile.contains(selectedSource) && !fileText.isValidFileOrUrl())
			{
				switch (selectedSource)
				{
					case EXISTING_GLOOP_SERVICE:
						updateErrorMessage("Invalid Gloop Service file/URL");
						break;
					default:
						break;
				}
			}
			else if (selectedSource == Source.UNKNOWN)
			{
				updateErrorMessage("Select a source");
			}
			else
			{
				// A null message clears any earlier error.
				updateErrorMessage(null);
			}
		}
	}

	/**
	 * A location picked in the workspace dialog replaces the text field's value. If the dialog
	 * returns nothing, the field is left unchanged.
	 */
	private void browseWorkspace()
	{
		selectWorkspaceLocation().ifPresent(location -> {
			locationText.setText(location);
			validate();
		});
	}

	/**
	 * This page never sets UNKNOWN. validate maps it to the "Select a source" error.
	 */
	public enum Source
	{
		UNKNOWN, NONE, EXISTING_GLOOP_SERVICE;

		/**
		 * The sources that take their content from a file or URL.
		 */
		public static EnumSet<Source> fromFile = EnumSet.of(EXISTING_GLOOP_SERVICE);
	}
}
