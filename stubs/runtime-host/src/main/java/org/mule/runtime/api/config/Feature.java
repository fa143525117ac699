// Stand-in for the runtime host type org.mule.runtime.api.config.Feature: called members only.
package org.mule.runtime.api.config;

public interface Feature {
  String name();
}
