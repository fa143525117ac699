// generated
// Stand-in for org.mule.tooling.utils.eventbus.EventType (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.utils.eventbus;

public class EventType<T> {
  public static <T> T id(java.lang.String p0) { return null; }
}
