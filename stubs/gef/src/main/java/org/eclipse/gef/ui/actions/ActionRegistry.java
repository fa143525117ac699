// Stand-in for GEF classic's ActionRegistry: actions by id.
package org.eclipse.gef.ui.actions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;

public class ActionRegistry {
  private final Map<String, IAction> actions = new HashMap<>();

  public void registerAction(IAction action) {
    actions.put(action.getId(), action);
  }

  public IAction getAction(Object id) {
    return actions.get(id);
  }

  public void dispose() {
    // GEF also disposes each Disposable action.
    actions.clear();
  }
}
