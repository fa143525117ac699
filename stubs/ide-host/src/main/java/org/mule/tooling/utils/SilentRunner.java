// generated
// Stand-in for org.mule.tooling.utils.SilentRunner (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.utils;

public class SilentRunner {
  public static org.mule.common.metadata.MetaData run(java.lang.Object p0, java.lang.Object p1) { return null; }
}
