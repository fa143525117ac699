// Stand-in for the runtime host's flow (pipeline) construct.
package org.mule.runtime.core.api.construct;

import org.mule.runtime.api.component.Component;

public interface Pipeline extends Component {

  String getName();

  Object getSource();
}
