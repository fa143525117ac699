// generated-own
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

public class XMLTreeMetadataAnalyzer {
  public XMLTreeMetadataAnalyzer() { }
  public XMLTreeMetadataAnalyzer(com.garletia.mule.datamapper.ui.DataMapperPreferences p0, java.lang.Object p1) { }
  public com.garletia.mule.datamapper.ui.editor.metadata.service.impl.XMLTreeMetadataAnalyzer.XmlStatistics analyze(org.apache.xmlbeans.SchemaType p0) { return null; }
  public static class XmlStatistics {
    public int getFieldsCount() { return 0; }
    public int getMetadataCount() { return 0; }
  }
}
