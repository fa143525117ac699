/*
 * Joins node and algorithm identifiers into one serializable identity type.
 */
package com.garletia.mule.throttling.v2.identity;

import java.io.Serializable;

public interface Identity extends Node, Algorithm, Serializable {
}
