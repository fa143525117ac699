// Stand-in for org.mule.tooling.model.messageflow.util.ObjectHolder (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow.util;

public class ObjectHolder<T> {
  public ObjectHolder() { }
  public ObjectHolder(boolean p0) { }
  public boolean get() { return false; }
  public java.lang.Object set(boolean p0) { return null; }
}
