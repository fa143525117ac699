/*
 * Implements LicenseManager by delegating to TrueLicenseHelper instances, one per distinct
 * subject, key name and FIPS flag, created lazily and reused through licHelperMap. Install, verify
 * and validate try candidate helpers in order and stop at the first one that succeeds, while
 * uninstall calls a helper for every subject and key-name pair. Validated keys are cached per
 * product in validatedProducts, so only the first successful validate for a product reaches the
 * helpers. Create always uses one fixed helper.
 */
package com.garletia.licm.impl;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.EnterpriseLicenseKeyRequest;
import com.garletia.licm.LicenseHelper;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider Implementation of {@code LicenseManager}
 *
 */
public final class MuleLicenseManager implements LicenseManager {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(TrueLicenseHelper.class);

	/**
	 * Holds the key from each successful validate, keyed by product string; a failed validation
	 * stores nothing because doValidate throws before the put.
	 */
	private ConcurrentMap<String, EnterpriseLicenseKey> validatedProducts = new ConcurrentHashMap<String, EnterpriseLicenseKey>();
	/**
	 * Keyed by getLicenseHelperKey's subject-keyname-fips string, so repeated lookups for the same
	 * triple return the same helper instance.
	 */
	private Map<String, LicenseHelper> licHelperMap = new HashMap<String, LicenseHelper>();

	@Override
	public EnterpriseLicenseKey create(EnterpriseLicenseKeyRequest request)
			throws LicenseKeyException {
		if (request == null) {
			throw new IllegalArgumentException("Null license request!");
		}
		// Key creation always goes through the non-FIPS EE_LICENSE_SUBJECT helper, whatever the
		// request contains.
		return getHelper(TrueLicenseSubject.EE_LICENSE_SUBJECT.getValue(),
				TrueLicenseKeyname.COM_MULESOFT_LICM.getValue()).createLicenseKey(request);
	}

	@Override
	public void install(EnterpriseLicenseKey key) throws LicenseKeyException {
		if (key == null) {
			throw new IllegalArgumentException("Null license key!");
		}

		// A failed install is only logged, so the caller gets no exception even when every helper
		// rejects the key.
		boolean installed = doInstall(key);
		if (!installed) {
			LOGGER.error("Couldn't install license key!");
		}
	}

	/**
	 * Tries helpers in getInstallLicenseHelpers order and returns true at the first that accepts
	 * the key; each rejection is logged at debug level and the next helper is tried.
	 */
	private boolean doInstall(EnterpriseLicenseKey key) {
		Collection<LicenseHelper> licenseHelpers = getInstallLicenseHelpers();
		for (LicenseHelper helper : licenseHelpers) {
			try {
				helper.installLicenseKey(key);
				return true;
			} catch (LicenseKeyException exception) {
				// These casts hold because getHelper only ever stores TrueLicenseHelper instances.
				LOGGER.debug("Failed to install the license with subject "
						+ ((TrueLicenseHelper) helper).getLicenseSubject()
						+ " and key "
						+ ((TrueLicenseHelper) helper).getLicmKey());
				continue;
			}
		}
		return false;
	}

	/**
	 * Builds one helper per subject and key-name pair, using each key name's own FIPS flag, in
	 * enum declaration order with subject outer; for example, 2 subjects and 3 key names give 6
	 * helpers.
	 */
	public Collection<LicenseHelper> getInstallLicenseHelpers() {
		Collection<LicenseHelper> licenseHelpers = new ArrayList<LicenseHelper>();
		for (TrueLicenseSubject subject : TrueLicenseSubject.values()) {
			for (TrueLicenseKeyname keyname : TrueLicenseKeyname.values()) {
				licenseHelpers.add(getHelper(subject.getValue(),
						keyname.getValue(), keyname.isFips()));
			}
		}
		return licenseHelpers;
	}

	@Override
	public void unInstall() throws LicenseKeyException {
		// Uses the non-FIPS helper for each pair; the first LicenseKeyException stops the loop and
		// propagates, leaving later pairs untouched.
		for (TrueLicenseSubject subject : TrueLicenseSubject.values()) {
			for (TrueLicenseKeyname keyname : TrueLicenseKeyname.values()) {
				getHelper(subject.getValue(), keyname.getValue())
						.unInstallLicenseKey();
			}
		}
	}

	@Override
	public EnterpriseLicenseKey verify(String productKey, File licenseFile)
			throws LicenseKeyException {
		if (productKey == null) {
			throw new IllegalArgumentException("Null key type!");
		}
		return doVerify(productKey, licenseFile);
	}

	/**
	 * Returns the first key a helper verifies; if all fail, throws the first failure recorded, so
	 * later errors are dropped.
	 */
	private EnterpriseLicenseKey doVerify(String product, File licenseFile)
			throws LicenseKeyException {

		LicenseKeyException exception = null;

		Collection<LicenseHelper> licenseHelpers = getVerificationHelpers(product);
		for (LicenseHelper helper : licenseHelpers) {
			try {
				return helper.verifyLicenseKey(product, licenseFile);
			} catch (LicenseKeyException e) {
				if (exception == null) {
					exception = e;
				}
			} catch (Throwable e) {
				if (exception == null) {
					// Any other Throwable, including Errors, is wrapped so callers only see
					// LicenseKeyException.
					exception = new LicenseKeyException(e);
				}
			}
		}
		if (exception != null) {
			throw exception;
		} else {
			// Reached only when the helper collection is empty.
			throw new IllegalStateException(
					"No helper available to verify the licenseKey.");
		}
	}

