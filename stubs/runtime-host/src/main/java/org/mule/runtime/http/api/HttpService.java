// Stand-in for the runtime host's HTTP service contract: called members only.
package org.mule.runtime.http.api;

import org.mule.runtime.api.service.Service;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;

public interface HttpService extends Service {

  HttpClientFactory getClientFactory();

  /**
   * Only a service whose clients open WebSockets broadcasts to them.
   */
  default WebSocketBroadcaster newWebSocketBroadcaster() {
    throw new UnsupportedOperationException(getName() + " does not broadcast to WebSockets");
  }
}
