// Stand-in for the runtime host's notification contract.
package org.mule.runtime.api.notification;

public interface Notification {

  int getAction();
}
