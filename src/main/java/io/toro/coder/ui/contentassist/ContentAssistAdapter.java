package io.toro.coder.ui.contentassist;

import io.toro.coder.core.operation.UndoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Content assist on a control (a tree): the trigger key opens a popup of the proposals the providers give for the
 * target of the control adapter, the user filters them by typing and chooses one, which is applied (executing its
 * changes with the undo manager) and whose selection is shown in the control; then the {@link ContentAssistListener}s
 * are told.
 */
public class ContentAssistAdapter
{
	private final Control control;
	private final TreeViewerContentAssistControlAdapter controlAdapter;
	private final Set<ContentProposalProvider> proposalProviders;
	private final KeyStroke trigger;
	private final Map<String, ContentProposalCategory> categories = new LinkedHashMap<>();
	private final ListenerList<ContentAssistListener> listeners = new ListenerList<>();
	private UndoManager undoManager;
	private boolean enabled = true;
	private ContentAssistPopup popup;

	/**
	 * @param control the control whose key presses open the popup
	 * @param undoManager what proposals execute their changes with
	 * @param controlAdapter gives the selection and target of control, and selects what proposals made
	 * @param proposalProviders the providers of the proposals
	 * @param trigger the key that opens the popup
	 */
	public ContentAssistAdapter(Control control, UndoManager undoManager,
		TreeViewerContentAssistControlAdapter controlAdapter, Set<ContentProposalProvider> proposalProviders,
		KeyStroke trigger)
	{
		this.control = Objects.requireNonNull(control, "null control"); //$NON-NLS-1$
		this.undoManager = undoManager;
		this.controlAdapter = Objects.requireNonNull(controlAdapter, "null controlAdapter"); //$NON-NLS-1$
		// The copy keeps the caller's order and is not affected by later changes to the caller's
		// set.
		this.proposalProviders = new LinkedHashSet<>(proposalProviders);
		this.trigger = Objects.requireNonNull(trigger, "null trigger"); //$NON-NLS-1$
		control.addListener(SWT.KeyDown, this::handleKeyDown);
		// The popup must not outlive the control it belongs to.
		control.addListener(SWT.Dispose, e -> closePopup());
	}

	/**
	 * Adds a category; the groups of proposals of the same priority come in the order their categories were added
	 */
	public void addCategory(ContentProposalCategory category)
	{
		// A category with an id already present replaces the old one but keeps its original
		// position in the order.
		categories.put(category.getId(), category);
	}

	public void addCategories(ContentProposalCategory... categories)
	{
		for (ContentProposalCategory category : categories)
		{
			addCategory(category);
		}
	}

	public void addContentAssistListener(ContentAssistListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * @param enabled whether the trigger key opens the popup
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (!enabled)
		{
			closePopup();
		}
	}

	public void setUndoManager(UndoManager undoManager)
	{
		this.undoManager = undoManager;
	}

	/**
	 * Opens the popup with filter already typed, when enabled
	 */
	public void showFilteredPopup(String filter)
	{
		if (enabled)
		{
			showPopup(proposalProviders, null, filter, this::applyProposal, null);
		}
	}

	/**
	 * Opens a popup of the proposals of providers, whose choice is handled by choiceHandler instead of being applied,
	 * e.g. a step of a template proposal
	 *
	 * @param message shown at the top of the popup, null for none
	 * @param cancelHandler run when the popup is closed without a choice, may be null
	 */
	public void showPopup(Set<ContentProposalProvider> providers, String message,
		BiConsumer<ContentAssistContext, ContentProposal> choiceHandler, Runnable cancelHandler)
	{
		showPopup(providers, message, "", choiceHandler, cancelHandler); //$NON-NLS-1$
	}

	/**
	 * @param modifier the SWT modifier keys held
	 * @return the context of the control as it is now
	 */
	public ContentAssistContext createContext(int modifier)
	{
		return new ContentAssistContext(control, controlAdapter.getSelection(), controlAdapter.getTarget(), modifier,
			undoManager);
	}

	/**
	 * Selects the elements of selection in the control
	 */
	public void setSelection(ISelection selection)
	{
		if (!control.isDisposed())
		{
			controlAdapter.setSelection(selection);
		}
	}

