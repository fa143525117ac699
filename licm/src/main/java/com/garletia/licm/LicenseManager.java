/*
 * Declares the entry point for license handling: create a key from a request, install or uninstall
 * it, and return a key checked for a product, either as installed or from a supplied file.
 */
package com.garletia.licm;

import java.io.File;

/**
 * License Manager -> Entry point to LM system
 *
 */
public interface LicenseManager {

	public abstract EnterpriseLicenseKey create(EnterpriseLicenseKeyRequest request)
			throws LicenseKeyException;

	public abstract void install(EnterpriseLicenseKey key)
			throws LicenseKeyException;

	public abstract void unInstall() throws LicenseKeyException;

	public abstract EnterpriseLicenseKey validate(String productKey)
			throws LicenseKeyException;

	public abstract EnterpriseLicenseKey verify(String productKey, File licenseFile)
			throws LicenseKeyException;
}
