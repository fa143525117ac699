// Stand-in for org.mule.common.metadata.DefaultMetaData (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class DefaultMetaData implements org.mule.common.metadata.MetaData {
  public DefaultMetaData(org.mule.common.metadata.MetaDataModel payload) { this.payload = payload; }
  private final org.mule.common.metadata.MetaDataModel payload;
  public org.mule.common.metadata.MetaDataModel getPayload() { return payload; }
}
