package com.garletia.mule.runtime.gw.internal.encryption;

import com.garletia.mule.runtime.gw.api.config.GatewaySecurityConfiguration;

/**
 * Builds the encrypter for the key in the gateway security settings.
 */
public class RuntimeEncrypterFactory {

  public static RuntimeEncrypter createDefaultRuntimeEncrypter() {
    // A new configuration is read on every call. If its key is null, the returned encrypter fails
    // on every encryption.
    return new RuntimeEncrypter(new GatewaySecurityConfiguration().getEncryptionKey());
  }
}
