// Stand-in for the runtime host's ComponentTracerFactory.
package org.mule.runtime.tracer.api.component;

import org.mule.runtime.api.component.Component;
public interface ComponentTracerFactory<T> {
  ComponentTracer<T> fromComponent(Component component, String suffix, String overriddenName);
}
