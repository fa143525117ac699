// generated-own
package com.garletia.mule.datamapper.ui.wizard;

public class XMLSelectElementsDialog {
  public XMLSelectElementsDialog() { }
  public XMLSelectElementsDialog(org.eclipse.swt.widgets.Shell p0, org.apache.xmlbeans.SchemaGlobalElement p1, com.garletia.mule.datamapper.ui.editor.metadata.model.XPath[] p2) { }
  public com.garletia.mule.datamapper.ui.editor.metadata.model.XPath[] getCheckedElements() { return null; }
  public int open() { return 0; }
}
