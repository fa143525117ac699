// Stand-in for the runtime host's WebSocket protocol: called members only.
package org.mule.runtime.http.api.ws;

public enum WebSocketProtocol {

  WS("ws"), WSS("wss");

  private final String scheme;

  WebSocketProtocol(String scheme) {
    this.scheme = scheme;
  }

  public String getScheme() {
    return scheme;
  }

  public static WebSocketProtocol forScheme(String scheme) {
    for (WebSocketProtocol protocol : values()) {
      if (protocol.scheme.equalsIgnoreCase(scheme)) {
        return protocol;
      }
    }
    throw new IllegalArgumentException("Unsupported WebSocket scheme: " + scheme);
  }
}