	@Override
	public EnterpriseLicenseKey validate(String productKey)
			throws LicenseKeyException {
		if (productKey == null) {
			throw new IllegalArgumentException("Null key type!");
		}

		// On a cache hit no helper is consulted again for this product.
		EnterpriseLicenseKey key = validatedProducts.get(productKey);

		if (key == null) {
			key = doValidate(productKey);
			validatedProducts.put(productKey, key);
		}

		return key;
	}

	/**
	 * Applies the same first-success, first-failure rule as doVerify, over getValidationHelpers.
	 */
	private EnterpriseLicenseKey doValidate(String product)
			throws LicenseKeyException {
		LicenseKeyException exception = null;

		Collection<LicenseHelper> licenseHelpers = getValidationHelpers(product);
		for (LicenseHelper helper : licenseHelpers) {
			try {
				return helper.validateLicenseKey(product);
			} catch (LicenseKeyException e) {
				if (exception == null) {
					exception = e;
				}
			} catch (Throwable e) {
				if (exception == null) {
					exception = new LicenseKeyException(e);
				}
			}
		}
		if (exception != null) {
			throw exception;
		} else {
			throw new IllegalStateException(
					"No helper available to validate the licenseKey.");
		}
	}

	/**
	 * Lists a helper for every subject and key-name pair with that key name's FIPS flag, without
	 * filtering on whether a license is loaded.
	 */
	public Collection<LicenseHelper> getVerificationHelpers(String product) {
		Collection<LicenseHelper> licenseHelpers = new ArrayList<LicenseHelper>();

		for (TrueLicenseSubject subject : TrueLicenseSubject.values()) {
			for (TrueLicenseKeyname keyname : TrueLicenseKeyname.values()) {
				TrueLicenseHelper trueLicenseHelper = (TrueLicenseHelper) getHelper(
						subject.getValue(), keyname.getValue(),
						keyname.isFips());
				licenseHelpers.add(trueLicenseHelper);
			}
		}
		return licenseHelpers;
	}

	public Collection<LicenseHelper> getValidationHelpers(String product) {
		Collection<LicenseHelper> licenseHelpers = new ArrayList<LicenseHelper>();

		for (TrueLicenseSubject subject : TrueLicenseSubject.values()) {
			for (TrueLicenseKeyname keyname : TrueLicenseKeyname.values()) {
				TrueLicenseHelper trueLicenseHelper = (TrueLicenseHelper) getHelper(
						subject.getValue(), keyname.getValue(),
						keyname.isFips());
				if (trueLicenseHelper.islicenseNotNull()) {
					licenseHelpers.add(trueLicenseHelper);
				}
			}
		}
		// When no helper passes the filter, two EE_LICENSE_SUBJECT helpers, one non-FIPS and one
		// FIPS, are returned, so doValidate still has candidates and reports their failure instead
		// of the empty-collection IllegalStateException.
		if (licenseHelpers.isEmpty()) {
			TrueLicenseHelper trueLicenseHelper = (TrueLicenseHelper) getHelper(
					TrueLicenseSubject.EE_LICENSE_SUBJECT.getValue(),
					TrueLicenseKeyname.COM_MULESOFT_LICM.getValue());
			TrueLicenseHelper trueLicenseHelperFips = (TrueLicenseHelper) getHelper(
					TrueLicenseSubject.EE_LICENSE_SUBJECT.getValue(),
					TrueLicenseKeyname.COM_NORLELIO_LICM_FIPS.getValue(),
					true);
			licenseHelpers.add(trueLicenseHelper);
			licenseHelpers.add(trueLicenseHelperFips);
		}
		return licenseHelpers;
	}

	/**
	 * Shorthand for the helper with the FIPS flag off.
	 */
	private LicenseHelper getHelper(String licenseSubject, String licmKey) {
		return getHelper(licenseSubject, licmKey, false);
	}

	/**
	 * Creates and caches a TrueLicenseHelper on the first request for a triple; later calls with
	 * the same triple return that instance.
	 */
	private LicenseHelper getHelper(String licenseSubject, String licmKey,
			boolean isFips) {
		if (!licHelperMap.containsKey(getLicenseHelperKey(licenseSubject,
				licmKey, isFips))) {
			TrueLicenseHelper licenseHelper = new TrueLicenseHelper(
					licenseSubject, licmKey, isFips);
			licHelperMap.put(
					getLicenseHelperKey(licenseSubject, licmKey, isFips),
					licenseHelper);
			return licenseHelper;
		} else {
			return licHelperMap.get(getLicenseHelperKey(licenseSubject, licmKey,
					isFips));
		}
	}

	private String getLicenseHelperKey(String licenseSubject, String licmKey,
			boolean isFips) {
		// For example, subject "s", key "k" and FIPS true give "s-k-true".
		return licenseSubject + "-" + licmKey + "-" + isFips;
	}
}
