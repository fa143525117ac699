/*
 * Contract for checking that the license enables the service registry, failing with
 * LicenseNotValidException.
 */
package com.garletia.mule.config.license;

public interface LicenseValidator {

    public void validateServiceRegistryLicense() throws LicenseNotValidException;

}
