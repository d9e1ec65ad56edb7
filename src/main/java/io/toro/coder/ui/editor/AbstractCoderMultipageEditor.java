package io.toro.coder.ui.editor;

import io.toro.coder.core.operation.UndoManager;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;

/**
 * Base of the TORO Coder editors of a file shown in pages, typically a Source page and a Design page. The
 * editor keeps the file's document through {@link #editorSupport}, is the selection provider of its site and
 * the {@link UndoManager} of its design (also as adapter), with an undo context of its own behind the
 * workbench Undo and Redo. It is dirty while its undo history is not where it was last saved or its document
 * differs from what was last saved or loaded; saving calls
 * {@link #beforeSave(IProgressMonitor)} to bring the document up to date and writes it to the file. When the
 * file changes on disk or is moved, {@link #handleEditorInputChanged(IEditorInput, IDocument, boolean)} is
 * called; when it is deleted, the editor closes.
 */
public abstract class AbstractCoderMultipageEditor extends MultiPageEditorPart implements ISelectionProvider, UndoManager
{
	// The save point when no state reachable by undo or redo is the saved one
	private static final Object UNREACHABLE = new Object();

	/**
	 * The document of the edited file
	 */
	protected final EditorSupport editorSupport = new EditorSupport();

	private final IOperationHistory history = OperationHistoryFactory.getOperationHistory();
	/**
	 * The context is keyed by this editor, so only its own operations are undone here out of the
	 * shared workbench history.
	 */
	private final IUndoContext undoContext = new ObjectUndoContext(this);
	/**
	 * The listener is kept in a field so dispose removes the same instance that init added.
	 */
	private final IOperationHistoryListener historyListener = this::historyChanged;
	private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<>();
	private final IPartListener2 activationListener = new IPartListener2()
	{
		@Override
		public void partActivated(IWorkbenchPartReference partRef)
		{
			// Only this editor's activation puts its handlers in the shared action bars.
			// getPart(false) never restores a part.
			if (partRef.getPart(false) == AbstractCoderMultipageEditor.this)
			{
				setUndoRedoHandlers();
			}
		}
	};

