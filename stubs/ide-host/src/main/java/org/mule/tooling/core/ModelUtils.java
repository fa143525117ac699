// generated
// Stand-in for org.mule.tooling.core.ModelUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core;

public class ModelUtils {
  public static java.lang.Object isSubflow(org.mule.tooling.model.messageflow.Container p0) { return null; }
}
