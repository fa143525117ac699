// Stand-in for the runtime host's proxy settings: called members only.
package org.mule.runtime.http.api.client.proxy;

public class ProxyConfig {

  private final String host;
  private final int port;
  private final String username;
  private final String password;

  private ProxyConfig(String host, int port, String username, String password) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public static class Builder {

    private String host;
    private int port;
    private String username;
    private String password;

    public Builder host(String host) {
      this.host = host;
      return this;
    }

    public Builder port(int port) {
      this.port = port;
      return this;
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    public ProxyConfig build() {
      return new ProxyConfig(host, port, username, password);
    }
  }
}
