/*
 * Adapts Gloop code service metadata into a Service for the service picker. getAdapter answers
 * only when a Service is requested for a GloopCodeServiceMetadata. The resulting Service is named
 * by a Java-like signature built from the metadata, grouped under the metadata's class name and
 * typed GROOVY.
 */
package io.toro.coder.gloop.ui.servicepicker;

import io.toro.gloop.develop.model.GloopCodeServiceMetadata;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;

import java.util.List;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.xtend2.lib.StringConcatenation;

public class GloopServiceMetadataAdapterFactory implements IAdapterFactory {

  /**
   * The only target type advertised; it must match the type check in getAdapter.
   */
  private static final Class<?>[] ADAPTER_LIST = new Class<?>[] { Service.class };

  @SuppressWarnings({ "unchecked" })
  public <T> T getAdapter(final Object adaptableObject, final Class<T> adapterType) {
    if (adapterType == Service.class && adaptableObject instanceof GloopCodeServiceMetadata) {
      Service result = null;
      GloopCodeServiceMetadata serviceMetadata = (GloopCodeServiceMetadata) adaptableObject;

      String qualifiedName = getQualifiedName(serviceMetadata);

      result = Service.builder()
          .name(qualifiedName)
          .groupName(serviceMetadata.getClassName())
          .type(ServiceGroup.Type.GROOVY)
          .build();
      // The unchecked cast holds because adapterType was checked to be Service.class.
      return (T) result;
    }
    // Any other type or object returns null, the adapter-factory way of saying it cannot adapt.
    return null;
  }

  public Class<?>[] getAdapterList() {
    return ADAPTER_LIST;
  }

  /**
   * Example: return type String, class a.B, method run, parameters [int, String] and no exceptions
   * gives "public static String a.B.run(int,String)". With exceptions [IOException] it adds "
   * throws IOException". Separators are a bare comma with no space.
   */
  private String getQualifiedName(final GloopCodeServiceMetadata metadata) {
    StringConcatenation concat = new StringConcatenation();
    concat.append("public static ");
    String _returnType = metadata.getReturnType();
    concat.append(_returnType);
    concat.append(" ");
    String _className = metadata.getClassName();
    concat.append(_className);
    concat.append(".");
    String _methodName = metadata.getMethodName();
    concat.append(_methodName);
    concat.append("(");
    // The flag puts a comma before every parameter except the first; an empty list gives "()".
    boolean _hasElements = false;
    List<String> _parameters = metadata.getParameters();
    for (final String parm : _parameters) {
      if (!_hasElements) {
        _hasElements = true;
      } else {
        concat.appendImmediate(",", "");
      }
      concat.append(parm);
    }
    concat.append(")");
    {
      // The throws clause appears only when at least one exception is listed.
      boolean _isEmpty = metadata.getExceptions().isEmpty();
      boolean _not = (!_isEmpty);
      if (_not) {
        concat.append(" throws ");
        boolean _hasElements_1 = false;
        List<String> _exceptions = metadata.getExceptions();
        for (final String exc : _exceptions) {
          if (!_hasElements_1) {
            _hasElements_1 = true;
          } else {
            concat.appendImmediate(",", "");
          }
          concat.append(exc);
        }
      }
    }
    return concat.toString();
  }

}
