package com.garletia.licm;

import com.garletia.licm.impl.MuleLicenseKey;
import com.garletia.licm.impl.MuleLicenseKeyRequest;
import com.garletia.licm.impl.MuleLicenseManager;

/**
 * Factory class to access LM interfaces
 *
 */
public final class LicenseManagementFactory {

	public static final String MULE_EE = "mule-ee";

	/**
	 * Created eagerly, so getInstance needs no locking. The factory has no instance state.
	 */
	private static LicenseManagementFactory INSTANCE = new LicenseManagementFactory();

	private LicenseManagementFactory() {

	}

	/**
	 * Returns singleton instance
	 */
	public static LicenseManagementFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Return Implementation of {@code LicenseManager} based upon type
	 *
	 * @param licenseManagerType
	 *            manager type to create
	 * @return LicenseManger instance of specified type
	 * @throws LicenseKeyException
	 *             if manager type is unrecognized
	 */
	public synchronized LicenseManager createLicenseManager(String licenseManagerType)
			throws LicenseKeyException {

		// Null is a caller error and unknown types are a checked failure. Matching is
		// case-insensitive, so "MULE-EE" also selects the EE manager.
		if (licenseManagerType == null) {
			throw new IllegalArgumentException("Missing license manager type!");
		}

		// Every call returns a new manager, so validated keys cached in one manager are not seen
		// by another.
		if (licenseManagerType.equalsIgnoreCase(MULE_EE)) {
			return new MuleLicenseManager();
		}

		throw new LicenseKeyException("Unrecognized type!");
	}

	/**
	 * Return Implementation of {@code LicenseKeyRequest} based upon type
	 *
	 * @param licenseRequestType
	 *            request type to create
	 * @return LicenseKeyRequest ready for population
	 * @throws LicenseKeyException
	 *             if unrecognized type
	 */
	public EnterpriseLicenseKeyRequest createLicenseRequest(String licenseRequestType)
			throws LicenseKeyException {
		if (licenseRequestType == null) {
			throw new IllegalArgumentException("Missing license key request type!");
		}
		if (licenseRequestType.equalsIgnoreCase(MULE_EE)) {
			EnterpriseLicenseKeyRequest request = new MuleLicenseKeyRequest();
			// The product is preset to the type constant, so callers only fill the remaining
			// request fields.
			request.setProduct(MULE_EE);
			return request;
		}
		throw new LicenseKeyException("Unrecognized type!");
	}

	/**
	 * Create an empty {@code LicenseKey} representation
	 *
	 * @param licenseKeyType
	 *            key type
	 * @return empty license key representation
	 * @throws LicenseKeyException
	 *             if unrecognized type
	 */
	public EnterpriseLicenseKey createLicenseKey(String licenseKeyType)
			throws LicenseKeyException {

		if (licenseKeyType == null) {
			throw new IllegalArgumentException("Missing license key type!");
		}
		if (licenseKeyType.equalsIgnoreCase(MULE_EE)) {
			EnterpriseLicenseKey key = new MuleLicenseKey();
			return key;
		}
		throw new LicenseKeyException("Unrecognized type!");
	}
}
