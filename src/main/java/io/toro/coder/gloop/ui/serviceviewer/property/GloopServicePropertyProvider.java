/*
 * Function type that maps a Gloop service observable to the property descriptors to show for it,
 * so property sources can be supplied as lambdas.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;

import java.util.Collection;
import java.util.function.Function;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public interface GloopServicePropertyProvider extends Function<AbstractGloopServiceObservable<?>, Collection<IPropertyDescriptor>> {
}
