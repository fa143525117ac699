// Stand-in for the runtime host type org.mule.runtime.api.component.AbstractComponent: called members only.
package org.mule.runtime.api.component;

import org.mule.runtime.api.component.location.ComponentLocation;
public abstract class AbstractComponent implements Component {
  private volatile ComponentLocation location;
  public ComponentLocation getLocation() { return location; }
  /** The host sets the location when it builds the component from the app's configuration. */
  public void setLocation(ComponentLocation location) { this.location = location; }
  private final java.util.Map<javax.xml.namespace.QName, Object> annotations = new java.util.concurrent.ConcurrentHashMap<>();
  @Override public Object getAnnotation(javax.xml.namespace.QName name) { return annotations.get(name); }
  /** The host sets the annotations when it builds the component from the app's configuration. */
  public void setAnnotations(java.util.Map<javax.xml.namespace.QName, Object> newAnnotations) { annotations.putAll(newAnnotations); }
}
