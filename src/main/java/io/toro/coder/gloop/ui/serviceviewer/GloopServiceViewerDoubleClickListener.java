/*
 * Handles double-clicks in the Gloop service viewer by sending the selected step to the right
 * editor. Map and invoke steps open the mapper view. A map line that is not a set line opens the
 * mapper view and selects that line in the map-step, input or output mapper. Expression and Gloovy
 * steps and Gloovy script lines run the edit-Gloovy-script command.
 */
package io.toro.coder.gloop.ui.serviceviewer;

import io.toro.coder.gloop.core.model.ExpressionStepObservable;
import io.toro.coder.gloop.core.model.GloovyStepObservable;
import io.toro.coder.gloop.core.model.InvokeStepObservable;
import io.toro.coder.gloop.core.model.IterateStepObservable;
import io.toro.coder.gloop.core.model.MapStepObservable;
import io.toro.coder.gloop.core.model.MaplineStepObservable;
import io.toro.coder.gloop.core.model.SetStepObservable;
import io.toro.coder.gloop.core.model.StepObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.mapper.GloopMapper;
import io.toro.coder.gloop.ui.mapper.MapperView;
import io.toro.coder.ui.util.WorkbenchUtil;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.handlers.IHandlerService;

public class GloopServiceViewerDoubleClickListener implements IDoubleClickListener {

  /**
   * Both fields are set once in the constructor; handlerService runs the edit command.
   */
  private GloopServiceViewer gloopViewer;
  private IHandlerService handlerService;

  public GloopServiceViewerDoubleClickListener(final GloopServiceViewer viewer, final IHandlerService handlerService) {
    gloopViewer = viewer;
    this.handlerService = handlerService;
  }

  public void doubleClick(final DoubleClickEvent event) {
    Object obj = getTarget(event);
    // && binds tighter than ||, so an object whose class is exactly IterateStepObservable takes
    // the mapper branch whatever else it is. Other objects take that branch only if they are none
    // of the three Gloovy or expression types. A null target passes the first test, short-circuits
    // before getClass and then matches no case, so nothing happens.
    if (!(obj instanceof ExpressionStepObservable) && !(obj instanceof GloovyStepObservable)
        && !(obj instanceof GloovyStepObservable.GloovyScriptLine) || obj.getClass() == IterateStepObservable.class) {
      if ((obj instanceof MapStepObservable) || (obj instanceof InvokeStepObservable)) {
        WorkbenchUtil.showView("io.toro.coder.gloop.ui.mapper.MapperView");
      } else if ((obj instanceof MaplineStepObservable) && !(obj instanceof SetStepObservable)) {
        // Runs only if showView returns a view and that view is a MapperView.
        Consumer<IViewPart> _function = (view) -> {
          if ((view instanceof MapperView)) {
            MapperView mapperView = ((MapperView)view);
            MaplineStepObservable<?> line = ((MaplineStepObservable<?>)obj);
            StepObservable<?> parentStep = (StepObservable<?>) line.getParent();
            IStructuredSelection newSelection = new StructuredSelection(line);
            GloopMapper mapper = null;
            // Lines found among the parent's input lines go to the map-step mapper when the parent
            // is a map step, else to the input mapper. Every other line goes to the output mapper.
            List<?> _inputLines = GloopUtil.getInputLines(parentStep);
            boolean _contains = _inputLines.contains(line);
            if (_contains) {
              if ((parentStep instanceof MapStepObservable)) {
                mapper = mapperView.getMapStepMapper();
              } else {
                mapper = mapperView.getInputMapper();
              }
            } else {
              mapper = mapperView.getOutputMapper();
            }
            if (mapper != null) {
              // The true argument asks the viewer to reveal the selected line.
              mapper.getLineViewer().setSelection(newSelection, true);
            }
          }
        };
        WorkbenchUtil.showView("io.toro.coder.gloop.ui.mapper.MapperView").ifPresent(_function);
      }
    } else {
      try {
        // The command runs with no trigger event. All four command exceptions are swallowed, so a
        // double-click never propagates an error.
        handlerService.executeCommand("io.toro.coder.gloop.ui.commands.EditGloovyScript", null);
      } catch (NotDefinedException e) {
      } catch (NotEnabledException e) {
      } catch (NotHandledException e) {
      } catch (ExecutionException e) {
      }
    }
  }

  /**
   * Reads the viewer's current selection rather than the event; it is protected so subclasses can
   * choose another target.
   */
  protected Object getTarget(final DoubleClickEvent event) {
    return gloopViewer.getStructuredSelection().getFirstElement();
  }

}
