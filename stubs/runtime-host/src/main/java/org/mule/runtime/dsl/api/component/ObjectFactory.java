// Stand-in for the runtime host type org.mule.runtime.dsl.api.component.ObjectFactory: called members only.
package org.mule.runtime.dsl.api.component;

public interface ObjectFactory<T> {
  T getObject() throws Exception;
}
