// generated-own
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

public class MetadataModelToGraphMetadataAdapter {
  public MetadataModelToGraphMetadataAdapter() { }
  public MetadataModelToGraphMetadataAdapter(com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl p0, com.garletia.mule.datamapper.ui.DataMapperPreferences p1) { }
  public MetadataModelToGraphMetadataAdapter(com.garletia.mule.datamapper.ui.editor.metadata.service.impl.ITreeMetadataFactory p0, com.garletia.mule.datamapper.ui.DataMapperPreferences p1) { }
  public java.util.List<com.tordarel.gui.model.GraphMetadata> adapt(org.mule.common.metadata.MetaDataModel p0) { return null; }
  public java.util.List<com.tordarel.gui.model.GraphMetadata> adapt(org.mule.common.metadata.MetaDataModel p0, javax.xml.namespace.QName p1) { return null; }
}
