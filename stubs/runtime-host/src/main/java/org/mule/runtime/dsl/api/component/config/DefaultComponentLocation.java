// Stand-in for the runtime host's DefaultComponentLocation: a component location.
package org.mule.runtime.dsl.api.component.config;

import java.io.Serializable;
import org.mule.runtime.api.component.location.ComponentLocation;
/** A location path such as "flow/processors/0"; its first segment is the root container. */
public class DefaultComponentLocation implements ComponentLocation, Serializable {
  private final String location;
  public DefaultComponentLocation(String location) { this.location = location; }
  public String getLocation() { return location; }
  public String getRootContainerName() { int i = location.indexOf('/'); return i < 0 ? location : location.substring(0, i); }
  public String toString() { return location; }
}
