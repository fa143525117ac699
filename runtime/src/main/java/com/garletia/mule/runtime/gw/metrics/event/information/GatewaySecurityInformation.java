package com.garletia.mule.runtime.gw.metrics.event.information;

import java.io.Serializable;

/**
 * The gateway's security settings as reported in metrics.
 */
public class GatewaySecurityInformation implements Serializable {

  private static final long serialVersionUID = 1L;

  private final boolean hashClients;
  private final boolean encryptionEnabled;
  private final boolean sensitiveOnlyEncryption;

  /**
   * Three booleans in a row: hashClients, encryptionEnabled, sensitiveOnlyEncryption. A swapped
   * argument compiles silently.
   */
  public GatewaySecurityInformation(boolean hashClients, boolean encryptionEnabled, boolean sensitiveOnlyEncryption) {
    this.hashClients = hashClients;
    this.encryptionEnabled = encryptionEnabled;
    this.sensitiveOnlyEncryption = sensitiveOnlyEncryption;
  }

  public boolean isHashClients() {
    return hashClients;
  }

  public boolean isEncryptionEnabled() {
    return encryptionEnabled;
  }

  public boolean isSensitiveOnlyEncryption() {
    return sensitiveOnlyEncryption;
  }
}
