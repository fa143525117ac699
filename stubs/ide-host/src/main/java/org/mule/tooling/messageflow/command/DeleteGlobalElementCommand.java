// Stand-in for org.mule.tooling.messageflow.command.DeleteGlobalElementCommand (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.command;

public class DeleteGlobalElementCommand extends org.eclipse.gef.commands.Command {
  public DeleteGlobalElementCommand() { }
  public DeleteGlobalElementCommand(org.mule.tooling.model.messageflow.decorator.MuleConfigurationDecorator p0, org.mule.tooling.model.messageflow.GlobalElement p1) { }
}
