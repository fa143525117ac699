// Stand-in for the runtime host type org.mule.runtime.api.el.validation.ValidationMessage: called members only.
package org.mule.runtime.api.el.validation;

public interface ValidationMessage {
  Severity getSeverity();
  String getMessage();
}
