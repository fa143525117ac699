// Stand-in for the IDE's event bus: a named type of event, whose listeners are of type T.
package org.mule.tooling.utils.eventbus;

public class EventType<T> {
  private final String id;

  private EventType(String id) {
    this.id = id;
  }

  public static <T> EventType<T> id(String id) {
    return new EventType<T>(id);
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return id;
  }
}
