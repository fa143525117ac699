// Stand-in for the runtime host's Component: a configured element of an app, with its location.
package org.mule.runtime.api.component;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.Location;

public interface Component {

  ComponentLocation getLocation();

  /** The location of the flow (or other top-level element) that holds the component. */
  default Location getRootContainerLocation() {
    return Location.of(getLocation() == null ? null : getLocation().getRootContainerName());
  }
  /** An annotation the app's configuration put on the component; none by default. */
  default Object getAnnotation(javax.xml.namespace.QName name) {
    return null;
  }
}
