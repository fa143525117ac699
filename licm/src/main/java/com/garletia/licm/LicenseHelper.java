/*
 * Declares what one license-key backend offers: build a key from a request, install or uninstall a
 * key, and return a key checked by type, either as installed or from a given file, with failures
 * raised as checked exceptions.
 */
package com.garletia.licm;

import com.garletia.licm.impl.InvalidLicenseKeyException;

import java.io.File;

public interface LicenseHelper {

    public abstract EnterpriseLicenseKey createLicenseKey(
            EnterpriseLicenseKeyRequest request)
            throws LicenseKeyException;

    public abstract void installLicenseKey(EnterpriseLicenseKey lic)
            throws LicenseKeyException;

    public abstract void unInstallLicenseKey() throws LicenseKeyException;

    public abstract EnterpriseLicenseKey validateLicenseKey(String type)
            throws InvalidLicenseKeyException;

    public abstract EnterpriseLicenseKey verifyLicenseKey(String type,
            File licenseFile) throws InvalidLicenseKeyException;

}
