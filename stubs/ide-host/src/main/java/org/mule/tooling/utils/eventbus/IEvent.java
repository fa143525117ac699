// Stand-in for the IDE's event bus: an event knows its type and how to hand itself to a listener of that type.
package org.mule.tooling.utils.eventbus;

public interface IEvent<T> {
  EventType<T> getAssociatedType();

  void dispatch(T listener);
}
