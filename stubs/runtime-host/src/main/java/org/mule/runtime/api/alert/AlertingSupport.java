// Stand-in for the runtime host type org.mule.runtime.api.alert.AlertingSupport: called members only.
package org.mule.runtime.api.alert;

public interface AlertingSupport {
  void triggerAlert(String alertName, Object alertData);
}
