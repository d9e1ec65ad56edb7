/*
 * Supplies the children the validator walks. A collection is returned as it is, a GloopModel
 * yields its Gloop properties, and any other element gets an empty list.
 */
package io.toro.coder.gloop.ui.modelviewer.validation;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;

@SuppressWarnings("all")
class GloopModelValidatorContentProvider implements Function<Object, Collection<Object>> {
  @Override
  public Collection<Object> apply(final Object element) {
    List<Object> _xblockexpression = null;
    {
      List<Object> _xifexpression = null;
      if ((element instanceof Collection<?>)) {
        return ((Collection<Object>)element);
      } else {
        List<Object> _xifexpression_1 = null;
        if ((element instanceof GloopModel)) {
          // The false argument goes unchanged to getGloopProperties. The result is copied into a
          // new ArrayList, so the returned list is separate from the list the model returned.
          final LinkedList<GloopObject<?>> gloopProperties = ((GloopModel)element).getGloopProperties(false);
          return new ArrayList<Object>(gloopProperties);
        } else {
          _xifexpression_1 = CollectionLiterals.<Object>emptyList();
        }
        _xifexpression = _xifexpression_1;
      }
      _xblockexpression = _xifexpression;
    }
    return _xblockexpression;
  }
}
