/*
 * Immutable holder of the Gloop resolver and dependency resolver that rules read.
 * GloopModelValidator returns this one instance as the context for every object it validates, and
 * AbstractGloopObjectValidationRule only matches when the context is of this type.
 */
package io.toro.coder.gloop.ui.modelviewer.validation;

import io.toro.coder.core.databind.model.validation.ValidationContext;
import io.toro.coder.dependency.DependencyResolver;
import io.toro.gloop.resolver.GloopResolver;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

@Accessors
public class GloopModelValidationContext implements ValidationContext {
  private final GloopResolver gloopResolver;
  
  private final DependencyResolver dependencyResolver;
  
  public GloopModelValidationContext(final GloopResolver gloopResolver, final DependencyResolver dependencyResolver) {
    super();
    this.gloopResolver = gloopResolver;
    this.dependencyResolver = dependencyResolver;
  }
  
  @Pure
  public GloopResolver getGloopResolver() {
    return this.gloopResolver;
  }
  
  @Pure
  public DependencyResolver getDependencyResolver() {
    return this.dependencyResolver;
  }
}
