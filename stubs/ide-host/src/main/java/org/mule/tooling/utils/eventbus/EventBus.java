// generated
// Stand-in for org.mule.tooling.utils.eventbus.EventBus (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.utils.eventbus;

public class EventBus {
  public EventBus() { }
  public EventBus(boolean p0) { }
  public java.lang.Object fireEvent(java.lang.Object p0) { return null; }
  public java.lang.Object registerListener(org.mule.tooling.utils.eventbus.EventType p0, java.lang.Object p1) { return null; }
  public java.lang.Object registerListener(org.mule.tooling.utils.eventbus.EventType p0, java.lang.Object p1, int p2) { return null; }
  public java.lang.Object registerUIThreadListener(org.mule.tooling.utils.eventbus.EventType p0, java.lang.Object p1) { return null; }
  public java.lang.Object unRegisterListener(org.mule.tooling.utils.eventbus.EventType p0, java.lang.Object p1) { return null; }
}