	private void handleKeyDown(Event event)
	{
		// Key presses already consumed by another listener (doit false) never open the popup.
		if (!enabled || !event.doit)
		{
			return;
		}
		// The key is compared without the character change Shift makes, which is the form a
		// KeyStroke trigger has.
		KeyStroke pressed = SWTKeySupport.convertAcceleratorToKeyStroke(
			SWTKeySupport.convertEventToUnmodifiedAccelerator(event));
		if (trigger.equals(pressed))
		{
			// Consumes the key, so the tree does not also act on it.
			event.doit = false;
			showFilteredPopup(""); //$NON-NLS-1$
		}
	}

	private void showPopup(Set<ContentProposalProvider> providers, String message, String filter,
		BiConsumer<ContentAssistContext, ContentProposal> choiceHandler, Runnable cancelHandler)
	{
		if (control.isDisposed())
		{
			return;
		}
		// Only one popup is open at a time. Closing the old one runs its cancel handler.
		closePopup();
		// One context is taken before any provider runs, so all providers see the same selection
		// and target.
		ContentAssistContext context = createContext(SWT.NONE);
		ContentAssistPopup newPopup = new ContentAssistPopup(control.getShell(), controlAdapter.getPopupLocation(),
			new ArrayList<>(categories.values()), message, filter,
			(proposal, modifier) -> afterPopup(true, () -> choiceHandler.accept(createContext(modifier), proposal)),
			() -> afterPopup(false, cancelHandler));
		// The popup is stored before it opens and before providers run, so closePopup reaches it
		// even while proposals are still arriving.
		popup = newPopup;
		newPopup.open();
		for (ContentProposalProvider provider : providers)
		{
			// A failing provider is logged and skipped, and the popup keeps the proposals of the
			// others.
			try
			{
				provider.getProposals(control, context.getSelection(), context.getTarget(), newPopup::addProposals);
			}
			catch (RuntimeException e)
			{
				ILog.of(ContentAssistAdapter.class).error("Content proposal provider " //$NON-NLS-1$
					+ provider.getClass().getName() + " failed", e); //$NON-NLS-1$
			}
		}
	}

	// Runs what follows the closing of the popup (if anything) once it is gone, with the focus back in the control
	// after a choice: once the control has it (with its shell active again), so that the contexts its focus
	// listeners turn on, and their handlers, are active again
	private void afterPopup(boolean focus, Runnable runnable)
	{
		// The field is cleared only if it still holds a popup whose shell is gone. A popup opened
		// since then is kept.
		if (popup != null && popup.getShell() == null)
		{
			popup = null;
		}
		if (runnable == null)
		{
			return;
		}
		// Runs on a later turn of the event loop, after the popup's close has finished.
		control.getDisplay().asyncExec(() -> {
			if (!control.isDisposed())
			{
				if (focus && !control.isFocusControl())
				{
					// One-shot listener: it removes itself and retries without focusing, so the
					// runnable runs on the next turn after FocusIn.
					control.addListener(SWT.FocusIn, new Listener()
					{
						@Override
						public void handleEvent(Event event)
						{
							control.removeListener(SWT.FocusIn, this);
							afterPopup(false, runnable);
						}
					});
					control.getShell().forceActive();
					control.setFocus();
					return;
				}
				runnable.run();
			}
		});
	}

	private void applyProposal(ContentAssistContext context, ContentProposal proposal)
	{
		ISelection selection = proposal.apply(context);
		// An empty selection is treated like null and keeps the current selection.
		if (selection != null && !selection.isEmpty())
		{
			setSelection(selection);
		}
		// A fresh context, so listeners see the selection and target as they are after apply.
		ContentAssistContext applied = createContext(context.getModifier());
		for (ContentAssistListener listener : listeners)
		{
			listener.proposalApplied(applied, proposal);
		}
	}

	private void closePopup()
	{
		if (popup != null)
		{
			// The field is cleared before closing because close runs the cancel handler, which
			// calls afterPopup. That keeps the same popup from being closed twice.
			ContentAssistPopup closing = popup;
			popup = null;
			closing.close();
		}
	}
}
