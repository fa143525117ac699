/*
 * Wraps an installed API: its key, its implementation, its sharded contracts and its current
 * tracking information. Lifecycle calls are passed on to the contracts. Tracking information is
 * replaced as a whole under the object's lock, and TrackingInfoFactory carries the contracts and
 * keep-alive entity tags forward from one value to the next.
 */
package com.garletia.mule.runtime.gw.model;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.contracts.ShardedApiContracts;

import java.util.Objects;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;

/**
 * Represents an API (Sharded based) installed in the Gatekeeper
 */
public class Api implements Initialisable, Disposable {

  private final ApiImplementation implementation;
  private final ApiKey key;
  private ShardedApiContracts contracts;
  private TrackingInfo trackingInfo;
  private TrackingInfoFactory trackingInfoFactory;

  public Api(ApiKey key, ApiImplementation implementation, ShardedApiContracts contracts) {
    this.key = key;
    this.implementation = implementation;
    // Starts untracked, so getters and toString work before any tracking data arrives.
    this.trackingInfo = NoTrackingInfo.untracked();
    this.contracts = contracts;
    this.trackingInfoFactory = new TrackingInfoFactory();
  }

  @Override
  public void initialise() {
    contracts.initialise();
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

  public ShardedApiContracts getContracts() {
    return contracts;
  }

  public void updateTrackingInfo(final TrackingInfo trackingInfo) {
    //Ensure visibility within threads
    Objects.requireNonNull(trackingInfo, "Tracking information can not be null");
    synchronized (this){
      // The incoming info's own tags are ignored and the current contracts and keep-alive tags are
      // kept. For example, if the current contracts tag is "a" and the new info carries "b", the
      // result still carries "a". An untracked incoming value yields a fresh NoTrackingInfo, and
      // the tags are dropped.
      this.trackingInfo = this.trackingInfoFactory.updateTags(trackingInfo, this.trackingInfo.getContractsEntityTag(), this.trackingInfo.getKeepAliveEntityTag());
    }
  }

  public void updateContractsTrackingInfo(final String contractsEntityTag) {
    //Ensure visibility within threads
    synchronized (this){
      // Holding the lock makes the read-then-replace step atomic, so a concurrent keep-alive
      // update cannot overwrite this new contracts tag with a stale copy.
      this.trackingInfo = this.trackingInfoFactory.updateContractsTag(this.trackingInfo, contractsEntityTag);
    }
  }

  public void updateKeepAliveTrackingInfo(final String keepAliveEntityTag) {
    //Ensure visibility within threads
    synchronized (this){
      // Same pattern as the contracts update: the current contracts tag is read and kept inside
      // the same locked step.
      this.trackingInfo = this.trackingInfoFactory.updateKeepAliveTag(this.trackingInfo, keepAliveEntityTag);
    }
  }

  @Override
  public void dispose() {
    this.contracts.dispose();
  }

  public boolean isOffline() {
    // Keys with a negative id count as offline, and zero or positive ids count as online.
    return key.id() < 0L;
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
    if (implementation != null ? !implementation.equals(that.implementation) : that.implementation != null) {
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
    if (implementation != null) {
      result = 31 * result + implementation.hashCode();
    }
    result = 31 * result + trackingInfo.hashCode();
    result = 31 * result + contracts.hashCode();
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("API ");
    if (trackingInfo.isTracked()){
      // Tracked output looks like "API assetName-productVersion-instance (42)", and untracked
      // output is just "API 42".
      builder.append(trackingInfo.getExchangeAssetName()).append("-").append(trackingInfo.getProductVersion()).append("-").append(trackingInfo.getInstanceName()).append(" (").append(key.id()).append(")");
    } else {
      builder.append(key.id());
    }
    return builder.toString();
  }
}
