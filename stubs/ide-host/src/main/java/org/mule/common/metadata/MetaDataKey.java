// Stand-in for org.mule.common.metadata.MetaDataKey (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class MetaDataKey {
  public java.lang.String getDisplayName() { return null; }
  public java.lang.String getId() { return null; }
}
