// Stand-in for the host's APIkit org.mule.module.apikit.HttpProtocolAdapter: the HTTP method and resource URI of an
// event, from its inbound properties.
package org.mule.module.apikit;

import java.net.URI;
import org.mule.api.MuleEvent;

public class HttpProtocolAdapter {
    private final MuleEvent event;

    public HttpProtocolAdapter(MuleEvent event) { this.event = event; }

    public URI getResourceURI() {
        return URI.create(String.valueOf((Object) event.getMessage().getInboundProperty("http.request.path")));
    }

    public String getMethod() {
        return String.valueOf((Object) event.getMessage().getInboundProperty("http.method")).toLowerCase();
    }
}
