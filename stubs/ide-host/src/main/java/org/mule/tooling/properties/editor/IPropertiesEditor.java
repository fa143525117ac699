// Stand-in for org.mule.tooling.properties.editor.IPropertiesEditor (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.properties.editor;

public interface IPropertiesEditor<T> {
  default void addActions(org.eclipse.jface.action.IToolBarManager p0) {  }
  default void addPropertyValueChangeListener(org.mule.tooling.ui.modules.core.properties.IPropertyValueChangeListener p0) {  }
  default void apply(boolean p0) {  }
  default org.eclipse.swt.widgets.Control createControl(org.eclipse.swt.widgets.Composite p0) { return null; }
  default java.lang.String getHelpURL() { return null; }
  default org.mule.tooling.ui.modules.core.properties.IMessageFlowNodePropertyManager getPropertiesManager() { return null; }
  default boolean handles(java.lang.Object p0) { return false; }
  default void onClose() {  }
  default void onOpen() {  }
  default void onSave() {  }
  default void removeAllPropertyValueChangeListeners() {  }
  default boolean requiresMultiPageEditorShown() { return false; }
  default void setEditElement(org.mule.tooling.messageflow.editpart.PatternEditPart p0) {  }
  default void setEditor(org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor p0) {  }
  default void setMuleProject(org.mule.tooling.core.model.IMuleProject p0) {  }
  default void setTitleHandler(org.mule.tooling.properties.editor.IPropertiesTitle p0) {  }
  default boolean showDataSense() { return false; }
}
