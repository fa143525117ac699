package com.garletia.licm.impl;

import com.garletia.licm.EnterpriseLicenseKeyRequest;

/**
 * Request for a "mule-ee" license key.
 */
public class MuleLicenseKeyRequest extends MuleLicenseKey implements EnterpriseLicenseKeyRequest {

  /**
   * Only requests carry this; keys read back from a certificate have no product.
   */
  private String product;

  @Override
  public String getProduct() {
    return product;
  }

  @Override
  public void setProduct(String product) {
    this.product = product;
  }
}
