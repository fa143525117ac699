// Stand-in for org.mule.tooling.properties.editor.MultiPagePropertiesEditor (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.properties.editor;

public class MultiPagePropertiesEditor<T> {
  public java.lang.Object addPage(java.lang.Object p0, org.eclipse.jface.resource.ImageDescriptor p1, java.lang.String p2) { return null; }
  public java.lang.Object addPage(org.mule.tooling.properties.editor.IPropertiesEditor p0, org.eclipse.jface.resource.ImageDescriptor p1, java.lang.String p2) { return null; }
  protected void addPages() {  }
  protected void closeSelectedEditor() { }
  protected void doShowPage(java.lang.Object page) { }
  public org.mule.tooling.utils.eventbus.EventBus getBus() { return null; }
  public org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor getEditor() { return null; }
  public org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor getEditor(int p0) { return null; }
  public java.lang.Object getElement() { return null; }
  public org.mule.tooling.core.model.IMuleProject getProject() { return null; }
  public org.mule.tooling.properties.editor.IPropertiesTitle getTitleHandler() { return null; }
  public boolean handles(java.lang.Object p0) { return false; }
  protected void onClose() {  }
  protected void onOpen() {  }
  protected void setup() {  }
  public boolean showDataSense() { return false; }
}
