// Stand-in for the runtime host's service contract: called members only.
package org.mule.runtime.api.service;

public interface Service {

  String getName();
}
