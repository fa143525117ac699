// Stand-in for the runtime host's server notification.
package org.mule.runtime.api.notification;

import java.io.Serializable;

public interface Notification extends Serializable {

  Action getAction();

  interface Action extends Serializable {

    int getActionId();
  }
}
