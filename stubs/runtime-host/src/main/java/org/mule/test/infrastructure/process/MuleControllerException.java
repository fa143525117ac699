// Stand-in for the host test kit's failure of a runtime process controller.
package org.mule.test.infrastructure.process;

public class MuleControllerException extends RuntimeException {

  public MuleControllerException(String message) {
    super(message);
  }

  public MuleControllerException(String message, Throwable cause) {
    super(message, cause);
  }
}
