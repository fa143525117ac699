// Stand-in for the runtime host's WebSocket callback: called members only.
package org.mule.runtime.http.api.client.ws;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.ws.WebSocket;

public interface WebSocketCallback {

  void onMessage(WebSocket socket, TypedValue<InputStream> content);

  void onClose(WebSocket socket, int code, String reason);
}
