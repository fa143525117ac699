/*
 * Lists the request verbs that a discovery call may name.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

public enum HttpMethod {
  GET, POST, PATCH, DELETE;
}
