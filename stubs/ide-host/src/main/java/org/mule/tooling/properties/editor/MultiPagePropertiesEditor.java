// generated
// Stand-in for org.mule.tooling.properties.editor.MultiPagePropertiesEditor (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.properties.editor;

public class MultiPagePropertiesEditor<T> {
  public java.lang.Object addPage(java.lang.Object p0, org.eclipse.jface.resource.ImageDescriptor p1, java.lang.String p2) { return null; }
  public java.lang.Object addPage(org.mule.tooling.properties.editor.IPropertiesEditor p0, org.eclipse.jface.resource.ImageDescriptor p1, java.lang.String p2) { return null; }
  public void addPages() {  }
  public java.lang.Object getBus() { return null; }
  public java.lang.Object getEditor() { return null; }
  public java.lang.Object getEditor(int p0) { return null; }
  public java.lang.Object getElement() { return null; }
  public java.lang.Object getProject() { return null; }
  public java.lang.Object getTitleHandler() { return null; }
  public boolean handles(java.lang.Object p0) { return false; }
  public void onClose() {  }
  public void onOpen() {  }
  public void setup() {  }
  public boolean showDataSense() { return false; }
}
