// Stand-in for org.mule.tooling.utils.eventbus.EventBusHelper (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.utils.eventbus;

public class EventBusHelper {
  public void onDataSenseJobSuccessfulCompletion(org.mule.tooling.core.model.IMuleProject p0, org.mule.tooling.model.messageflow.MessageFlowNode p1) {  }
  public java.lang.Object registerListener(java.lang.Object p0, java.lang.String p1, java.lang.Object p2) { return null; }
  public java.lang.Object unregister() { return null; }
}
