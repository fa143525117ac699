// Stand-in for the runtime host's product kinds.
package org.mule.runtime.api.deployment.meta;

public enum Product {
  MULE, MULE_EE
}
