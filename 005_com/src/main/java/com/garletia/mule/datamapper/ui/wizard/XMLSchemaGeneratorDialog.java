// generated-own
package com.garletia.mule.datamapper.ui.wizard;

public class XMLSchemaGeneratorDialog {
  public XMLSchemaGeneratorDialog() { }
  public XMLSchemaGeneratorDialog(org.eclipse.swt.widgets.Shell p0, java.lang.String p1) { }
  public javax.xml.namespace.QName getRootElement() { return null; }
  public java.lang.String getSchemaFilePath() { return null; }
  public java.lang.String getSelectedSchemaDirectory() { return null; }
  public java.lang.String getXmlFilePath() { return null; }
  public int open() { return 0; }
}
