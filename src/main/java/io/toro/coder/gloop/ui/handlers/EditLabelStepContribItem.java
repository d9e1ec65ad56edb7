/*
 * Builds an "Edit Label" action for steps in a Gloop service viewer, found through the active
 * editor. When run, it checks the viewer's first selected element. If that element is a
 * StepObservable, it may open label editing, subject to a further type check on the element.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.BlockStepChildObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.WorkbenchUtil;

import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.ui.IEditorPart;

public class EditLabelStepContribItem extends ActionContributionItem {

	public EditLabelStepContribItem() {
		super(ActionUtil.ActionBuilder.build(it -> {
			it.setText("Edit Label");
			it.setImage(CoderUIPlugin.getImageDescriptor("edit"));

			// The accelerator is the 'L' character code with no modifier keys.
			it.setAccelerator("L".charAt(0));

			final Runnable _function = () -> {

				// A null adapter from an editor without a GloopServiceViewer becomes an empty
				// Optional in map, which skips the consumer.
				final Function<IEditorPart, GloopServiceViewer> _function_1 = (IEditorPart it1) -> {

					Object _adapter = it1.getAdapter(GloopServiceViewer.class);
					return ((GloopServiceViewer) _adapter);

				};
				final Consumer<GloopServiceViewer> _function_2 = (GloopServiceViewer it1) -> {

					Object _firstElement = it1.getStructuredSelection().getFirstElement();
					// Only the first selected element is checked, and it must be a StepObservable
					// before the cast below.
					if (_firstElement instanceof StepObservable) {

						Object _firstElement_1 = it1.getStructuredSelection().getFirstElement();
						if (!(_firstElement_1 instanceof MaplineStepObservable)
								|| !(_firstElement_1 instanceof BlockStepChildObservable)) {

							Object _firstElement_2 = it1.getStructuredSelection().getFirstElement();
							it1.editStepLabel(((StepObservable) _firstElement_2));

						}
					}

				};

				// The editor lookup happens at run time, each time the action fires.
				WorkbenchUtil.getActiveEditor().map(_function_1).ifPresent(_function_2);

			};

			it.onRun(_function);
		}));
	}
}
