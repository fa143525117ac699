// Stand-in for the host embedded API's Product: which runtime flavour to use.
package org.mule.runtime.module.embedded.api;

public enum Product {
  MULE, MULE_EE
}
