// generated
// Stand-in for org.mule.tooling.core.event.IDataSenseJobListenerAdapter (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.event;

public interface IDataSenseJobListenerAdapter {
}
