// generated
// Stand-in for org.mule.common.metadata.MetaDataPropertyScope (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class MetaDataPropertyScope {
  public static java.lang.String FLOW;
  public static java.lang.String INBOUND;
  public static java.lang.String OUTBOUND;
  public static java.lang.String RECORD;
  public static java.lang.String SESSION;
}
