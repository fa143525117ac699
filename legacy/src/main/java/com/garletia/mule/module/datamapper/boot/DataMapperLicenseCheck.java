package com.garletia.mule.module.datamapper.boot;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;
import com.garletia.licm.feature.Feature;
import com.garletia.licm.feature.FeatureValidator;

import de.schlichtherle.license.LicenseContentException;

/**
 * Static-only helper that checks the enterprise license for the Data Mapper feature.
 */
public class DataMapperLicenseCheck
{

    /**
     * Not instantiable; only the static check is used.
     */
    private DataMapperLicenseCheck()
    {
    }

    /**
     * Throws if no valid "mule-ee" license is found, or if that license lacks the Data Mapper feature.
     */
    public static void checkDMEntitlement() throws LicenseContentException, LicenseKeyException
    {
        LicenseManager licenseManager = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");
        // Throws when no valid license is found, so the feature check below only ever sees a
        // validated key.
        EnterpriseLicenseKey key = licenseManager.validate("mule-ee");
        new FeatureValidator(new Feature("datamapper", "Mule Enterprise Data Mapper")).validate(key);
    }
}
