/*
 * Quick fix for a problem on a map step. It finds the step at the marker's step line number and,
 * only if that step is a map step, shows the mapper view on the UI thread and gives it focus.
 * Nothing happens when the marker has no step line number or the line resolves to no step or to a
 * non-map step. The label comes from the message bundle and also serves as the description.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.GloopMessages;
import io.toro.coder.gloop.ui.mapper.MapperView;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.gloop.resolver.GloopResolver;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

public class OpenMapperResolution extends GloopProblemResolution {
    
    @Override
    protected void apply(final GloopServiceObservable gloopService, final GloopProblemAttributes attrs, final IMarker marker, final UndoManager undoManager, final GloopResolver gloopResolver) {
        boolean _hasStepLineNumber = attrs.hasStepLineNumber();
        if (_hasStepLineNumber) {
            final Predicate<StepObservable<?>> _function = (StepObservable<?> it) -> {
                return (it instanceof MapStepObservable);
            };
            final Consumer<StepObservable<?>> _function_1 = (StepObservable<?> it) -> {
                final Runnable _function_2 = () -> {
                    final Predicate<IViewPart> _function_3 = (IViewPart it_1) -> {
                        return (it_1 instanceof MapperView);
                    };
                    final Consumer<IViewPart> _function_4 = (IViewPart it_1) -> {
                        it_1.setFocus();
                    };
                    // setFocus is called only if the view opened under that id really is a
                    // MapperView.
                    WorkbenchUtil.showView("io.toro.coder.gloop.ui.mapper.MapperView").filter(_function_3).ifPresent(_function_4);
                };
                // Wrapping the view opening in asyncExec makes it run later on the display thread,
                // after the quick fix returns, not inside the current call.
                PlatformUI.getWorkbench().getDisplay().asyncExec(_function_2);
            };
            GloopUtil.findStepByLine(((InvokeableObservable) gloopService), attrs.getStepLineNumber(), (-1)).filter(_function).ifPresent(_function_1);
        }
    }
    
    @Override
    protected String getImageName() {
        return "map_step";
    }
    
    @Override
    public String getDescription() {
        return this.getLabel();
    }
    
    @Override
    public String getLabel() {
        return GloopMessages.openMapperView();
    }
}
