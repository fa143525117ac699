// Stand-in for GEF classic's CommandStackEventListener.
package org.eclipse.gef.commands;

public interface CommandStackEventListener {
  void stackChanged(CommandStackEvent event);
}
