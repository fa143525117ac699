// generated
// Stand-in for org.mule.tooling.core.model.MuleProjectKind (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.model;

public class MuleProjectKind {
  public static java.lang.String APPLICATION;
}
