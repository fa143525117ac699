// Stand-in for the runtime host type org.mule.runtime.api.el.validation.Severity: called members only.
package org.mule.runtime.api.el.validation;

public enum Severity { ERROR, WARNING }
