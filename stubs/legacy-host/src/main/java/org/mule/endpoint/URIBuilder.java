// Stand-in for the older-generation host's org.mule.endpoint.URIBuilder: called members only.
package org.mule.endpoint;

/** Builds an endpoint address (protocol://host:port) from its attributes. */
public class URIBuilder {
    /** The attributes a socket address is made of: host and port. */
    public static final String[] SOCKET_ATTRIBUTES = new String[] {"host", "port"};

    private String protocol;
    private String host;
    private String port;

    public URIBuilder() { }
    public URIBuilder(String protocol) { this.protocol = protocol; }
    public void setHost(String host) { this.host = host; }
    public void setPort(String port) { this.port = port; }
    public String getAddress() { return protocol + "://" + host + (port == null ? "" : ":" + port); }
}
