package com.garletia.mule.test.infrastructure;

/**
 * Holder of CI timeout baselines in seconds, from 120 up to 420; the fields are public and
 * non-final, so any test can reassign them globally.
 */
public class EeDistributionTestsUtils {

  private EeDistributionTestsUtils() {
    // No me instancies.
  }

  /**
   * 7 minutes is the maximum baseline on CI to run most complex test cases
   */
  public static int LONGEST_TIMEOUT_TEST_SECS = 420;

  /**
   * 5 minutes is the acceptable baseline on CI to execute the most complex test cases
   */
  public static int LONGER_TIMEOUT_TEST_SECS = 300;

  /**
   * 4 minutes is the 'best' baseline on CI to execute most complex test cases
   */
  public static int LONG_TIMEOUT_TEST_SECS = 240;

  /**
   * 3 minutes is the acceptable baseline wait time for CI to execute non-trivial test cases
   */
  public static int MEDIUM_TIMEOUT_TEST_SECS = 180;

  /**
   * 2 minutes is the 'best' baseline wait time for CI to execute trivial test cases
   */
  public static int SHORT_TIMEOUT_TEST_SECS = 120;

  /**
   * Copies the value at class initialisation (300), so later changes to LONGER_TIMEOUT_TEST_SECS
   * do not carry over.
   */
  public static int DEFAULT_TIMEOUT_TEST_SECS = LONGER_TIMEOUT_TEST_SECS;
}
