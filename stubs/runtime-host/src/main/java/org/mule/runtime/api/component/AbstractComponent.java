// Stand-in for the runtime host type org.mule.runtime.api.component.AbstractComponent: called members only.
package org.mule.runtime.api.component;

import org.mule.runtime.api.component.location.ComponentLocation;
public abstract class AbstractComponent implements Component {
  /** The annotation keys under which the host hands a component its location and its root container's name. */
  public static final javax.xml.namespace.QName LOCATION_KEY = new javax.xml.namespace.QName("mule", "COMPONENT_LOCATION");
  public static final javax.xml.namespace.QName ROOT_CONTAINER_NAME_KEY = new javax.xml.namespace.QName("config", "rootContainerName");
  private volatile ComponentLocation location;
  public ComponentLocation getLocation() { return location; }
  /** The host sets the location when it builds the component from the app's configuration. */
  public void setLocation(ComponentLocation location) { this.location = location; }
  private final java.util.Map<javax.xml.namespace.QName, Object> annotations = new java.util.concurrent.ConcurrentHashMap<>();
  @Override public Object getAnnotation(javax.xml.namespace.QName name) { return annotations.get(name); }
  /** The host sets the annotations when it builds the component from the app's configuration. */
  public void setAnnotations(java.util.Map<javax.xml.namespace.QName, Object> newAnnotations) {
    annotations.putAll(newAnnotations);
    if (newAnnotations.get(LOCATION_KEY) instanceof ComponentLocation) {
      location = (ComponentLocation) newAnnotations.get(LOCATION_KEY);
    }
  }
}
