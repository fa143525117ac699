// Stand-in for GEF classic's CommandStackEvent: the stack and the detail (one of CommandStack's constants).
package org.eclipse.gef.commands;

import java.util.EventObject;

public class CommandStackEvent extends EventObject {
  private final int detail;

  public CommandStackEvent(CommandStack stack, int detail) {
    super(stack);
    this.detail = detail;
  }

  public int getDetail() {
    return detail;
  }
}
