// Stand-in for org.mule.tooling.ui.preferences.MuleStudioPreferencePage (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.preferences;

public class MuleStudioPreferencePage {
  public static enum ActionDialogState {
    ALWAYS, NEVER, PROMPT;
    public static ActionDialogState fromPreference(org.eclipse.jface.preference.IPreferenceStore store, java.lang.String key) { java.lang.String value = store.getString(key); return value == null || value.isEmpty() ? PROMPT : valueOf(value); }
    public boolean prompt() { return this == PROMPT; }
  }
}
