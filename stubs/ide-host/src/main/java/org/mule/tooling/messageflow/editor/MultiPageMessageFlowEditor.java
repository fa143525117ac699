// Stand-in for org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.editor;

public class MultiPageMessageFlowEditor {
  public org.mule.tooling.messageflow.editor.MessageFlowEditor getFlowEditor() { return null; }
  public org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor.GlobalEditor getGlobalEditor() { return null; }
  public org.mule.tooling.model.messageflow.MuleConfiguration getMuleConfiguration() { return null; }
  public org.mule.tooling.model.messageflow.decorator.MuleConfigurationDecorator getMuleConfigurationDecorator() { return null; }
  public static class GlobalEditor {
    public void refresh() { }
  }
}
