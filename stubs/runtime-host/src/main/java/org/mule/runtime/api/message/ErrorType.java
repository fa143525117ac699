// Stand-in for the runtime host type org.mule.runtime.api.message.ErrorType: called members only.
package org.mule.runtime.api.message;

public interface ErrorType extends java.io.Serializable {
  String getIdentifier();
  String getNamespace();
  ErrorType getParentErrorType();
}
