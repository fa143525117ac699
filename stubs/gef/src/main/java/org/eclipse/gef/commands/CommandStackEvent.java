// Stand-in for GEF classic's CommandStackEvent: the stack, the command and the detail (one of CommandStack's constants).
package org.eclipse.gef.commands;

import java.util.EventObject;

public class CommandStackEvent extends EventObject {
  private final Command command;
  private final int detail;

  public CommandStackEvent(CommandStack stack, Command command, int detail) {
    super(stack);
    this.command = command;
    this.detail = detail;
  }

  public Command getCommand() {
    return command;
  }

  public int getDetail() {
    return detail;
  }
}
