// generated
// Stand-in for org.mule.tooling.utils.eventbus.IEventHandler (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.utils.eventbus;

public interface IEventHandler {
}
