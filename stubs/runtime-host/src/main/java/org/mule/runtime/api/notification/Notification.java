// Stand-in for the runtime host's notification contract: an action (its id) and an event name.
package org.mule.runtime.api.notification;

import java.io.Serializable;

public interface Notification extends Serializable {

  Action getAction();

  default String getEventName() {
    return getClass().getSimpleName();
  }

  interface Action extends Serializable {

    int getActionId();
  }
}
