/*
 * Defines how a mapper gets the context models, name and image for the current selection, and how
 * listeners are told when that context changes.
 */
package io.toro.coder.gloop.ui.mapper;

import io.toro.coder.core.databind.model.ModelPropertyChangeListener;
import io.toro.coder.gloop.core.model.GloopModelObservable;

import org.eclipse.swt.graphics.Image;

public interface GloopContextFactory {

  /**
   * Shared zero-length result for selections that yield no context.
   */
  GloopModelObservable[] EMPTY = new GloopModelObservable[0];

  GloopModelObservable[] makeContext(Object currentSelection);

  String getName(Object currentSelection);

  Image getImage(Object currentSelection);

  void addContextChangedListener(ModelPropertyChangeListener listener);

  void removeContextChangedListener(ModelPropertyChangeListener listener);
}
