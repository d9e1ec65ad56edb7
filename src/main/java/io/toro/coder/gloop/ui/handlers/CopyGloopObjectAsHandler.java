/*
 * Copies the current Gloop selection to the clipboard as Gloop doc, XML, JSON or YAML, chosen by
 * the command's format parameter. The selection is first reduced to one GloopModel by getModel,
 * then serialized by the model method matching the format.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.gloop.core.model.GloopModelObservable;
import io.toro.coder.gloop.core.model.GloopObjectObservable;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class CopyGloopObjectAsHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // The format parameter holds one of the values defined in CopyGloopObjectAsParameterValues,
    // set by the menu items built in CopyGloopObjectAsContribItem.
    String format = event.getParameter("io.toro.coder.gloop.ui.commands.CopyGloopObjectAs.format");
    List<GloopObjectObservable<?>> gloopObjects = GloopHandlerUtil
        .getFilteredSelectedGloopObjects(event);
    // With nothing usable selected, the command does nothing and the clipboard is left unchanged.
    if (gloopObjects.isEmpty()) {
      return null;
    }
    GloopModel model = getModel(gloopObjects);
    String formatted = null;
    switch (format) {
      case CopyGloopObjectAsParameterValues.GLOOP_DOC:
        // The Gloop doc string is Java-escaped, so quotes, backslashes and line breaks become
        // escape sequences and the text can be pasted inside a Java string literal.
        formatted = StringEscapeUtils.escapeJava(model.getGloopDocString());
        break;
      case CopyGloopObjectAsParameterValues.XML:
        formatted = model.asXml(false, Collections.emptyMap(), true, true);
        break;
      case CopyGloopObjectAsParameterValues.JSON:
        formatted = model.asJson(true, false);
        break;
      case CopyGloopObjectAsParameterValues.YAML:
        formatted = model.asYaml(true);
        break;
    }
    // A format that matches no case leaves formatted null, and then nothing is copied.
    if (formatted != null) {
      ClipboardUtil.copyText(formatted);
    }
    return null;
  }

  /**
   * A single selected model is serialized as it is. Any other selection, for example two
   * properties or one property, is wrapped in a new model named "copy". Clones are added to that
   * wrapper rather than the selected objects themselves, so the objects shown in the editor are
   * not handed to the temporary model.
   */
  private GloopModel getModel(List<GloopObjectObservable<?>> gloopObjects) {
    GloopModel model = null;
    if (gloopObjects.size() == 1 && gloopObjects.get(0) instanceof GloopModelObservable) {
      model = (GloopModel) gloopObjects.get(0).getGloopObject();
    } else {
      model = new GloopModel("copy");
      for (GloopObjectObservable<?> gloopObject : gloopObjects) {
        model.addChild((GloopObject) gloopObject.getGloopObject().clone());
      }
    }
    return model;
  }

}
