// generated
// Stand-in for org.mule.tooling.ui.modules.core.metadata.queue.DataSenseSerialProcessQueue (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata.queue;

public class DataSenseSerialProcessQueue {
  public static java.lang.Object getInstace() { return null; }
}
