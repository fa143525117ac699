// Stand-in for GEF classic's CompoundCommand: runs its commands in order and undoes them in reverse.
package org.eclipse.gef.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike GEF's, dispose here does not dispose the contained commands.
 */
public class CompoundCommand extends Command {
  private final List<Command> commands = new ArrayList<>();

  public CompoundCommand() {
  }

  public CompoundCommand(String label) {
    super(label);
  }

  public void add(Command command) {
    if (command != null) {
      commands.add(command);
    }
  }

  public List<Command> getCommands() {
    return commands;
  }

  public boolean isEmpty() {
    return commands.isEmpty();
  }

  public int size() {
    return commands.size();
  }

  @Override
  public boolean canExecute() {
    for (Command c : commands) {
      if (!c.canExecute()) {
        return false;
      }
    }
    return !commands.isEmpty();
  }

  @Override
  public boolean canUndo() {
    for (Command c : commands) {
      if (!c.canUndo()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void execute() {
    for (Command c : commands) {
      c.execute();
    }
  }

  @Override
  public void undo() {
    for (int i = commands.size() - 1; i >= 0; i--) {
      commands.get(i).undo();
    }
  }

  @Override
  public void redo() {
    for (Command c : commands) {
      c.redo();
    }
  }

  @Override
  public String getLabel() {
    String label = super.getLabel();
    return label == null && !commands.isEmpty() ? commands.get(0).getLabel() : label;
  }
}
