/*
 * Sets the layout of the active IO view from the command's layoutType parameter. When that
 * parameter is missing or blank, it shows a drop-down menu of layouts instead. Nothing happens
 * when the active part is not an IOView.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.ui.serviceviewer.IOView;
import io.toro.coder.ui.util.UriQuickMenuCreator;
import io.toro.coder.ui.util.WorkbenchUtil;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.actions.QuickMenuCreator;

public class SetIOViewLayoutHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		WorkbenchUtil.getActivePart("io.toro.coder.gloop.ui.serviceviewer.IOView").ifPresent(part -> {
			if (part instanceof IOView) {
				IOView ioView = (IOView) part;
				final String param = event
						.getParameter("io.toro.coder.gloop.ui.commands.SetIOViewLayout.layoutType");
				// A blank parameter, as when the command runs without a chosen layout, opens the
				// layout menu instead of changing the layout.
				if (StringUtils.isBlank(param)) {
					showQuickMenu(event);
					return;
				}

				// The parameter must be the exact name of a ViewLayout constant, which is the
				// value side of the map from SetIOViewParamaterValues.
				IOView.ViewLayout layoutType = IOView.ViewLayout.valueOf(param);
				if (layoutType == null) {
					return;
				}
				ioView.setLayoutType(layoutType);
			}
		});

		return null;
	}

	private void showQuickMenu(ExecutionEvent event) {
		// The widget stays null when the trigger is not an SWT Event; the menu is then created
		// with a null widget.
		Widget triggerWidget = null;
		if (event.getTrigger() instanceof Event) {
			Event ev = (Event) event.getTrigger();
			triggerWidget = ev.widget;
		}

		QuickMenuCreator creator = new UriQuickMenuCreator(triggerWidget,
				"menu:io.toro.coder.gloop.ui.commands.SetIOViewLayout.dropdown");
		creator.createMenu();
	}
}
