/*
 * Static entitlement check: it loads and validates the license key for "mule-ee", then requires
 * the "epicbridges-connector" feature in that key. Any failure surfaces as a thrown exception,
 * which the connector turns into an initialisation failure.
 */
package com.garletia.mule.transport.epic;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;
import com.garletia.licm.feature.Feature;
import com.garletia.licm.feature.FeatureValidator;

import de.schlichtherle.license.LicenseContentException;

public class EpicBridgesLicenseCheck
{

	/**
	 * No instances; all entry points are static.
	 */
	private EpicBridgesLicenseCheck()
	{
	}

	public static void
			checkHL7Entitlement() throws LicenseContentException, LicenseKeyException
	{
		EnterpriseLicenseKey key = loadLicenseKey();
		checkHL7Feature(key);
	}

	private static EnterpriseLicenseKey
			loadLicenseKey() throws LicenseKeyException
	{
		LicenseManager licenseManager = LicenseManagementFactory.getInstance().createLicenseManager("mule-ee");

		return licenseManager.validate("mule-ee");
	}

	private static void
			checkHL7Feature(EnterpriseLicenseKey key) throws LicenseContentException, LicenseKeyException
	{
		Feature epic = new Feature("epicbridges-connector", "MuleSoft Enterprise Java Connector for Epic Bridges");
		// Returns normally only when the key grants the feature.
		new FeatureValidator(epic).validate(key);
	}
}