	private ISelection selection = StructuredSelection.EMPTY;
	private boolean dirty;
	/**
	 * The top undo operation when last saved, null when saved with an empty history, or
	 * UNREACHABLE while marked dirty.
	 */
	private Object savePoint;
	private String savedContent;
	private UndoActionHandler undoAction;
	private RedoActionHandler redoAction;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		super.init(site, input);
		history.addOperationHistoryListener(historyListener);
		// The handlers need the site, so they are created only after super.init.
		undoAction = new UndoActionHandler(site, undoContext);
		redoAction = new RedoActionHandler(site, undoContext);
		setUndoRedoHandlers();
		site.getPage().addPartListener(activationListener);
	}

	/**
	 * Called when the file of the editor changed on disk or was moved. Implementations should call
	 * {@link #setInput(IEditorInput)} with input.
	 *
	 * @param input the editor input, new if the file moved
	 * @param document the document of the file
	 * @param moved whether the file moved (its content is unchanged) or its content changed
	 */
	protected abstract void handleEditorInputChanged(IEditorInput input, IDocument document, boolean moved);

	/**
	 * Called before the document is saved, to bring it up to date with the design
	 */
	protected void beforeSave(IProgressMonitor monitor)
	{
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// The document is brought up to date with the design before it is written.
		beforeSave(monitor);
		try
		{
			editorSupport.save(monitor);
			// The editor becomes clean only after a successful write. A failed save leaves it
			// dirty.
			setDirty(false);
		}
		catch (CoreException e)
		{
			ErrorDialog.openError(getSite().getShell(), "Save Failed", "Could not save " + getEditorInput().getName(),
				e.getStatus());
		}
	}

	@Override
	public void doSaveAs()
	{
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	/**
	 * Marks the editor dirty or not. Not dirty makes the current state of the undo history and the current content
	 * of the document the saved ones; dirty makes the saved state unreachable by undo or redo.
	 */
	protected void setDirty(boolean dirty)
	{
		if (dirty)
		{
			// No undo operation is ever this object, so refreshDirty keeps the editor dirty until
			// setDirty(false).
			savePoint = UNREACHABLE;
		}
		else
		{
			// The comparison is by identity of the top undo operation, null if the history is
			// empty.
			savePoint = history.getUndoOperation(undoContext);
			// The content is snapshotted so edits of the document made outside the history also
			// count as dirty.
			savedContent = editorSupport.getContent();
		}
		updateDirty(dirty);
	}

	@Override
	public IStatus execute(IUndoableOperation operation)
	{
		// The context is added before executing, so the history event and later undo or redo find
		// this editor's operation.
		operation.addContext(undoContext);
		try
		{
			return report(history.execute(operation, null, getUIInfo()));
		}
		catch (ExecutionException e)
		{
			return report(new Status(IStatus.ERROR, getClass(), "Failed to execute " + operation.getLabel(), e));
		}
	}

	@Override
	public IStatus undo()
	{
		// With nothing to undo the result is CANCEL, which is not logged.
		if (!history.canUndo(undoContext))
		{
			return Status.CANCEL_STATUS;
		}
		try
		{
			return report(history.undo(undoContext, null, getUIInfo()));
		}
		catch (ExecutionException e)
		{
			return report(new Status(IStatus.ERROR, getClass(), "Failed to undo", e));
		}
	}

	@Override
	public IStatus redo()
	{
		if (!history.canRedo(undoContext))
		{
			return Status.CANCEL_STATUS;
		}
		try
		{
			return report(history.redo(undoContext, null, getUIInfo()));
		}
		catch (ExecutionException e)
		{
			return report(new Status(IStatus.ERROR, getClass(), "Failed to redo", e));
		}
	}

	@Override
	public void flushUndoContext()
	{
		// This drops the undo and redo operations but keeps the context. The top undo operation is
		// then null, so a clean editor stays clean and a dirty one stays dirty.
		history.dispose(undoContext, true, true, false);
		savePoint = dirty ? UNREACHABLE : null;
	}

	@Override
	public ISelection getSelection()
	{
		return selection;
	}

	@Override
	public void setSelection(ISelection selection)
	{
		// A null selection becomes EMPTY, so getSelection never returns null.
		this.selection = selection == null ? StructuredSelection.EMPTY : selection;
		SelectionChangedEvent event = new SelectionChangedEvent(this, this.selection);
		for (ISelectionChangedListener listener : selectionListeners)
		{
			// Each listener runs in SafeRunner, so one that throws is logged and the rest are
			// still notified.
			SafeRunner.run(new SafeRunnable()
			{
				@Override
				public void run()
				{
					listener.selectionChanged(event);
				}
			});
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		selectionListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener)
	{
		selectionListeners.remove(listener);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter)
	{
		if (adapter == UndoManager.class)
		{
			return adapter.cast(this);
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void dispose()
	{
		// The listeners are removed before the context is disposed, so disposal causes no refresh
		// of this editor.
		getSite().getPage().removePartListener(activationListener);
		history.removeOperationHistoryListener(historyListener);
		history.dispose(undoContext, true, true, true);
		// Both handlers are created together in init. A null handler means init did not get that
		// far.
		if (undoAction != null)
		{
			undoAction.dispose();
			redoAction.dispose();
		}
		editorSupport.dispose();
		super.dispose();
	}

	// The editors of one kind share their action bars: the active one puts its handlers there
	private void setUndoRedoHandlers()
	{
		IActionBars actionBars = getEditorSite().getActionBars();
		actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
		actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
		actionBars.updateActionBars();
	}

	private void historyChanged(OperationHistoryEvent event)
	{
		int type = event.getEventType();
		// Only completed changes of this editor's operations matter. Other event types, such as
		// about-to-execute or removals, are ignored.
		if ((type == OperationHistoryEvent.DONE || type == OperationHistoryEvent.UNDONE
			|| type == OperationHistoryEvent.REDONE) && event.getOperation().hasContext(undoContext))
		{
			// The history may notify from a thread other than the UI thread.
			inUIThread(this::refreshDirty);
		}
	}

	// Dirty while the undo history is not at the save point or the document differs from the saved content
	private void refreshDirty()
	{
		String content = editorSupport.getContent();
		// The content is compared only when both it and the saved snapshot are known. Otherwise
		// the history position alone decides.
		updateDirty(history.getUndoOperation(undoContext) != savePoint
			|| (content != null && savedContent != null && !content.equals(savedContent)));
	}

	private void updateDirty(boolean dirty)
	{
		// PROP_DIRTY fires only on an actual change of state.
		if (this.dirty != dirty)
		{
			this.dirty = dirty;
			firePropertyChange(PROP_DIRTY);
		}
	}

	private org.eclipse.core.runtime.IAdaptable getUIInfo()
	{
		return WorkspaceUndoUtil.getUIInfoAdapter(getSite().getShell());
	}

	private IStatus report(IStatus status)
	{
		// Errors and warnings are logged. OK, INFO and CANCEL are returned silently.
		if (status.matches(IStatus.ERROR | IStatus.WARNING))
		{
			ILog.of(AbstractCoderMultipageEditor.class).log(status);
		}
		return status;
	}

	private void inUIThread(Runnable runnable)
	{
		Display display = getSite().getShell().getDisplay();
		// The runnable runs at once on the UI thread. Otherwise it is queued, and dropped if the
		// display is already disposed.
		if (Display.getCurrent() == display)
		{
			runnable.run();
		}
		else if (!display.isDisposed())
		{
			display.asyncExec(runnable);
		}
	}

	/**
	 * The document of the edited file, from a {@link TextFileDocumentProvider} connected to the editor input
	 */
	protected final class EditorSupport implements IElementStateListener
	{
		/**
		 * Each editor has a provider of its own, connected to at most one input at a time.
		 */
		private final IDocumentProvider documentProvider = new TextFileDocumentProvider();
		private final IDocumentListener documentListener = new IDocumentListener()
		{
			@Override
			public void documentAboutToBeChanged(DocumentEvent event)
			{
			}

			@Override
			public void documentChanged(DocumentEvent event)
			{
				// Subclasses may update the document from a job
				inUIThread(AbstractCoderMultipageEditor.this::refreshDirty);
			}
		};
		private IEditorInput connectedInput;

		private EditorSupport()
		{
			documentProvider.addElementStateListener(this);
		}

		/**
		 * Connects to the file of input, and lets go of the file connected before
		 *
		 * @return the document of the file of input
		 */
		public IDocument createDocument(IEditorInput input) throws CoreException
		{
			// The same input again returns the connected document without reconnecting, so connect
			// and disconnect stay paired.
			if (!input.equals(connectedInput))
			{
				// Connected first, the file buffer of a moved file lives on
				documentProvider.connect(input);
				// This also removes the document listener from the previous document.
				disconnect();
				connectedInput = input;
				IDocument document = documentProvider.getDocument(input);
				document.addDocumentListener(documentListener);
				// The baseline is taken only on the first connection. A moved file keeps it, since
				// its content is unchanged.
				if (savedContent == null)
				{
					savedContent = document.get();
				}
			}
			return documentProvider.getDocument(input);
		}

		public IDocumentProvider getDocumentProvider()
		{
			return documentProvider;
		}

		@Override
		public void elementDirtyStateChanged(Object element, boolean isDirty)
		{
		}

		@Override
		public void elementContentAboutToBeReplaced(Object element)
		{
		}

		@Override
		public void elementContentReplaced(Object element)
		{
			if (element.equals(connectedInput))
			{
				inUIThread(() -> {
					// The input is checked again on the UI thread because the editor may have been
					// disconnected before this ran.
					if (connectedInput != null)
					{
						handleEditorInputChanged(connectedInput, documentProvider.getDocument(connectedInput), false);
					}
				});
			}
		}

		@Override
		public void elementDeleted(Object element)
		{
			if (element.equals(connectedInput))
			{
				inUIThread(this::close);
			}
		}

		@Override
		public void elementMoved(Object originalElement, Object movedElement)
		{
			if (!originalElement.equals(connectedInput))
			{
				return;
			}
			inUIThread(() -> {
				// A moved element that is not an editor input, null included, cannot be shown, so
				// the editor closes.
				if (!(movedElement instanceof IEditorInput))
				{
					close();
					return;
				}
				IEditorInput input = (IEditorInput)movedElement;
				try
				{
					handleEditorInputChanged(input, createDocument(input), true);
				}
				catch (CoreException e)
				{
					ILog.of(AbstractCoderMultipageEditor.class).log(e.getStatus());
					close();
				}
			});
		}

		private void save(IProgressMonitor monitor) throws CoreException
		{
			// aboutToChange and changed bracket the write. changed is in finally so the pair holds
			// even when the save fails.
			documentProvider.aboutToChange(connectedInput);
			try
			{
				// The last argument overwrites the file even if it changed on disk.
				documentProvider.saveDocument(monitor, connectedInput, documentProvider.getDocument(connectedInput),
					true);
			}
			finally
			{
				documentProvider.changed(connectedInput);
			}
		}

		private void close()
		{
			// false closes the editor without asking to save.
			getSite().getPage().closeEditor(AbstractCoderMultipageEditor.this, false);
		}

		private String getContent()
		{
			// The result is null when nothing is connected or no document is available.
			// refreshDirty then ignores the content.
			IDocument document = connectedInput == null ? null : documentProvider.getDocument(connectedInput);
			return document == null ? null : document.get();
		}

		private void disconnect()
		{
			if (connectedInput != null)
			{
				IDocument document = documentProvider.getDocument(connectedInput);
				if (document != null)
				{
					document.removeDocumentListener(documentListener);
				}
				// The listener is removed before disconnecting, while the document can still be
				// looked up.
				documentProvider.disconnect(connectedInput);
				connectedInput = null;
			}
		}

		private void dispose()
		{
			disconnect();
			documentProvider.removeElementStateListener(this);
		}
	}
}
