/*
 * Shows a popup dialog with a filter field above a table and, beside the table, an info pane that
 * is a Browser or, where none can be made, a StyledText. Providers feed proposals through
 * addProposals, from any thread, and every change of proposals or filter rebuilds the rows with
 * updateRows. The rows are category headings, proposals, or one placeholder string. The done flag
 * makes sure exactly one handler is told: choose sets it, closes the popup and then calls
 * choiceHandler, while any other close runs cancelHandler.
 */
package io.toro.coder.ui.contentassist;

import io.toro.coder.ui.util.CoderStyler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The popup of a {@link ContentAssistAdapter}: a filter field over the proposals, grouped under their categories,
 * and the info of the selected proposal beside them. Up and Down move the selection, Return (with modifiers) or a
 * double-click chooses the selected proposal, Escape or leaving the popup cancels it.
 */
class ContentAssistPopup extends PopupDialog
{
	/**
	 * Told of the proposal chosen, once the popup is closed
	 */
	interface ChoiceHandler
	{
		/**
		 * modifier holds only the SWT.MODIFIER_MASK bits of the key or mouse state, e.g. SWT.MOD2
		 * for Shift+Return.
		 */
		void chosen(ContentProposal proposal, int modifier);
	}

	private static final String NO_PROPOSALS = "No proposals"; //$NON-NLS-1$
	private static final Point SIZE = new Point(640, 320);

	private final Point location;
	private final List<ContentProposalCategory> categories;
	private final String initialFilter;
	private final ChoiceHandler choiceHandler;
	private final Runnable cancelHandler;
	private final List<ContentProposal> proposals = new ArrayList<>();
	/**
	 * Mixes ContentProposalCategory, ContentProposal and the NO_PROPOSALS string; updateRows
	 * replaces it as a whole and the table indexes match it.
	 */
	private List<Object> rows = new ArrayList<>();
	/**
	 * Set by the first choice or close, so a later choose does nothing and close runs
	 * cancelHandler at most once.
	 */
	private boolean done;

	private Text filterText;
	private TableViewer viewer;
	private SashForm sash;
	private Browser infoBrowser;
	private StyledText infoText;

	/**
	 * @param message shown at the top of the popup, null for none
	 * @param categories in the order their groups come when their proposals have the same priority
	 */
	ContentAssistPopup(Shell parent, Point location, List<ContentProposalCategory> categories, String message,
		String filter, ChoiceHandler choiceHandler, Runnable cancelHandler)
	{
		// Takes the focus on open and keeps neither size nor location between openings; message
		// becomes the title text.
		super(parent, PopupDialog.INFOPOPUPRESIZE_SHELLSTYLE, true, false, false, false, false, message, null);
		this.location = location;
		this.categories = categories;
		// A null filter becomes empty so that createDialogArea can set the text and place the
		// caret after it.
		this.initialFilter = filter != null ? filter : ""; //$NON-NLS-1$
		this.choiceHandler = choiceHandler;
		this.cancelHandler = cancelHandler;
	}

