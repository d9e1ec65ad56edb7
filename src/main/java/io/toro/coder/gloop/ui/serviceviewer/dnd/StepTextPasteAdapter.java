/*
 * Pastes clipboard text into a Gloop service viewer as steps. performPaste picks a target from the
 * viewer's selection, or the whole service when nothing is selected, and parses the text. It tries
 * StepUtils.from first and falls back to JSON fed to StepUtils.linesFrom. Each resulting Step is
 * wrapped in an observable bound to that target, and the batch goes to a StepPasteAdapter built on
 * the same viewer. Only TextTransfer data is offered.
 */
package io.toro.coder.gloop.ui.serviceviewer.dnd;

import groovy.json.JsonSlurper;

import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.ui.dnd.PasteAdapter;
import io.toro.coder.gloop.ui.serviceviewer.GloopServiceViewer;
import io.toro.gloop.service.step.Step;
import io.toro.gloop.service.step.StepUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

public class StepTextPasteAdapter implements PasteAdapter {

    private GloopServiceViewer gloopViewer;
    private StepPasteAdapter delegate;

    public StepTextPasteAdapter(GloopServiceViewer gloopViewer) {
        this.gloopViewer = gloopViewer;
        delegate = new StepPasteAdapter(gloopViewer);
    }

    @Override
    public boolean performPaste(Object data) {
        // With an empty selection the service itself becomes the target, so a paste with nothing
        // selected still has a place to go.
        Object target = gloopViewer.getStructuredSelection().getFirstElement();
        if (target == null) {
            target = gloopViewer.getGloopService();
        }

        // Any target that is not an InvokeableObservable ends with false and nothing pasted.
        if (target instanceof InvokeableObservable) {
            InvokeableObservable<?> targetInvokeable = (InvokeableObservable<?>)target;
            Object object = null;

            // Could be a step or a list of steps
            try {
                object = StepUtils.from(data);

            } catch (Exception e) {
                // The String cast sits inside this inner try, so non-text data or text that is
                // neither step text nor JSON makes the paste return false.
                try {
                    // Maybe now the string is JSON
                    Object parseText = new JsonSlurper().parseText((String)data);
                    object = StepUtils.linesFrom(parseText);

                } catch (Exception e2) {
                    return false;
                }
            }

            // A single Step gives one entry; a List keeps only its Step elements and skips the
            // rest; any other parsed result gives no steps.
            List<StepObservable<?>> steps = new ArrayList<>();
            if (object instanceof Step) {
                steps.add(GloopObservableFactory.make(gloopViewer.getGloopResolver(), targetInvokeable, (Step)object));

            } else if (object instanceof List) {
                ((List<?>)object).forEach(o -> {
                    if (o instanceof Step) {
                        steps.add(GloopObservableFactory.make(gloopViewer.getGloopResolver(), targetInvokeable, (Step)o));
                    }
                });
            }

            // An empty batch returns false here, so the delegate is never asked to paste an empty
            // selection.
            if (steps.isEmpty()) {
                return false;
            }

            return delegate.performPaste(new StructuredSelection(steps));
        }

        return false;
    }

    @Override
    public Set<Transfer> getTransferTypes() {
        return Collections.singleton(TextTransfer.getInstance());
    }
}
