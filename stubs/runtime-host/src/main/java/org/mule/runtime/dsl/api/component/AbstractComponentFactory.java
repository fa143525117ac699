// Stand-in for the runtime host type org.mule.runtime.dsl.api.component.AbstractComponentFactory: called members only.
package org.mule.runtime.dsl.api.component;

import org.mule.runtime.api.component.AbstractComponent;
public abstract class AbstractComponentFactory<T> extends AbstractComponent implements ObjectFactory<T> {
  @Override public T getObject() throws Exception { return doGetObject(); }
  public abstract T doGetObject() throws Exception;
}
