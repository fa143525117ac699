// generated
// Stand-in for org.mule.tooling.ui.preferences.MuleStudioPreferencePage (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.preferences;

public class MuleStudioPreferencePage {
  public static class ActionDialogState {
    public static java.lang.String ALWAYS;
    public static java.lang.String NEVER;
    public static java.lang.String PROMPT;
    public static org.mule.tooling.ui.preferences.MuleStudioPreferencePage.ActionDialogState fromPreference(org.eclipse.jface.preference.IPreferenceStore p0, java.lang.String p1) { return null; }
    public boolean prompt() { return false; }
  }
}
