/*
 * Carries an error message along with the property path and problem id that rules set and
 * GloopModelProblemMarkerValidationAdapter reads. The error factory creates the status and lets a
 * callback fill in these fields before returning it.
 */
package io.toro.coder.gloop.ui.modelviewer.validation;

import io.toro.coder.ui.validation.ValidationStatus;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * An IStatus extension used so that any marker created from this status can have a reference to the Gloop property in the model file.
 */
@SuppressWarnings("all")
@Accessors
public class GloopObjectValidationStatus extends ValidationStatus {
  private String path;
  
  /**
   * Identifier for the kind of problem, such as ValidModelReferenceRule.MODEL_REFERENCE_NOT_FOUND;
   * it stays null unless a builder sets it.
   */
  private String problemId;
  
  public GloopObjectValidationStatus(final int severity, final String message) {
    super(severity, message);
  }
  
  /**
   * Severity is always ERROR. The builder runs once on the new status before it is returned, for
   * example to set the path or add extra attributes.
   */
  public static GloopObjectValidationStatus error(final String message, final Procedures.Procedure1<? super GloopObjectValidationStatus> builder) {
    GloopObjectValidationStatus _xblockexpression = null;
    {
      final GloopObjectValidationStatus status = new GloopObjectValidationStatus(IStatus.ERROR, message);
      builder.apply(status);
      _xblockexpression = status;
    }
    return _xblockexpression;
  }
  
  @Pure
  public String getPath() {
    return this.path;
  }
  
  public void setPath(final String path) {
    this.path = path;
  }
  
  @Pure
  public String getProblemId() {
    return this.problemId;
  }
  
  public void setProblemId(final String problemId) {
    this.problemId = problemId;
  }
}
