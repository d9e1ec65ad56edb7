/*
 * Opens the mapper view and moves keyboard focus to one of its trees, chosen by the command's
 * parameter.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.ui.util.WorkbenchUtil;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class FocusMapperTreeHandler extends AbstractHandler {
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // A missing parameter becomes an empty string, which matches no case below, so the view is
    // still shown but no tree gets focus.
    String eventParam =
        StringUtils.defaultString(event.getParameter("io.toro.coder.gloop.ui.commands.FocusMapperTree.tree"));
    if (eventParam != null) {
      // An empty Optional means the view could not be shown, and nothing happens. The cast expects
      // the view registered under this id to be a MapperView.
      WorkbenchUtil.showView("io.toro.coder.gloop.ui.mapper.MapperView").ifPresent(view -> {
        MapperView mapperView = (MapperView) view;
        switch (eventParam) {
          case FocusMapperTreeParameterValues.OUTPUT_MAPPER_OUTPUT_TREE:
            mapperView.getOutputMapper().getOutputViewer().setFocus();
            break;
          case FocusMapperTreeParameterValues.OUTPUT_MAPPER_INPUT_TREE:
            mapperView.getOutputMapper().getInputViewer().setFocus();
            break;
          case FocusMapperTreeParameterValues.INPUT_MAPPER_OUTPUT_TREE:
            // Both the map-step mapper and the input mapper are asked to take focus, with the
            // input mapper last.
            mapperView.getMapStepMapper().getOutputViewer().setFocus();
            mapperView.getInputMapper().getOutputViewer().setFocus();
            break;
          case FocusMapperTreeParameterValues.INPUT_MAPPER_INPUT_TREE:
            mapperView.getMapStepMapper().getInputViewer().setFocus();
            mapperView.getInputMapper().getInputViewer().setFocus();
            break;
        }
      });
    }
    return null;
  }
}
