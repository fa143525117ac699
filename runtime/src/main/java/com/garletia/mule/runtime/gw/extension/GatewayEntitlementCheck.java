/*
 * Checks one license key for the gateway feature; a missing entitlement surfaces as the
 * MuleLicenseException that validateFeature declares.
 */
package com.garletia.mule.runtime.gw.extension;

import com.garletia.mule.runtime.core.api.util.license.LicenseKey;
import com.garletia.mule.runtime.core.api.util.license.MuleLicenseException;

public class GatewayEntitlementCheck {

  public static void checkGatewayEntitlement(LicenseKey license) throws MuleLicenseException {
    license.validateFeature("api-gateway", "API Gateway");
  }
}