	/**
	 * Adds proposals given by a provider; may be called from any thread
	 */
	void addProposals(List<? extends ContentProposal> added)
	{
		if (added == null || added.isEmpty())
		{
			return;
		}
		List<ContentProposal> copy = new ArrayList<>(added);
		Display display = getShell() != null ? getShell().getDisplay() : Display.getDefault();
		// Off the UI thread, the copy is posted to the display and this method runs again there,
		// so proposals only ever change on the UI thread.
		if (Display.getCurrent() == null)
		{
			display.asyncExec(() -> addProposals(copy));
			return;
		}
		copy.stream().filter(Objects::nonNull).forEach(proposals::add);
		// Proposals that come before the table exists are only stored; the updateRows call in
		// createDialogArea shows them.
		if (viewer != null && !viewer.getControl().isDisposed())
		{
			updateRows();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(area);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(area);

		filterText = new Text(area, SWT.SINGLE);
		filterText.setText(initialFilter);
		// Caret at the end, so typing extends the initial filter.
		filterText.setSelection(initialFilter.length());
		filterText.setMessage("Type to filter"); //$NON-NLS-1$
		GridDataFactory.fillDefaults().grab(true, false).applyTo(filterText);
		filterText.addModifyListener(e -> updateRows());
		filterText.addListener(SWT.KeyDown, this::handleFilterKey);
		// Escape and Return are kept from traversing the shell, so handleFilterKey gets them as
		// key presses.
		filterText.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN)
			{
				e.doit = false;
			}
		});

		sash = new SashForm(area, SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);
		viewer = new TableViewer(sash, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new RowLabelProvider()));
		viewer.addSelectionChangedListener(e -> handleRowSelected());
		// A double-click or Return in the table itself; stateMask carries the held modifiers.
		viewer.getTable().addListener(SWT.DefaultSelection, e -> choose(e.stateMask));
		createInfoControl(sash);
		sash.setWeights(55, 45);
		// First fill, applying the initial filter to whatever proposals are already in.
		updateRows();
		return area;
	}

	@Override
	protected Control getFocusControl()
	{
		return filterText;
	}

	@Override
	protected Point getDefaultSize()
	{
		return SIZE;
	}

	@Override
	protected Point getDefaultLocation(Point initialSize)
	{
		return location;
	}

	@Override
	public boolean close()
	{
		// The shell is closed before cancelHandler runs, so the adapter sees the popup without a
		// shell.
		boolean closed = super.close();
		if (!done)
		{
			done = true;
			cancelHandler.run();
		}
		return closed;
	}

	private void createInfoControl(Composite parent)
	{
		try
		{
			infoBrowser = new Browser(parent, SWT.NONE);
		}
		catch (SWTError e)
		{
			// No browser on this platform: the info is shown as plain text
			infoText = new StyledText(parent, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
			infoText.setMargins(4, 4, 4, 4);
		}
	}

	private void handleFilterKey(Event e)
	{
		// Rows visible at once, e.g. a 180 pixel client area with 18 pixel items gives 10; both
		// maxima keep it at least 1 and avoid dividing by zero.
		int rowCount = Math.max(1, viewer.getTable().getClientArea().height / Math.max(1, viewer.getTable().getItemHeight()));
		switch (e.keyCode)
		{
		case SWT.ARROW_UP -> moveSelection(-1);
		case SWT.ARROW_DOWN -> moveSelection(1);
		case SWT.PAGE_UP -> moveSelection(-rowCount);
		case SWT.PAGE_DOWN -> moveSelection(rowCount);
		case SWT.CR, SWT.KEYPAD_CR -> choose(e.stateMask);
		case SWT.ESC -> close();
		// Other keys keep doit, so they reach the text and change the filter.
		default -> {
			return;
		}
		}
		e.doit = false;
	}

	// Moves the selection by delta rows, skipping category rows
	private void moveSelection(int delta)
	{
		int current = viewer.getTable().getSelectionIndex();
		// Clamped into the rows, e.g. 5 rows, index 3 and delta 10 give 4; no selection (-1) with
		// delta 1 gives 0.
		int index = Math.max(0, Math.min(rows.size() - 1, current + delta));
		int step = delta < 0 ? -1 : 1;
		while (index >= 0 && index < rows.size() && !(rows.get(index) instanceof ContentProposal))
		{
			index += step;
		}
		// E.g. rows [category, p1, p2] at p1 moving up: index 0 is a heading, so index becomes -1
		// and the search from 0 downward lands back on p1.
		if (index < 0 || index >= rows.size())
		{
			// Nothing to select that way: the first or last proposal
			index = firstProposalIndex(step < 0 ? 0 : rows.size() - 1, -step);
		}
		// -1 when no row is a proposal, e.g. only the placeholder.
		if (index >= 0)
		{
			viewer.setSelection(new StructuredSelection(rows.get(index)), true);
		}
	}

	private int firstProposalIndex(int from, int step)
	{
		// A negative from, as indexOf gives for a missing row, returns -1 at once.
		for (int index = from; index >= 0 && index < rows.size(); index += step)
		{
			if (rows.get(index) instanceof ContentProposal)
			{
				return index;
			}
		}
		return -1;
	}

	private void handleRowSelected()
	{
		Object selected = viewer.getStructuredSelection().getFirstElement();
		// Also reached for the placeholder row, which has no proposal after it and so leaves the
		// selection empty; the new selection calls this method again.
		if (selected != null && !(selected instanceof ContentProposal))
		{
			// A category row: select its first proposal
			int index = firstProposalIndex(rows.indexOf(selected), 1);
			viewer.setSelection(index >= 0 ? new StructuredSelection(rows.get(index)) : StructuredSelection.EMPTY);
			return;
		}
		showInfo(selected instanceof ContentProposal proposal ? proposal.getInfo() : null);
	}

	private void showInfo(String info)
	{
		if (info == null || info.isBlank())
		{
			// Maximizing the table hides the info pane.
			sash.setMaximizedControl(viewer.getControl());
			return;
		}
		if (infoBrowser != null)
		{
			// Javadoc is rewritten first because its output is Markdown (backticks and __Title:__)
			// that markdownToHtml then renders.
			infoBrowser.setText("<html><head><style>body { font-family: sans-serif; font-size: 9pt; margin: 4px; }" //$NON-NLS-1$
				+ "</style></head><body>" + InfoUtil.markdownToHtml(InfoUtil.javadocToHtml(info)) + "</body></html>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			infoText.setText(info);
		}
		sash.setMaximizedControl(null);
	}

	private void choose(int stateMask)
	{
		// A second choice, e.g. a DefaultSelection right after Return, is ignored through done.
		if (!(viewer.getStructuredSelection().getFirstElement() instanceof ContentProposal proposal) || done)
		{
			return;
		}
		done = true;
		// With done already set, close skips cancelHandler, and the choice is handed over only
		// after the popup is gone.
		close();
		choiceHandler.chosen(proposal, stateMask & SWT.MODIFIER_MASK);
	}

	// Filters and groups the proposals into the rows of the table, keeping the selected proposal if still shown
	private void updateRows()
	{
		// Matching is case-insensitive and ignores surrounding spaces.
		String filter = filterText.getText().strip().toLowerCase();
		Map<String, List<ContentProposal>> groups = new LinkedHashMap<>();
		for (ContentProposal proposal : proposals)
		{
			if (matches(proposal, filter))
			{
				// Proposals with a null category share one group with those whose category id is
				// empty.
				groups.computeIfAbsent(Objects.toString(proposal.getCategory(), ""), key -> new ArrayList<>()) //$NON-NLS-1$
					.add(proposal);
			}
		}
		// Lower priority first, then sort key ignoring case, a null sort key counting as empty.
		Comparator<ContentProposal> proposalOrder = Comparator.comparingInt(ContentProposal::getPriority)
			.thenComparing(proposal -> Objects.toString(proposal.getSortKey(), ""), String.CASE_INSENSITIVE_ORDER); //$NON-NLS-1$
		groups.values().forEach(group -> group.sort(proposalOrder));
		List<String> groupOrder = new ArrayList<>(groups.keySet());
		// A group ranks by its first, lowest priority, then by the position of its category; e.g.
		// C at priority 0, then B and A at priority 1 in category order.
		groupOrder.sort(Comparator.<String> comparingInt(id -> groups.get(id).get(0).getPriority())
			.thenComparingInt(this::categoryIndex));

		List<Object> newRows = new ArrayList<>();
		for (String id : groupOrder)
		{
			// A heading row only for a category added to the popup; other groups show their
			// proposals without one.
			categories.stream().filter(category -> category.getId().equals(id)).findFirst().ifPresent(newRows::add);
			newRows.addAll(groups.get(id));
		}
		if (newRows.isEmpty())
		{
			newRows.add(NO_PROPOSALS);
		}
		// Read before setInput replaces the table items.
		Object selected = viewer.getStructuredSelection().getFirstElement();
		rows = newRows;
		viewer.setInput(rows);
		// The old proposal stays selected if it is still among the rows (by equals), else the
		// first proposal is.
		int index = selected != null && rows.contains(selected) ? rows.indexOf(selected) : firstProposalIndex(0, 1);
		viewer.setSelection(index >= 0 ? new StructuredSelection(rows.get(index)) : StructuredSelection.EMPTY, true);
		// With no proposal row the info pane is hidden here, even if the selection did not change.
		if (index < 0)
		{
			showInfo(null);
		}
	}

	private int categoryIndex(String id)
	{
		for (int index = 0; index < categories.size(); index++)
		{
			if (categories.get(index).getId().equals(id))
			{
				return index;
			}
		}
		// Ids of no added category sort after all added ones.
		return categories.size();
	}

	// Whether the key (else the label) of proposal contains filter
	private static boolean matches(ContentProposal proposal, String filter)
	{
		if (filter.isEmpty())
		{
			return true;
		}
		// E.g. filter "map" matches key "HashMap"; with no key the label text is used.
		String key = proposal.getKey() != null ? proposal.getKey() : proposal.getLabel().getString();
		return key.toLowerCase().contains(filter);
	}

	private static class RowLabelProvider extends LabelProvider implements IStyledLabelProvider
	{
		@Override
		public StyledString getStyledText(Object element)
		{
			if (element instanceof ContentProposal proposal)
			{
				StyledString label = proposal.getLabel();
				return label != null ? label : new StyledString();
			}
			if (element instanceof ContentProposalCategory category)
			{
				// The label, else the id, in bold.
				return new StyledString(Objects.toString(category.getLabel(), category.getId()), CoderStyler.getBoldStyler());
			}
			// The placeholder string, in qualifier style.
			return new StyledString(String.valueOf(element), StyledString.QUALIFIER_STYLER);
		}

		@Override
		public Image getImage(Object element)
		{
			if (element instanceof ContentProposal proposal)
			{
				return proposal.getImage();
			}
			return element instanceof ContentProposalCategory category ? category.getImage() : null;
		}
	}
}
