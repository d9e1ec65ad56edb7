/*
 * Builds an "Edit Comments" menu action. When run, it finds the Gloop model viewer adapted from
 * the active workbench part. If that viewer's first selected element is a GloopPropertyObservable,
 * the action opens comment editing for it.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopPropertyObservable;
import io.toro.coder.gloop.ui.modelviewer.GloopModelViewer;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.WorkbenchUtil;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.ui.IWorkbenchPart;

public class EditCommentsGloopObjectContribItem extends ActionContributionItem {

	public EditCommentsGloopObjectContribItem() {
		super(ActionUtil.ActionBuilder.build(it -> {
			it.setText("Edit Comments");
			it.setImage(CoderUIPlugin.getImageDescriptor("comments"));

			// The accelerator is the '/' character code with no modifier keys.
			it.setAccelerator("/".charAt(0));

			final Runnable _function = () -> {

				// Parts that do not supply a GloopModelViewer return null here. Optional.map turns
				// that into an empty Optional, so the run does nothing.
				final Function<IWorkbenchPart, GloopModelViewer> _function_1 = (IWorkbenchPart it1) -> {
					Object _adapter = it1.getAdapter(GloopModelViewer.class);
					return ((GloopModelViewer) _adapter);
				};
				final Consumer<GloopModelViewer> _function_2 = (GloopModelViewer it1) -> {

					Object _firstElement = it1.getStructuredSelection().getFirstElement();
					// Only the first selected element is examined, so with several elements
					// selected only the first can be edited.
					if (_firstElement instanceof GloopPropertyObservable) {
						Object _firstElement_1 = it1.getStructuredSelection().getFirstElement();
						it1.editPropertyComment(((GloopPropertyObservable) _firstElement_1));
					}
				};

				// The active part is looked up on each run, not when the item is built.
				WorkbenchUtil.getActivePart().map(_function_1).ifPresent(_function_2);
			};

			it.onRun(_function);
		}));
	}
}
