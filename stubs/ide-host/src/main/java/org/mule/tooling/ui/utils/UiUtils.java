// Stand-in for org.mule.tooling.ui.utils.UiUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.utils;

public class UiUtils {
  public static java.lang.Object openTextEditorForFile(org.eclipse.core.resources.IFile p0) { return null; }
}
