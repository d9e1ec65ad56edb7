package io.toro.coder.ui.util;

import java.util.Objects;
import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Makes JFace actions that run a {@link Runnable}.
 */
public final class ActionUtil
{
	private ActionUtil()
	{
	}

	/**
	 * @param style an {@link IAction} style, e.g. {@link IAction#AS_CHECK_BOX}, or 0 for a push button
	 * @return an action of that id, text (also its tool tip) and image that runs run
	 */
	public static Action createAction(String id, String text, ImageDescriptor image, int style, Runnable run)
	{
		// The text doubles as the tool tip.
		return createAction(id, text, text, image, style, run);
	}

	/**
	 * @param style an {@link IAction} style, e.g. {@link IAction#AS_CHECK_BOX}, or 0 for a push button
	 * @return an action of that id, text, tool tip and image that runs run
	 */
	public static Action createAction(String id, String text, String toolTipText, ImageDescriptor image, int style,
		Runnable run)
	{
		// Checked here so that a null runnable fails when the action is made, not later when it is
		// first run.
		Objects.requireNonNull(run, "null run"); //$NON-NLS-1$
		Action action = new Action(text, style)
		{
			@Override
			public void run()
			{
				// The action holds the runnable it was given; it cannot be swapped afterwards.
				run.run();
			}
		};
		action.setId(id);
		action.setToolTipText(toolTipText);
		action.setImageDescriptor(image);
		return action;
	}

	/**
	 * Configures an action in a lambda: {@code ActionBuilder.build(it -> { it.setText(..); it.onRun(..); })}.
	 */
	public static final class ActionBuilder
	{
		private final Action action;
		/**
		 * Starts as a no-op, so an action built without onRun still runs without error.
		 */
		private Runnable run = () -> {
		};

		private ActionBuilder()
		{
			action = new Action()
			{
				@Override
				public void run()
				{
					// Reads the field at each run, so the runnable given by the last onRun call is
					// the one run.
					run.run();
				}
			};
		}

		/**
		 * @return the action configured by configurer
		 */
		public static IAction build(Consumer<ActionBuilder> configurer)
		{
			ActionBuilder builder = new ActionBuilder();
			// The configurer has finished before the action is handed out.
			configurer.accept(builder);
			return builder.action;
		}

		public void setText(String text)
		{
			action.setText(text);
		}

		public void setImage(ImageDescriptor image)
		{
			action.setImageDescriptor(image);
		}

		/**
		 * @param accelerator an SWT accelerator, e.g. a character or {@code SWT.MOD1 | 'L'}
		 */
		public void setAccelerator(int accelerator)
		{
			action.setAccelerator(accelerator);
		}

		/**
		 * @param run what the action does when run
		 */
		public void onRun(Runnable run)
		{
			this.run = Objects.requireNonNull(run, "null run"); //$NON-NLS-1$
		}
	}
}
