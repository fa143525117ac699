// generated
// Stand-in for org.mule.tooling.utils.eventbus.IEvent (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.utils.eventbus;

public interface IEvent<T> {
  default void dispatch(java.lang.Object p0) {  }
  default java.lang.Object getAssociatedType() { return null; }
}
