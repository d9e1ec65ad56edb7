/*
 * Base for validation rules that apply to one GloopObject subtype. match accepts an element only
 * when it is an instance of the configured type and the context is a GloopModelValidationContext.
 * validate then casts both and passes them to the typed abstract validate that subclasses
 * implement.
 */
package io.toro.coder.gloop.ui.modelviewer.validation;

import io.toro.coder.core.databind.model.validation.ValidationContext;
import io.toro.coder.core.databind.model.validation.ValidationRule;
import io.toro.gloop.object.property.GloopObject;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;

@Accessors(AccessorType.NONE)
public abstract class AbstractGloopObjectValidationRule<T extends GloopObject<?>> implements ValidationRule {
  /**
   * Runtime class used for both the instance check in match and the cast in validate; it is set
   * once by the constructor.
   */
  private final Class<T> type;
  
  @Override
  public final boolean match(final Object element, final ValidationContext context) {
    if ((this.type.isInstance(element) && (context instanceof GloopModelValidationContext))) {
      return true;
    }
    return false;
  }
  
  @Override
  public final List<IStatus> validate(final Object element, final ValidationContext context) {
    // These casts assume match returned true for the same arguments; any other input throws
    // ClassCastException.
    T _cast = this.type.<T>cast(element);
    GloopModelValidationContext _cast_1 = ((GloopModelValidationContext) context);
    return this.validate(_cast, _cast_1);
  }
  
  /**
   * Only called on objects of matched type and GloopModelValidationContext context
   */
  protected abstract List<IStatus> validate(final T object, final GloopModelValidationContext context);
  
  public AbstractGloopObjectValidationRule(final Class<T> type) {
    super();
    this.type = type;
  }
}
