/*
 * Validates the license on demand through the license manager and turns a LicenseKeyException into
 * an unchecked MuleRuntimeException. The returned key is discarded, so only success or failure
 * matters to callers.
 */
package com.garletia.mule.config.license;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;

import org.mule.api.MuleRuntimeException;

public class MuleEmbeddedLicenseCheck {

    private static EnterpriseLicenseKey loadLicenseKey() throws LicenseKeyException {
        final LicenseManager licenseManager = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");
        // A failed validation surfaces as LicenseKeyException, the only exception checkLicense
        // converts.
        final EnterpriseLicenseKey loadedLicenseKey = licenseManager.validate("mule-ee");
        return loadedLicenseKey;
    }

    public static void checkLicense() {
        try {
            loadLicenseKey();
        } catch (LicenseKeyException e) {
            throw new MuleRuntimeException(e);
        }
    }

}
