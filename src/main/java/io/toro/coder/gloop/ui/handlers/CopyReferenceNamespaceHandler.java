/*
 * Copies to the clipboard, one per line, the namespaces of the elements currently selected. For
 * each selected element, every registered ReferenceAdapter that accepts the element is asked for a
 * Reference. Null references are dropped, and the first non-blank namespace wins. Elements that
 * yield no namespace are skipped. If no element yields one, the clipboard is left untouched.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.integrate.ui.search.reference.Reference;
import io.toro.coder.integrate.ui.search.reference.ReferenceAdapter;
import io.toro.coder.integrate.ui.search.reference.ReferenceAdapterExtensionManager;
import io.toro.coder.ui.util.ClipboardUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;

public class CopyReferenceNamespaceHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // HandlerUtil returns an empty selection when the current selection is not structured, so
        // that case copies nothing instead of failing.
        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        // The adapter list is fetched once per execution and shared by every selected element.
        List<ReferenceAdapter> adapters = window.getService(ReferenceAdapterExtensionManager.class).getAdapters();
        Function1<Object, String> _function = (Object element) -> {
            final Function1<ReferenceAdapter, Boolean> _function_1 = (ReferenceAdapter it) -> {
                boolean _isReference = it.isReference(element);
                return Boolean.valueOf(_isReference);
            };
            final Function1<ReferenceAdapter, Reference> _function_2 = (ReferenceAdapter it) -> {
                Reference _reference = it.getReference(element);
                return _reference;
            };
            final Function1<Reference, String> _function_3 = (Reference it) -> {
                String _namespace = it.getNamespace();
                return _namespace;
            };
            final Function1<String, Boolean> _function_4 = (String it) -> {
                boolean _isNotBlank = StringUtils.isNotBlank(it);
                return Boolean.valueOf(_isNotBlank);
            };
            // The Xtend iterable operations are lazy, so findFirst stops asking adapters once a
            // match is found. For example, with adapters A (rejects), B (accepts, null reference),
            // C (namespace "  ") and D (namespace "x.y"), the result is "x.y". If nothing matches,
            // the result is null.
            return IterableExtensions.<String>findFirst(IterableExtensions.<Reference, String>map(IterableExtensions.<Reference>filterNull(IterableExtensions.<ReferenceAdapter, Reference>map(IterableExtensions.<ReferenceAdapter>filter(adapters, _function_1), _function_2)), _function_3), _function_4);
        };
        final Function1<Object, String> toNamespace = _function;
        // The mapped list is a lazy view, so each pass over _filterNull reruns the adapter
        // lookups. Both isEmpty and join iterate it.
        Iterable<String> _filterNull = IterableExtensions.<String>filterNull(ListExtensions.<Object, String>map(selection.toList(), toNamespace));
        boolean _isEmpty = IterableExtensions.isEmpty(_filterNull);
        boolean _not = (!_isEmpty);
        if (_not) {
            // Selection order is kept: two elements with namespaces a.b and c.d copy as
            // "a.b\nc.d".
            String _join = IterableExtensions.join(_filterNull, "\n");
            ClipboardUtil.copyText(_join);
        }
        return null;
    }
}
