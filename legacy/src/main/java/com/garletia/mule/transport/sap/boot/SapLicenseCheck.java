/*
 * Checks that the installed enterprise license grants the SAP connector feature.
 * checkSapEntitlement first loads and validates the license key through a license manager, then
 * runs a feature validator for the connector feature against that key. The method returns nothing,
 * so a denied or unreadable license surfaces only as one of the declared exceptions.
 */
package com.garletia.mule.transport.sap.boot;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;
import com.garletia.licm.feature.Feature;
import com.garletia.licm.feature.FeatureValidator;

import de.schlichtherle.license.LicenseContentException;

public class SapLicenseCheck {
    /**
     * Holds only static checks, so instances are never created.
     */
    private SapLicenseCheck() {
    }

    public static void checkSapEntitlement() throws LicenseKeyException, LicenseContentException {
        EnterpriseLicenseKey key = loadLicenseKey();
        checkSapFeature(key);
    }

    /**
     * The same product identifier is used to create the manager and to validate the key, so both
     * must change together.
     */
    private static EnterpriseLicenseKey loadLicenseKey() throws LicenseKeyException {
        // grab a license manager
        final LicenseManager licenseMgr = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");

        // read the license key
        return licenseMgr.validate("mule-ee");
    }

    private static void checkSapFeature(EnterpriseLicenseKey key) throws LicenseContentException, LicenseKeyException {
        final Feature sap = new Feature("sap-connector",

                "MuleSoft Enterprise Java Connector for SAP");

        // Validation fails with LicenseKeyException when the key lacks this feature.
        final FeatureValidator validator = new FeatureValidator(sap);
        validator.validate(key);
    }
}
