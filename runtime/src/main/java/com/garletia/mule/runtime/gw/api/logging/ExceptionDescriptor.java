/*
 * Builds a one-line "Reason: class name: message" text from any throwable.
 */
package com.garletia.mule.runtime.gw.api.logging;

public class ExceptionDescriptor {

  public static String errorMessage(Throwable throwable) {
    return "Reason: " + throwable.getClass().getName() + ": " + throwable.getMessage();
  }
}
