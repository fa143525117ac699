// generated
// Stand-in for org.mule.tooling.messageflow.editor.MessageFlowEditor (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.editor;

public class MessageFlowEditor {
  public java.lang.Object getEditDomain() { return null; }
  public java.lang.Object getMuleProject() { return null; }
}
