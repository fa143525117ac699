// Stand-in for org.mule.tooling.ui.modules.core.metadata.resolver.script.ScriptUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata.resolver.script;

public class ScriptUtils {
  public static boolean isScript(java.lang.String p0) { return false; }
  public static java.lang.String toScript(java.lang.String p0) { return null; }
}
