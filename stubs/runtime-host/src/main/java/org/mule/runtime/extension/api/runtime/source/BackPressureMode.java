// Stand-in for the host's BackPressureMode: only the members the project calls.
package org.mule.runtime.extension.api.runtime.source;

public enum BackPressureMode {
  WAIT, FAIL, DROP
}
