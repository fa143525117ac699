// Stand-in for the runtime host type org.mule.runtime.api.message.Error: called members only.
package org.mule.runtime.api.message;

public interface Error extends java.io.Serializable {
  String getDescription();
  ErrorType getErrorType();
  Throwable getCause();
  String getDetailedDescription();
  String getFailingComponent();
  java.util.List<Error> getChildErrors();
}
