/*
 * Exposes an algorithm identifier, which Identity combines with a node identifier.
 */
package com.garletia.mule.throttling.v2.identity;

public interface Algorithm {
	String algorithmId();
}
