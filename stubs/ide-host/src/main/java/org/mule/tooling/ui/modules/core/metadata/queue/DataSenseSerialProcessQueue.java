// Stand-in for org.mule.tooling.ui.modules.core.metadata.queue.DataSenseSerialProcessQueue (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata.queue;

public class DataSenseSerialProcessQueue {
  public static org.mule.tooling.ui.modules.core.metadata.queue.DataSenseSerialProcessQueue getInstace() { return null; }
  public void queue(java.lang.Runnable job) { job.run(); }
}
