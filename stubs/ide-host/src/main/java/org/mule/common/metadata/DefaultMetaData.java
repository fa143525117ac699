// Stand-in for org.mule.common.metadata.DefaultMetaData (the IDE that hosts the data-mapping editor): a message's
// metadata: its payload's model and the properties of each scope (flow variables, session variables, ...).
package org.mule.common.metadata;

public class DefaultMetaData implements org.mule.common.metadata.MetaData {
  public DefaultMetaData(org.mule.common.metadata.MetaDataModel payload) { this.payload = payload; }
  private final org.mule.common.metadata.MetaDataModel payload;
  private final java.util.Map<MetaDataPropertyScope, MetaDataProperties> properties = new java.util.EnumMap<>(MetaDataPropertyScope.class);
  public org.mule.common.metadata.MetaDataModel getPayload() { return payload; }
  @Override
  public org.mule.common.metadata.MetaDataProperties getProperties(org.mule.common.metadata.MetaDataPropertyScope scope) {
    return properties.computeIfAbsent(scope, s -> new MetaDataProperties());
  }
}
