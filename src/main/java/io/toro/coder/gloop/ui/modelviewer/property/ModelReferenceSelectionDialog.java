/*
 * Single-selection file picker for choosing a .model file as a reference. It starts with the
 * pattern ** and, when the container yields an instance name, preselects the file that the initial
 * reference resolves to. ModelResourceFilter hides non-model files and those whose namespace is
 * excluded. An extra Remove reference button closes the dialog with REMOVE_REFERENCE, so callers
 * can tell removal apart from OK and Cancel.
 */
package io.toro.coder.gloop.ui.modelviewer.property;

import com.google.common.base.Strings;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog;

public class ModelReferenceSelectionDialog extends FilteredResourcesSelectionDialog {
	/**
	 * Placed above CLIENT_ID, clear of the standard JFace button ids; REMOVE_REFERENCE shares the
	 * value and is what open() returns after a removal.
	 */
	public static final int REMOVE_ID = IDialogConstants.CLIENT_ID + 1;
	public static final int REMOVE_REFERENCE = REMOVE_ID;
	private boolean removeReference;
	private Set<String> excludedReferences;

	public ModelReferenceSelectionDialog(Shell shell, IContainer container, String initialReference,
			boolean removeReference) {
		// false turns off multi-selection, and IResource.FILE limits the listed resources to
		// files.
		super(shell, false, container, IResource.FILE);

		this.removeReference = removeReference;
		setInitialElementSelections(getInitialSelection(container, initialReference));
		// ** matches every name, so all files that pass the filter show before the user types
		// anything.
		setInitialPattern("**"); //$NON-NLS-1$
		setTitle("Reference");
		setMessage("Select a Gloop Model to use as reference:");
		setDetailsLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				return CoderUIPlugin.getImage(Images.FOLDER);
			}

			//@formatter:off
	    @Override
	    public String getText(Object element) {
	    	// The details area shows the full workspace path of the selected file's parent folder.
	    	return ((IResource)element).getParent().getFullPath().toString();
	    }
	    //@formatter:on
		});
	}
	
	public void setExecludedReferences(Set<String> excludedReferences) {
		this.excludedReferences = excludedReferences;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before the standard buttons and marked as the default, but enabled only when the
		// caller allows removing the reference.
		createButton(parent, REMOVE_ID, "Remove reference", true).setEnabled(removeReference);
		super.createButtonsForButtonBar(parent);
	}

	@Override
	protected ItemsFilter createFilter() {
		return new ModelResourceFilter();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == REMOVE_ID) {
			removeReferencePressed();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	protected void removeReferencePressed() {
		// The return code is set before close, so open() reports REMOVE_REFERENCE instead of OK or
		// Cancel.
		setReturnCode(REMOVE_REFERENCE);
		close();
	}

	private List<IFile> getInitialSelection(IContainer container, String initialReference) {
		// With no instance name from the container's path, no lookup is tried. A lookup that finds
		// something other than a file also leaves nothing preselected.
		String instanceName = CoderResourceUtil.getInstanceName(container.getFullPath());
		
		if (Strings.isNullOrEmpty(instanceName)) {
			return Collections.emptyList();
		}

		String packageName = CoderResourceUtil.getIntegratePackageName(container.getFullPath());
		List<IFile> selection = new ArrayList<>();
		
		CoderResourceUtil.findResource(initialReference, "model", instanceName, packageName)
			.ifPresent(resource -> {
				if (resource instanceof IFile) {
					selection.add((IFile)resource);
				}
			});
		
		return selection;
	}

	private class ModelResourceFilter extends ResourceFilter {

		@Override
		public boolean matchItem(Object item) {
			if (item instanceof IFile) {
				IFile file = (IFile)item;
				if (!"model".equals(file.getFileExtension())) {
					return false;
				}

				// The excluded set is read each time an item is matched; a null or empty set
				// excludes nothing.
				if (excludedReferences != null && !excludedReferences.isEmpty() &&
						excludedReferences.contains(CoderResourceUtil.getNamespace(file))) {
					return false;
				}
			}

			// Non-file items and model files that pass these checks fall through to the normal
			// name-pattern match.
			return super.matchItem(item);
		}

	}
}
