/*
 * Turns validation statuses into Gloop problem markers on the model file passed to the
 * constructor. The marker's message is always set; for Gloop statuses the location and the extra
 * attributes are filled in as well.
 */
package io.toro.coder.gloop.ui.modelviewer.validation;

import io.toro.coder.ui.validation.MarkerValidationAdapter;

import java.util.function.BiConsumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;

@SuppressWarnings("all")
public class GloopModelProblemMarkerValidationAdapter extends MarkerValidationAdapter {
  public GloopModelProblemMarkerValidationAdapter(final IFile modelFile) {
    super(modelFile);
  }
  
  @Override
  protected void configureMarker(final IMarker marker, final IStatus status) throws CoreException {
    String _message = status.getMessage();
    marker.setAttribute(IMarker.MESSAGE, _message);
    // A plain IStatus only gets a message, because the location and the extra attributes exist
    // only on the Gloop status subtype.
    if ((status instanceof GloopObjectValidationStatus)) {
      String _path = ((GloopObjectValidationStatus)status).getPath();
      boolean _tripleNotEquals = (_path != null);
      // With path a.b the location reads "Property a.b"; a null path leaves the location unset.
      // The problem id is not written to the marker here.
      if (_tripleNotEquals) {
        StringConcatenation _builder = new StringConcatenation();
        _builder.append("Property ");
        String _path_1 = ((GloopObjectValidationStatus)status).getPath();
        _builder.append(_path_1);
        marker.setAttribute(IMarker.LOCATION, _builder.toString());
      }
      // setAttribute throws the checked CoreException, which a BiConsumer cannot declare, so it is
      // rethrown unchecked and still propagates out of configureMarker.
      final BiConsumer<String, String> _function = (String key, String value) -> {
        try {
          marker.setAttribute(key, value);
        } catch (Throwable _e) {
          throw Exceptions.sneakyThrow(_e);
        }
      };
      ((GloopObjectValidationStatus)status).getExtraAttributes().forEach(_function);
    }
  }
  
  @Override
  protected String getMarkerType() {
    return "io.toro.coder.gloop.ui.marker.GloopProblem";
  }
}
