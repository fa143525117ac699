// Stand-in for the older-generation host's org.mule.api.context.notification.BlockingServerEvent: called members only.
package org.mule.api.context.notification;

public interface BlockingServerEvent {
}
