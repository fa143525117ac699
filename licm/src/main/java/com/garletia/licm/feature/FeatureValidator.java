package com.garletia.licm.feature;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;

/**
 * Class can validate if an EE license includes a particular feature and throw
 * an exception if it doesn't.
 *
 */
public class FeatureValidator {

	private Feature feature;

	/**
	 * Create a new FeatureValidator that will validate the specific feature
	 * argued to the argued license
	 *
	 * @param feature
	 *            The feature to validate the license against
	 */
	public FeatureValidator(Feature feature) {
		this.feature = feature;
	}

	/**
	 * Validate the argued license includes the feature this validate was
	 * instantiated with. If it doesn't then a LicenseKeyException is thrown.
	 *
	 * @param licenseKey
	 *            The license to validate against
	 * @throws LicenseKeyException
	 *             If the argued license doesn't include the feature this
	 *             FeatureValidator was instantiated with
	 */
	public void validate(EnterpriseLicenseKey licenseKey)
			throws LicenseKeyException {
		// A null key or null feature set throws NullPointerException rather than
		// LicenseKeyException.
		FeatureSet featureSet = licenseKey.getFeatures();
		// A key with an empty feature set is rejected for every feature. The feature must be
		// listed explicitly.
		if (featureSet.hasFeatures() && featureSet.hasFeature(feature)) {
			return;
		}
		throw new LicenseKeyException("License does not permit use of feature '"
				+ feature.getId() + "'");
	}
}
