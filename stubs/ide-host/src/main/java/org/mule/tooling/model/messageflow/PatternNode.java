// Stand-in for org.mule.tooling.model.messageflow.PatternNode (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow;

public class PatternNode {
  public java.lang.Object addObserver(java.util.Observer p0) { return null; }
  public java.lang.Object deleteObserver(java.util.Observer p0) { return null; }
  public java.lang.String getName() { return null; }
  public org.mule.tooling.model.messageflow.PropertyCollection getProperties() { return null; }
  public org.mule.tooling.metadata.staticTypes.Type getType() { return null; }
  public java.lang.Object setName(java.lang.String p0) { return null; }
  public java.lang.Object setProperties(org.mule.tooling.model.messageflow.PropertyCollection p0) { return null; }
}
