/*
 * Shows and edits one string property of a selected model element in a markdown viewer on a tabbed
 * properties page; the property is named "comments" by default. User edits go from the document
 * through a DelayedDocumentListener built with 800 into an undoable set-property operation run by
 * the part's undo manager. Model changes come back through a "changed" listener that rewrites the
 * viewer text. Two guards stop these paths from echoing: the model listener is toggled off while
 * the section's own operation runs, and discardNextEvent swallows the document event caused by
 * loading model text. createControls must run before setInput, since setProperty uses the viewer
 * it creates.
 */
package io.toro.coder.gloop.ui.property;

import com.google.common.collect.ImmutableList;

import io.toro.coder.core.databind.model.ModelPropertyChangeEvent;
import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.core.databind.model.PropertyObservable;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.core.util.Togglable;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.tab.TabbedPropertySection;
import io.toro.coder.ui.markdown.MarkdownViewer;
import io.toro.coder.ui.markdown.MarkdownViewerToolBar;
import io.toro.coder.ui.text.DelayedDocumentListener;
import io.toro.coder.ui.util.DocumentListener;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.URLHyperlink;
import org.eclipse.jface.text.hyperlink.URLHyperlinkDetector;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class AbstractPropertyCommentsSection<T extends PropertyObservable> extends AbstractPropertySection
        implements TabbedPropertySection {

    private MarkdownViewer commentsViewer;

    private T property;

    /**
     * Key used both to read the value and to build the set-property operation; set it with
     * setProperyName before input arrives, because setProperty reads it at once.
     */
    private String propertyName = "comments";

    private UndoManager undoManager;
    /**
     * Routes model events to propertyChange through a switch that setPropertyComments turns off
     * around its own write; the same wrapped listener object is used to add and remove, so removal
     * matches.
     */
    private Togglable<ModelPropertyChangeListener> modelListener;
    private DocumentListener textListener;
    /**
     * Set just before the viewer text is replaced from the model, so the resulting document event
     * is not written back as a user edit; it is cleared by that event or by setProperty.
     */
    private boolean discardNextEvent;

    private CLabel titleLbl;

    /**
     * When null, the section builds a toolbar and uses the toolbar's preferred layout; otherwise
     * it uses the given layout and creates no toolbar.
     */
    private MarkdownViewer.Layout layout = null;
    
    public AbstractPropertyCommentsSection() {
        
    }
    
    public AbstractPropertyCommentsSection(MarkdownViewer.Layout layout) {
        this.layout = layout;
    }
    
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);

        Composite composite = new Composite(parent, SWT.NONE);
        // Two columns let the title label and the toolbar share the top row; the viewer spans both
        // columns and wraps to the row below.
        GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(2).margins(0, 0).applyTo(composite);

        titleLbl = new CLabel(composite, SWT.NONE);
        titleLbl.setText("");
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(titleLbl);
        
        if(layout == null) {
            MarkdownViewerToolBar toolBar = new MarkdownViewerToolBar(composite, SWT.NONE);
            commentsViewer = new MarkdownViewer(composite, toolBar.getPreferredLayout(), SWT.NONE);
            toolBar.setMarkdownViewer(commentsViewer);
        } else {
            commentsViewer = new MarkdownViewer(composite, layout, SWT.NONE);
        }
        
        GridDataFactory.fillDefaults().grab(false, true).applyTo(commentsViewer);
        GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(commentsViewer);

        // Gives the embedded source viewer undo support and basic editing actions on its text
        // widget.
        SourceViewerFactory.supportUndo(commentsViewer.getSourceViewer());
        SourceViewerFactory.addBasicSourceViewerActions(commentsViewer.getSourceViewer());

        // Ctrl+Space runs text operation 23 on the source viewer
        commentsViewer.getSourceViewer().getTextWidget().addKeyListener(KeyListener.keyReleasedAdapter(e -> {
            if ((e.stateMask & SWT.CONTROL) != 0 && e.keyCode == SWT.SPACE) {
                commentsViewer.getSourceViewer().doOperation(23);
            }
        }));

        // On a double-click, the selected text region is checked for URLs, and only a first hit
        // that is a URLHyperlink is opened; for example, double-clicking a word inside a web
        // address written in the comment.
        commentsViewer.getSourceViewer().getTextWidget().addMouseListener(MouseListener.mouseDoubleClickAdapter(e -> {
            if (!commentsViewer.getSourceViewer().getSelection().isEmpty()
                    && commentsViewer.getSourceViewer().getSelection() instanceof ITextSelection) {
                ITextSelection selection = (ITextSelection) commentsViewer.getSourceViewer().getSelection();

                IHyperlink[] links = new URLHyperlinkDetector().detectHyperlinks(commentsViewer.getSourceViewer(),
                        new Region(selection.getOffset(), selection.getLength()), false);
                if (links != null && links.length > 0 && links[0] instanceof URLHyperlink) {
                    links[0].open();
                }
            }
        }));

        modelListener = Togglable.create(ModelPropertyChangeListener.class, this::propertyChange);
        // Drops the first event after a model-driven text load and resets the flag; any later
        // event pushes the whole document text to the model.
        textListener = e -> {
            if (discardNextEvent) {
                discardNextEvent = false;
            } else {
                setPropertyComments();
            }
        };

        // Matches the header to the editor's background, so the title row and the text look like
        // one surface.
        titleLbl.setBackground(commentsViewer.getSourceViewer().getTextWidget().getBackground());

        commentsViewer.getDocument().addDocumentListener(new DelayedDocumentListener(800, textListener));

    }

    /**
     * Needs createControls to have run first, since commentsViewer is null until then.
     */
    public List<Control> getFocusableControls() {
        return ImmutableList.of(commentsViewer.getSourceViewer().getTextWidget(), commentsViewer.getBrowser());
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        // Only the first element of a structured selection is used, and only if it is a
        // PropertyObservable; any other selection leaves the current element, listeners and undo
        // manager unchanged.
        if (selection instanceof IStructuredSelection) {
            Object object = ((IStructuredSelection) selection).getFirstElement();
            if (object instanceof PropertyObservable) {
                // The adapter may return null; in that case setPropertyComments does nothing and
                // edits stay in the viewer only.
                undoManager = part.getAdapter(UndoManager.class);
                // The cast to T is unchecked, so the element's runtime type is not checked here.
                setProperty((T) object);
            }
        }        
    }

    public void setProperty(T property) {
        // The listener moves from the old element to the new one before any text is loaded, so
        // changes on the old element can no longer rewrite the viewer.
        removeListeners();
        this.property = property;
        registerListeners();

        // Reset so that a flag left over from the previous element cannot swallow the first real
        // edit on this one; setTextComments may set it again just below.
        discardNextEvent = false;
        // With a null element the listeners are cleared, but the viewer keeps its previous text,
        // editability and title.
        if (property != null) {
            setTextComments((String) property.getPropertyValue(propertyName));
            commentsViewer.getSourceViewer().setEditable(isModifiable(property));
            setTitle(titleLbl, property);

        }
    }

    /**
     * Subclasses fill the header for the element; it is called on each setProperty and on every
     * model change event.
     */
    protected abstract void setTitle(CLabel titleLbl, T property);

    /**
     * Checked once per setProperty; read-only elements still show their text but cannot be edited.
     */
    protected abstract boolean isModifiable(T property);

    /**
     * Affects later setProperty calls and events only; text already on screen is not reloaded.
     */
    public void setProperyName(String properyName) {
        this.propertyName = properyName;
    }

    @Override
    public boolean shouldUseExtraSpace() {
        return true;
    }

    @Override
    public void aboutToBeShown() {
        // Guards against the tab being shown before its controls exist or after they are disposed.
        if (commentsViewer != null && !commentsViewer.isDisposed()) {
            commentsViewer.getSourceViewer().getTextWidget().setFocus();
        }
    }

    /**
     * Every "changed" event refreshes the title, but the text is rewritten only when the event
     * names this section's property; for example, an event for "name" leaves the comments
     * untouched.
     */
    public void propertyChange(ModelPropertyChangeEvent e) {
        if (Objects.equals(e.getSourcePropertyName(), propertyName)) {
            setTextComments((String) e.getNewValue());
        }
        if (!titleLbl.isDisposed()) {
            setTitle(titleLbl, property);
        }
    }

    /**
     * Sends the whole document text as the new value, as one undoable operation.
     */
    private void setPropertyComments() {
        if (undoManager != null && commentsViewer != null && commentsViewer != null && !commentsViewer.isDisposed()) {
            IUndoableOperation op = GloopOperationFactory.createSetProperty(property, propertyName,
                    commentsViewer.getDocument().get());
            // The listener is off during execute, so the model's resulting change event does not
            // call setTextComments and reload the text being typed; it is switched back on
            // afterwards.
            modelListener.setToggle(false);
            undoManager.execute(op);
            modelListener.setToggle(true);
        }
    }

    /**
     * Null becomes empty, and text equal to what is shown is skipped; that way no document event
     * is produced, and discardNextEvent is not left set to swallow the user's next real edit.
     */
    private void setTextComments(String comments) {
        if (commentsViewer != null && !commentsViewer.isDisposed()) {
            comments = comments == null ? "" : comments;
            if (!comments.equals(commentsViewer.getDocument().get())) {
                discardNextEvent = true;
                commentsViewer.setMarkdown(comments == null ? "" : comments);
            }
        }
    }

    private void removeListeners() {
        if (property != null) {
            // Removal only works because the exact listener object passed to add is passed here
            // too, under the same "changed" key.
            property.removePropertyChangeListener("changed",
                    (PropertyChangeListener) modelListener.getListener());
        }
    }

    private void registerListeners() {
        if (property != null) {
            property.addPropertyChangeListener("changed",
                    (PropertyChangeListener) modelListener.getListener());
        }
    }



    @Override
    public void dispose() {
        // Detaches from the element so it stops notifying this section; the viewer widgets are
        // left alone here.
        removeListeners();
        property = null;
    }

}
