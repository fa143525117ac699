// Stand-in for GEF classic's Command (not served by the registry): an undoable edit.
package org.eclipse.gef.commands;

public abstract class Command {
  private String label;

  public Command() {
  }

  public Command(String label) {
    this.label = label;
  }

  public boolean canExecute() {
    return true;
  }

  public boolean canUndo() {
    return true;
  }

  public void execute() {
  }

  public void undo() {
  }

  public void redo() {
    execute();
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void dispose() {
  }
}
