// Stand-in for GEF classic's CommandStackListener.
package org.eclipse.gef.commands;

import java.util.EventObject;

public interface CommandStackListener {
  void commandStackChanged(EventObject event);
}
