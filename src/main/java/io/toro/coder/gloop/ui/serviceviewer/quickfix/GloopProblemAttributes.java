/*
 * Reads a Gloop problem marker's attributes once into typed fields that the quick fixes query.
 * Step line and mapline indices default to -1 when absent. The input and output paths are split on
 * dots into segment arrays, and the property name is kept as given. Each has* method tells whether
 * its attribute was present.
 */
package io.toro.coder.gloop.ui.serviceviewer.quickfix;

import org.eclipse.core.resources.IMarker;

public class GloopProblemAttributes {

  /**
   * Unlike the mapline indices, a step line counts as present only when it is greater than zero,
   * so 0 is treated the same as missing.
   */
  private int stepLineNumber = -1;
  private int inputMaplineIndex = -1;
  private int outputMaplineIndex = -1;

  private String[] inputPath;

  private String[] outputPath;

  private String propertyName;


  public GloopProblemAttributes(IMarker marker) {
    stepLineNumber =
        marker.getAttribute("io.toro.coder.gloop.ui.marker.stepLineNumber", -1);
    inputMaplineIndex =
        marker.getAttribute("io.toro.coder.gloop.ui.marker.inputMaplineIndex", -1);
    outputMaplineIndex =
        marker.getAttribute("io.toro.coder.gloop.ui.marker.outputMaplineIndex", -1);

    String inputPathString =
        marker.getAttribute("io.toro.coder.gloop.ui.marker.inputPath", null);
    if (inputPathString != null) {
      // Splits on a literal dot, so "order.items" gives {"order","items"}. An empty attribute
      // string gives a single empty segment rather than null, so hasInputPath still reports it as
      // present.
      inputPath = inputPathString.split("\\.");
    }
    String outputPathString =
        marker.getAttribute("io.toro.coder.gloop.ui.marker.outputPath", null);
    if (outputPathString != null) {
    outputPath = outputPathString.split("\\.");
    }
    propertyName =
        marker.getAttribute("io.toro.coder.gloop.ui.marker.propertyName", null);


  }

  public int getStepLineNumber() {
    return stepLineNumber;
  }

  public boolean hasStepLineNumber() {
    if (stepLineNumber > 0) {
      return true;
    }
    return false;
  }

  public int getInputMaplineIndex() {
    return inputMaplineIndex;
  }

  public boolean hasInputMaplineIndex() {
    if (inputMaplineIndex >= 0) {
      return true;
    }
    return false;
  }

  public int getOutputMaplineIndex() {
    return outputMaplineIndex;
  }

  public boolean hasOutputMaplineIndex() {
    if (outputMaplineIndex >= 0) {
      return true;
    }
    return false;
  }


  public String[] getInputPath() {
    return inputPath;
  }

  public boolean hasInputPath() {
    if (inputPath != null) {
      return true;
    }
    return false;
  }


  public String[] getOutputPath() {
    return outputPath;
  }

  public boolean hasOutputPath() {
    if (outputPath != null) {
      return true;
    }
    return false;
  }

  public boolean hasPropertyName() {
    if (propertyName != null) {
      return true;
    }
    return false;
  }

  public String getPropertyName() {
    return propertyName;
  }


}
