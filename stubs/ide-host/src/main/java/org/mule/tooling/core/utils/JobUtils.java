// Stand-in for org.mule.tooling.core.utils.JobUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.utils;

public class JobUtils {
  public static java.lang.Object waitUntillValidationJobEnds(java.lang.String p0, java.lang.Object p1) { return null; }
}
