/*
 * Models a managed API as its key, an optional implementation, its contracts and its tracking
 * info. Contracts are built from the key once, in the constructor, and released in dispose.
 * Tracking info starts as the untracked value and can be replaced later through
 * updateTrackingInfo.
 */
package com.garletia.mule.runtime.gw.model;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.contracts.ApiContractsFactory;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.mule.runtime.api.lifecycle.Disposable;

public class Api implements Disposable {

  private final ApiImplementation implementation;
  private final ApiKey key;
  private final ApiContracts contracts;
  /**
   * Not final because updateTrackingInfo replaces it, but it is never null, since it starts from
   * the untracked value.
   */
  private TrackingInfo trackingInfo;

  public Api(ApiKey key, ApiImplementation implementation) {
    this.key = key;
    this.implementation = implementation;
    this.contracts = ApiContractsFactory.create(key);
    this.trackingInfo = NoTrackingInfo.untracked();
  }

  public ApiKey getKey() {
    return key;
  }

  public ApiImplementation getImplementation() {
    return implementation;
  }

  public TrackingInfo getTrackingInfo() {
    return trackingInfo;
  }

  public ApiContracts getContracts() {
    return contracts;
  }

  /**
   * Null is rejected with a NullPointerException so that equals, hashCode and toString, which all
   * dereference this field, can rely on it.
   */
  public void updateTrackingInfo(@Nonnull TrackingInfo trackingInfo) {
    Objects.requireNonNull(trackingInfo, "Tracking information can not be null");
    this.trackingInfo = trackingInfo;
  }

  @Override
  public void dispose() {
    contracts.dispose();
  }

  /**
   * A negative key id marks an offline API, so id -1 is offline while 0 and 7 are not.
   */
  public boolean isOffline() {
    return key.id() < 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Api that = (Api) o;

    if (!key.equals(that.key)) {
      return false;
    }
    if (implementation != null
        ? !implementation.equals(that.implementation)
        : that.implementation != null) {
      return false;
    }
    if (!trackingInfo.equals(that.trackingInfo)) {
      return false;
    }

    return super.equals(that);
  }

  @Override
  public int hashCode() {
    int result = key.hashCode();
    // A null implementation adds nothing to the hash instead of throwing.
    if (implementation != null) {
      result = 31 * result + implementation.hashCode();
    }
    result = 31 * result + trackingInfo.hashCode();
    result = 31 * result + contracts.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // A tracked API renders as asset-version-instance with the id in brackets, so asset "orders",
    // version "v1", instance "prod" and id 7 give "API orders-v1-prod (7)". An untracked one gives
    // just "API 7".
    StringBuilder builder = new StringBuilder().append("API ");
    if (trackingInfo.isTracked()) {
      builder
          .append(trackingInfo.getExchangeAssetName())
          .append("-")
          .append(trackingInfo.getProductVersion())
          .append("-")
          .append(trackingInfo.getInstanceName())
          .append(" (")
          .append(key.id())
          .append(")");
    } else {
      builder.append(key.id());
    }

    return builder.toString();
  }
}
