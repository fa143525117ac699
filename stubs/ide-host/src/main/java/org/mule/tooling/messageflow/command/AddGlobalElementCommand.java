// Stand-in for org.mule.tooling.messageflow.command.AddGlobalElementCommand (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.command;

public class AddGlobalElementCommand extends org.eclipse.gef.commands.Command {
  public AddGlobalElementCommand() { }
  public AddGlobalElementCommand(org.mule.tooling.model.messageflow.decorator.MuleConfigurationDecorator p0, org.mule.tooling.model.messageflow.GlobalElement p1) { }
}
