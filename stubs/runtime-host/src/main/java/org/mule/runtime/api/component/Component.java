// Stand-in for the runtime host's configured component.
package org.mule.runtime.api.component;

import org.mule.runtime.api.component.location.ComponentLocation;

public interface Component {

  ComponentLocation getLocation();
}
