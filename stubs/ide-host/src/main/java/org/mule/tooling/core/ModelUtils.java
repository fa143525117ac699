// Stand-in for org.mule.tooling.core.ModelUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core;

public class ModelUtils {
  public static boolean isSubflow(org.mule.tooling.model.messageflow.Container p0) { return false; }
}
