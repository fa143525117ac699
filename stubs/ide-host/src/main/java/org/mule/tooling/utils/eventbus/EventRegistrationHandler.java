// generated
// Stand-in for org.mule.tooling.utils.eventbus.EventRegistrationHandler (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.utils.eventbus;

public class EventRegistrationHandler {
  public java.lang.Object unregister() { return null; }
}
