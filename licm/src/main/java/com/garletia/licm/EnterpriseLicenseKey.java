package com.garletia.licm;

import com.garletia.licm.feature.FeatureSet;

import java.util.Date;

/**
 * A license key as the license manager hands it out: its evaluation flag, expiry, contact details and
 * entitlements.
 */
public interface EnterpriseLicenseKey {

  boolean isEvaluation();

  /**
   * The value becomes the certificate's not-after date, and it is read back from there.
   */
  Date getExpirationDate();

  FeatureSet getFeatures();

  /**
   * The path of the certificate file. Installing a key reads the certificate from this path.
   */
  String getLicenseKeyFile();

  void setLicenseKeyFile(String licenseKeyFile);

  String getContactName();

  String getContactEmailAddress();

  String getContactTelephone();

  String getContactCompany();

  String getContactCountry();
}
