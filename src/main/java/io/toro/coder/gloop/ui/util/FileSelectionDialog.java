/*
 * A file-only resource selection dialog with an optional "New..." button. Its filter narrows the
 * list by extension, excluded namespaces, a code-file check and an optional predicate. The lists
 * are created in the constructor and refilled in place by the setters. showNew must be set before
 * the button bar is built.
 */
package io.toro.coder.gloop.ui.util;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.navigator.ResourceLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog;

public class FileSelectionDialog extends FilteredResourcesSelectionDialog {

	/**
	 * The return code the dialog closes with when "New..." is pressed; it is separate from the
	 * button id NEW_ID.
	 */
	public static final int NEW = 2;
	private static final int NEW_ID = IDialogConstants.CLIENT_ID;

	private List<String> fileExtensions;
	private List<String> excludedNamespaces;
	private Predicate<IFile> filter;
	private boolean showNew = false;

	/**
	 * Uses the pattern "**" and a default title, then replaces the extension list. If no
	 * extensions are passed, the list stays empty and every file fails the filter.
	 */
	public FileSelectionDialog(Shell shell, boolean multi, IContainer container, String... fileExtensions) {
		this(shell, multi, container, "**", "Select a file");
		setFileExtensions(fileExtensions);
	}

	public FileSelectionDialog(Shell shell, boolean multi, IContainer container, String initialPattern, String title) {
		super(shell, multi, container, IResource.FILE);
		setInitialPattern(initialPattern);
		setTitle(title);
		setListLabelProvider(new ResourceLabelProvider());
		excludedNamespaces = new ArrayList<String>();
		fileExtensions = new ArrayList<String>();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The flag is read only here, so setting it after the button bar exists has no effect.
		if (showNew) {
			createButton(parent, NEW_ID, "New...", false);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Pressing "New..." closes the dialog with NEW instead of going through the base button
		// handling.
		if (buttonId == NEW_ID) {
			setReturnCode(NEW);
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected ItemsFilter createFilter() {
		return new ServiceFilter();
	}

	public void setShowNew(boolean showNew) {
		this.showNew = showNew;
	}

	public void setFilter(Predicate<IFile> filter) {
		this.filter = filter;
	}

	public Predicate<IFile> getFilter() {
		return filter;
	}

	/**
	 * Keeps only the IFile entries of the result, in result order.
	 */
	public List<IFile> getFiles() {
		return Stream.of(getResult()).filter(IFile.class::isInstance).map(IFile.class::cast)
				.collect(Collectors.toList());
	}

	/**
	 * Replaces the previous exclusions rather than adding to them.
	 */
	public void setExcludedNamespaces(String... namespaces) {
		excludedNamespaces.clear();
		Collections.addAll(this.excludedNamespaces, namespaces);
	}

	public void setFileExtensions(String... fileExtensions) {
		this.fileExtensions.clear();
		Collections.addAll(this.fileExtensions, fileExtensions);
	}

	private class ServiceFilter extends ResourceFilter {

		@Override
		public boolean matchItem(Object item) {
			if (item instanceof IFile) {
				IFile file = (IFile) item;

				String ext = file.getFileExtension();
				String namespace = CoderResourceUtil.getNamespace(file);

				// Checks run in order: the extension must be listed and the namespace not
				// excluded, then the file must be a code file. After that, a set predicate must
				// also pass, and finally the base pattern match decides.
				if (!fileExtensions.contains(ext) || excludedNamespaces.contains(namespace)) {
					return false;
				} else if (!CoderResourceUtil.isCodeFile(file)) {
					return false;
				} else if (filter != null) {
					if (filter.test(file) && super.matchItem(item)) {
						return true;
					} else {
						return false;
					}
				} else
					return super.matchItem(item);
			} else {
				// Non-file items are never listed.
				return false;
			}
		}

	}

}
