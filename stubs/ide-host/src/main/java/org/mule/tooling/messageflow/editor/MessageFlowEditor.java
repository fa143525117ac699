// Stand-in for org.mule.tooling.messageflow.editor.MessageFlowEditor (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.editor;

public class MessageFlowEditor {
  public org.mule.tooling.messageflow.editor.MessageFlowEditor.EditDomain getEditDomain() { return null; }
  public org.mule.tooling.core.model.IMuleProject getMuleProject() { return null; }
  public static class EditDomain {
    private final org.eclipse.gef.commands.CommandStack stack = new org.eclipse.gef.commands.CommandStack();
    public org.eclipse.gef.commands.CommandStack getCommandStack() { return stack; }
  }
}
