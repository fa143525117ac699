/*
 * Reads provider licenses with the FIPS public key file and an RSA OAEP with SHA-256
 * transformation, reusing every other check from the EE validator.
 */
package com.garletia.mule.runtime.module.license.internal;

import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.mule.runtime.module.license.api.PluginLicenseValidationRequest;

/**
 * License validator that uses the FIPS public key and transformation to read provider licenses
 */
public class FipsLicenseValidator extends EeLicenseValidator {

  private static final String FIPS_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
  private static final String MULE_PUB_FIPS_KEY = "mule-fips.pub";



  /**
   * The superclass constructor calls this override, so the inherited mulePublicKey holds the FIPS
   * key.
   */
  @Override
  protected PublicKey getMulePublicKey() throws Exception {
    return SecurityUtils.loadPublic(MULE_PUB_FIPS_KEY);
  }

  @Override
  protected ProviderLicense getProviderLicense(PluginLicenseValidationRequest pluginLicenseValidationRequest)
      throws InvalidKeyException {
    // Passing the transformation explicitly is the only difference from the inherited provider
    // license loading.
    return new ProviderLicense(pluginLicenseValidationRequest.getPluginProvider(),
                               pluginLicenseValidationRequest.getPluginName(),
                               pluginLicenseValidationRequest.getPluginClassLoader(),
                               mulePublicKey, FIPS_TRANSFORMATION);
  }


}
