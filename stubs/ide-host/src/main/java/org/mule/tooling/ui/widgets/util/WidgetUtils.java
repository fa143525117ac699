// Stand-in for org.mule.tooling.ui.widgets.util.WidgetUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets.util;

public class WidgetUtils {
  public static org.eclipse.jface.fieldassist.SimpleContentProposalProvider enableContentProposal(org.eclipse.swt.widgets.Combo p0) { return null; }
  public static java.lang.Object showException(java.lang.String p0, java.lang.String p1, java.lang.Exception p2) { return null; }
  public static java.lang.Object showException(java.lang.String p0, java.lang.String p1, java.lang.Throwable p2) { return null; }
}
