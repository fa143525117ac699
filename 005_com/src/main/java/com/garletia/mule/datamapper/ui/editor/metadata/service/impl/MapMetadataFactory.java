// generated-own
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

public class MapMetadataFactory {
  public MapMetadataFactory() { }
  public MapMetadataFactory(com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl p0) { }
  public java.util.List<com.tordarel.gui.model.GraphMetadata> createMapFromExample(java.lang.Object p0, javax.xml.namespace.QName p1, org.eclipse.core.runtime.IProgressMonitor p2) { return null; }
}
