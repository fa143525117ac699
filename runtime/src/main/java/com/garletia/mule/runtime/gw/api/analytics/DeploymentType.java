/*
 * Defines five fixed deployment type constants with no added fields or methods.
 */
package com.garletia.mule.runtime.gw.api.analytics;

public enum DeploymentType {
  CH, HY, RF, SM, SA;
}
