// Stand-in for org.mule.common.MuleVersion (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common;

public class MuleVersion {
  public MuleVersion() { }
  public MuleVersion(java.lang.Object p0) { }
  /**
   * Always false in this stub; Mule compares versions.
   */
  public boolean atLeast(java.lang.String p0) { return false; }
}
