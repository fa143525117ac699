// Stand-in for GEF classic's CommandStack: executes commands and keeps the undo and redo stacks and the save mark;
// tells its event listeners after each undo and redo (POST_UNDO, POST_REDO).
package org.eclipse.gef.commands;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Stack;

public class CommandStack {
  public static final int POST_REDO = 16;
  public static final int POST_UNDO = 32;

  private final Stack<Command> undoable = new Stack<>();
  private final Stack<Command> redoable = new Stack<>();
  private final List<CommandStackListener> listeners = new ArrayList<>();
  private final List<CommandStackEventListener> eventListeners = new ArrayList<>();
  private int saveLocation = 0;

  public void execute(Command command) {
    if (command == null || !command.canExecute()) {
      return;
    }
    // Dropped without dispose here; GEF disposes each redo command.
    redoable.clear();
    command.execute();
    undoable.push(command);
    if (saveLocation > undoable.size() - 1) {
      saveLocation = -1;
    }
    notifyListeners();
  }

  public boolean canUndo() {
    return !undoable.isEmpty() && undoable.peek().canUndo();
  }

  public boolean canRedo() {
    return !redoable.isEmpty();
  }

  public void undo() {
    Command command = undoable.pop();
    command.undo();
    redoable.push(command);
    // GEF also sends PRE_UNDO before the undo; this stub does not.
    notifyListeners(POST_UNDO);
    notifyListeners();
  }

  public void redo() {
    Command command = redoable.pop();
    command.redo();
    undoable.push(command);
    notifyListeners(POST_REDO);
    notifyListeners();
  }

  public Command getUndoCommand() {
    return undoable.isEmpty() ? null : undoable.peek();
  }

  public Command getRedoCommand() {
    return redoable.isEmpty() ? null : redoable.peek();
  }

  public void markSaveLocation() {
    saveLocation = undoable.size();
    notifyListeners();
  }

  public boolean isDirty() {
    return undoable.size() != saveLocation;
  }

  public void flush() {
    undoable.clear();
    redoable.clear();
    saveLocation = 0;
    notifyListeners();
  }

  public void addCommandStackListener(CommandStackListener listener) {
    listeners.add(listener);
  }

  public void removeCommandStackListener(CommandStackListener listener) {
    listeners.remove(listener);
  }

  public void addCommandStackEventListener(CommandStackEventListener listener) {
    eventListeners.add(listener);
  }

  protected void notifyListeners(int state) {
    CommandStackEvent event = new CommandStackEvent(this, state);
    for (CommandStackEventListener l : new ArrayList<>(eventListeners)) {
      l.stackChanged(event);
    }
  }

  protected void notifyListeners() {
    EventObject event = new EventObject(this);
    for (CommandStackListener l : new ArrayList<>(listeners)) {
      l.commandStackChanged(event);
    }
  }
}
