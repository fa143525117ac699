/*
 * Exposes a node identifier, which Identity combines with an algorithm identifier.
 */
package com.garletia.mule.throttling.v2.identity;

public interface Node {
	String nodeId();
}
