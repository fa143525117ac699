// Stand-in for org.mule.common.metadata.DefaultListMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class DefaultListMetaDataModel implements org.mule.common.metadata.ListMetaDataModel {
  public DefaultListMetaDataModel() { }
  public DefaultListMetaDataModel(org.mule.common.metadata.MetaDataModel p0) { }
}
