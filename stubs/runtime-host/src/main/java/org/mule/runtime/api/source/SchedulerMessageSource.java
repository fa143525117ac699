// Stand-in for the runtime host's scheduler message source.
package org.mule.runtime.api.source;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.exception.MuleException;

public interface SchedulerMessageSource extends Component {

  void trigger();

  void start() throws MuleException;

  void stop() throws MuleException;

  boolean isStarted();
}
