// Stand-in for org.mule.tooling.core.event.IDataSenseJobListenerAdapter (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.event;

public abstract class IDataSenseJobListenerAdapter {
  public void onDataSenseJobSuccessfulCompletion(org.mule.tooling.core.model.IMuleProject project, org.mule.tooling.model.messageflow.MessageFlowNode node) { }
}
