package com.garletia.licm.impl;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.feature.DefaultFeatureSet;
import com.garletia.licm.feature.FeatureSet;

import java.util.Date;

/**
 * License key of the "mule-ee" product. {@link #toString()} gives the details line the bootstrap logs.
 */
public class MuleLicenseKey implements EnterpriseLicenseKey {

  private boolean evaluation;
  private Date expirationDate;
  /**
   * Starts empty rather than null. toLicenseKey replaces it only when the certificate's extra is a
   * map.
   */
  private FeatureSet features = new DefaultFeatureSet();
  private String licenseKeyFile;
  private String contactName;
  private String contactEmailAddress;
  private String contactTelephone;
  private String contactCompany;
  private String contactCountry;

  @Override
  public boolean isEvaluation() {
    return evaluation;
  }

  public void setEvaluation(boolean evaluation) {
    this.evaluation = evaluation;
  }

  @Override
  public Date getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(Date expirationDate) {
    this.expirationDate = expirationDate;
  }

  @Override
  public FeatureSet getFeatures() {
    return features;
  }

  /**
   * May be set to null; toString then lists no entitlements.
   */
  public void setFeatures(FeatureSet features) {
    this.features = features;
  }

  @Override
  public String getLicenseKeyFile() {
    return licenseKeyFile;
  }

  @Override
  public void setLicenseKeyFile(String licenseKeyFile) {
    this.licenseKeyFile = licenseKeyFile;
  }

  @Override
  public String getContactName() {
    return contactName;
  }

  public void setContactName(String contactName) {
    this.contactName = contactName;
  }

  @Override
  public String getContactEmailAddress() {
    return contactEmailAddress;
  }

  public void setContactEmailAddress(String contactEmailAddress) {
    this.contactEmailAddress = contactEmailAddress;
  }

  @Override
  public String getContactTelephone() {
    return contactTelephone;
  }

  public void setContactTelephone(String contactTelephone) {
    this.contactTelephone = contactTelephone;
  }

  @Override
  public String getContactCompany() {
    return contactCompany;
  }

  public void setContactCompany(String contactCompany) {
    this.contactCompany = contactCompany;
  }

  @Override
  public String getContactCountry() {
    return contactCountry;
  }

  public void setContactCountry(String contactCountry) {
    this.contactCountry = contactCountry;
  }

  @Override
  public String toString() {
    // A null field prints as "null". Entitlements list feature ids only, without names.
    return "Evaluation = " + evaluation
        + ", Expiration Date = " + expirationDate
        + ", Contact Name = " + contactName
        + ", Contact Email Address = " + contactEmailAddress
        + ", Contact Telephone = " + contactTelephone
        + ", Contact Company = " + contactCompany
        + ", Contact Country = " + contactCountry
        + ", Entitlements = " + (features == null ? "" : features.toString());
  }
}
