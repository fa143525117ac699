// Stand-in for the runtime host type org.mule.runtime.api.el.validation.ValidationResult: called members only.
package org.mule.runtime.api.el.validation;

import java.util.List;
public interface ValidationResult {
  List<ValidationMessage> messages();
  boolean isSuccess();
}
