/*
 * Static helper that decides whether a component location matches a location string given by the
 * debugger.
 */
package com.garletia.mule.debugger.util;

import org.mule.runtime.api.component.location.ComponentLocation;

public class ComponentLocationMatcher {

  private ComponentLocationMatcher() {
    throw new IllegalStateException("Not meant to be instantiated");
  }

  public static boolean matches(ComponentLocation componentLocation, String location) {
    // Suffix match: "processors/0" matches "myFlow/processors/0", and so does "0", which also
    // matches "myFlow/processors/10".
    return componentLocation.getLocation().endsWith(location);
  }
}
