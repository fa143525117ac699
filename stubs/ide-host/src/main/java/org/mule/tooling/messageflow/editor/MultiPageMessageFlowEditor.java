// Stand-in for org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor (the IDE that hosts the data-mapping
// editor): the editor of a Mule configuration: its model, its flow page (with the flow's command stack) and its
// global elements page.
package org.mule.tooling.messageflow.editor;

public class MultiPageMessageFlowEditor {
  private final org.mule.tooling.model.messageflow.MuleConfiguration configuration;
  private final MessageFlowEditor flowEditor = new MessageFlowEditor();
  private final GlobalEditor globalEditor = new GlobalEditor();

  public MultiPageMessageFlowEditor(org.mule.tooling.model.messageflow.MuleConfiguration configuration) { this.configuration = configuration; }

  public org.mule.tooling.messageflow.editor.MessageFlowEditor getFlowEditor() { return flowEditor; }
  public org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor.GlobalEditor getGlobalEditor() { return globalEditor; }
  public org.mule.tooling.model.messageflow.MuleConfiguration getMuleConfiguration() { return configuration; }
  public org.mule.tooling.model.messageflow.decorator.MuleConfigurationDecorator getMuleConfigurationDecorator() { return new org.mule.tooling.model.messageflow.decorator.MuleConfigurationDecorator(configuration); }
  public static class GlobalEditor {
    public void refresh() { }
  }
}
