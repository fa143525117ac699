// Stand-in for org.mule.tooling.model.messageflow.Container (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow;

public class Container {
  public java.lang.String getName() { return null; }
}
