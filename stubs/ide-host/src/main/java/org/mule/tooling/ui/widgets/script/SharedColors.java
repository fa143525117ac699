// Stand-in for org.mule.tooling.ui.widgets.script.SharedColors (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets.script;

public class SharedColors implements org.eclipse.jface.text.source.ISharedTextColors {
  private final java.util.Map<org.eclipse.swt.graphics.RGB, org.eclipse.swt.graphics.Color> colors = new java.util.HashMap<>();
  public void dispose() { for (org.eclipse.swt.graphics.Color c : colors.values()) { c.dispose(); } colors.clear(); }
  public org.eclipse.swt.graphics.Color getColor(org.eclipse.swt.graphics.RGB rgb) { return colors.computeIfAbsent(rgb, c -> new org.eclipse.swt.graphics.Color(org.eclipse.swt.widgets.Display.getCurrent(), c)); }
}
