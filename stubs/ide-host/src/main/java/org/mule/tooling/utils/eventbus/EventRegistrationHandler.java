// Stand-in for the IDE's event bus: undoes one listener registration.
package org.mule.tooling.utils.eventbus;

public class EventRegistrationHandler {
  private final Runnable unregister;

  public EventRegistrationHandler(Runnable unregister) {
    this.unregister = unregister;
  }

  public void unregister() {
    unregister.run();
  }
}
