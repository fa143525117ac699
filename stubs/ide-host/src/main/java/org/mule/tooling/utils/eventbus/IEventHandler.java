// Stand-in for the IDE's event bus: the marker of event listeners.
package org.mule.tooling.utils.eventbus;

public interface IEventHandler {
}
