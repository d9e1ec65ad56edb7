/*
 * Declares a new Gloop object of a chosen type in the active mapper, or opens a menu of types when
 * no type is given. With a type, it needs an undo manager, resolver, mapper and selected object
 * all present. It places the new object under the selected model, or under the selected object's
 * parent. It then runs the declare operation through the undo manager and starts name editing on
 * the new object.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.AbstractContextEditingStepObservable;
import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.gloop.core.model.GloopObservableFactory;
import io.toro.coder.gloop.core.operation.GloopOperationFactory;
import io.toro.coder.ui.util.UriQuickMenuCreator;
import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.resolver.GloopResolver;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.actions.QuickMenuCreator;

public class DeclareGloopObjectHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // A missing type parameter opens the quick menu of types. An empty type does nothing, and any
    // other value declares an object of that type.
    if (event.getParameter("io.toro.coder.gloop.ui.commands.AddGloopObject.type") == null) {
      showQuickMenu(event);
    } else if (!event.getParameter("io.toro.coder.gloop.ui.commands.AddGloopObject.type").isEmpty()) {
      // Each Optional must be present for the next step to run. If any one is absent, the command
      // ends silently without declaring anything.
      GloopHandlerUtil.getActiveUndoManager(event).ifPresent(undoManager -> {
        GloopHandlerUtil.getActiveGloopResolver(event).ifPresent(gloopResolver -> {
          GloopHandlerUtil.getActiveGloopMapper(event).ifPresent(mapper -> {
            GloopHandlerUtil.getSelectedGloopObject(event).ifPresent(object -> {
              AbstractContextEditingStepObservable<?> contextStep = mapper.getInput();
              GloopModelObservable targetParent = null;
              // A selected model becomes the container itself. Any other selected object puts the
              // new object beside it, under its parent.
              if (object instanceof GloopModelObservable) {
                targetParent = (GloopModelObservable) object;
              } else {
                targetParent = object.getParent();
              }
              // The new observable wraps the registered object for the requested type and is
              // created with targetParent as its parent.
              GloopObjectObservable<?> declaredObject = GloopObservableFactory.make(gloopResolver,
                  false, (GloopObjectObservable<?>) targetParent, getGloopObject(event));
              // The context model passed on is the output viewer's model, and the context step is
              // the mapper's input.
              IUndoableOperation op = declareGloopObjects(gloopResolver, mapper.getOutputViewer()
                  .getGloopModel(), contextStep, targetParent, Collections
                  .singletonList(declaredObject));
              // A null operation means nothing was declared, so neither execution nor name editing
              // happens.
              if (op != null) {
                undoManager.execute(op);
                // Name editing starts only after the operation has run through the undo manager,
                // so the declared object has already been added.
                mapper.getOutputViewer().editPropertyName(declaredObject);
              }
            });
          });
        });
      });
    }

    return null;
  }

  /**
   * Public and static so that other callers can build the same undoable declare operation. It
   * delegates directly to GloopOperationFactory.
   */
  public static IUndoableOperation declareGloopObjects(GloopResolver gloopResolver,
      GloopModelObservable contextModel, AbstractContextEditingStepObservable<?> contextEditingStep,
      GloopModelObservable targetParent, List<GloopObjectObservable<?>> declaredObjects) {
    return GloopOperationFactory.createDeclareGloopObjects(gloopResolver, contextModel,
        contextEditingStep, targetParent, declaredObjects);
  }

  /**
   * The menu is anchored to the widget of the SWT event that triggered the command. When the
   * trigger is not an SWT Event, the widget stays null.
   */
  private void showQuickMenu(ExecutionEvent event) {
    Widget triggerWidget = null;
    if (event.getTrigger() instanceof Event) {
      triggerWidget = ((Event) event.getTrigger()).widget;
    }
    QuickMenuCreator creator = new UriQuickMenuCreator(triggerWidget,
        "menu:io.toro.coder.gloop.ui.mapper.MapperView.declareGloopObject");
    creator.createMenu();
  }

  /**
   * Looks up the registered Gloop object for the type parameter. The result is passed to
   * GloopObservableFactory as the object to declare.
   */
  public GloopObject<?> getGloopObject(ExecutionEvent event) {
    String type = event.getParameter("io.toro.coder.gloop.ui.commands.AddGloopObject.type");
    return GloopObjectRegistry.getRegisteredObjectByType(type);
  }

}
