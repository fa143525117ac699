package com.garletia.mule.distributions.utils;

import java.util.UUID;

/**
 * Helpers of the integration scenarios: a random suffix keeps files and folders of one run apart.
 */
public final class IntegrationTestsUtils {

  private IntegrationTestsUtils() {}

  /**
   * Thirty-two hex characters and no dashes, short and plain enough for file and folder names.
   */
  public static String generateRandomString() {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
