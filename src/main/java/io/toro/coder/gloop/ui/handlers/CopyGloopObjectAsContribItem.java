/*
 * Builds one push-button menu item per copy format, each firing the copy-as command with that
 * format set as its parameter value. The constructor gives the base class the command id and the
 * name of the parameter that carries the format, and makeContributions turns each label/value pair
 * it receives into an item.
 */
package io.toro.coder.gloop.ui.handlers;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.handlers.DynamicContributionItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

public class CopyGloopObjectAsContribItem extends DynamicContributionItem {

  /**
   * The second argument names the command parameter whose values become menu entries. The same
   * parameter name is used as the key when each item's parameters are filled in below.
   */
  public CopyGloopObjectAsContribItem() {
    super("io.toro.coder.gloop.ui.commands.CopyGloopObjectAs",
        "io.toro.coder.gloop.ui.commands.CopyGloopObjectAs.format");
  }

  @Override
  protected void makeContributions(List<IContributionItem> contribItems,
      Map<Object, Object> paramValues) {
    // Each map key is shown as the item's text and tooltip. Each map value is both the command
    // parameter and, for any format other than gloopDoc, the image key for the icon.
    paramValues.forEach((label, param) -> {
      CommandContributionItemParameter commandContribParam = new CommandContributionItemParameter(
          getServiceLocator(), "io.toro.coder.gloop.ui.commands.CopyGloopObjectAs",
          "io.toro.coder.gloop.ui.commands.CopyGloopObjectAs", CommandContributionItem.STYLE_PUSH);
      commandContribParam.label = (String) label;
      commandContribParam.tooltip = commandContribParam.label;
      // For the gloopDoc value the model-type image is used instead. Every other value, such as
      // "json", is passed straight to getImageDescriptor as an image key.
      if ("gloopDoc".equals(param)) {
        commandContribParam.icon = CoderUIPlugin
            .getImageDescriptor(Images.MODEL_TYPE);
      } else {
        commandContribParam.icon = CoderUIPlugin
            .getImageDescriptor((String) param);
      }
      // A single-entry map, so each item runs the command with exactly one format chosen.
      commandContribParam.parameters = Collections
          .singletonMap("io.toro.coder.gloop.ui.commands.CopyGloopObjectAs.format", param);
      CommandContributionItem item = new CommandContributionItem(commandContribParam);
      item.setVisible(true);
      contribItems.add(item);
    });
  }

}
