/*
 * Joins each failure as its class name and message, one per line, using the platform line
 * separator.
 */
package com.garletia.mule.runtime.module.license.internal;

import java.util.List;
import java.util.stream.Collectors;

public class EeLicenseValidatorUtils {

  private EeLicenseValidatorUtils() {}

  public static String getFormattedExceptions(List<Throwable> exceptions) {
    return exceptions.stream()
        .map(e -> "Exception: " + e.getClass().getName() + " - Message: " + e.getMessage())
        .collect(Collectors.joining(System.lineSeparator()));
  }

}
