package com.garletia.mule.runtime.module.serialization.kryo.internal.util;

import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;

import java.util.function.Predicate;

/**
 * Looks ahead in a Kryo input without consuming it.
 */
public final class InputBufferUtils {

  private InputBufferUtils() {}

  /**
   * Tests the next bytes of the input and puts its position back, whatever the test read.
   *
   * @param onFailure the answer when the input has not enough bytes left for the test
   */
  public static boolean safeBufferAccess(Input input, Predicate<Input> test, boolean onFailure) {
    int position = input.position();
    try {
      return test.test(input);
    } catch (KryoException e) {
      // Only KryoException maps to onFailure; other exceptions still propagate.
      return onFailure;
    } finally {
      // Runs on every path, including other exceptions, so the position is always restored.
      input.setPosition(position);
    }
  }
}
