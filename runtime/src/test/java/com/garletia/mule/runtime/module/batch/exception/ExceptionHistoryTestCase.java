/*
 * Checks that ExceptionHistory.add returns true the first time an exception is seen and false when
 * an equivalent one is added again. Exceptions created on different lines count as different even
 * when they share a type, while exceptions created at the same line are expected to count as
 * repeats whatever their messages.
 */
package com.garletia.mule.runtime.module.batch.exception;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class ExceptionHistoryTestCase extends AbstractMuleTestCase {

  private ExceptionHistory history;

  @Before
  public void doSetup() throws Exception {
    history = new ExceptionHistory();
  }

  @Test
  public void fromSimpleSameStackTrace() throws Exception {
    Exception e = new RuntimeException();
    assertThat(history.add(e), is(true));
    // Adding the same instance again reports it as already known.
    assertThat(history.add(e), is(false));
    assertThat(history.add(e), is(false));
  }

  @Test
  public void fromSimpleDifferentStackTracesAndTypes() throws Exception {
    // Each exception is created on its own line, so all four stack traces differ and each first
    // add returns true.
    Exception e1 = new RuntimeException();
    Exception e2 = new RuntimeException();
    Exception e3 = new IllegalArgumentException();
    Exception e4 = new IllegalArgumentException();

    assertThat(history.add(e1), is(true));
    assertThat(history.add(e2), is(true));
    assertThat(history.add(e3), is(true));
    assertThat(history.add(e4), is(true));

    assertThat(history.add(e1), is(false));
    assertThat(history.add(e2), is(false));
    assertThat(history.add(e3), is(false));
    assertThat(history.add(e4), is(false));
  }

  @Test
  public void sameStackTraceButDifferentMessages() throws Exception {
    String[] fruits = {"apple, banana, orange"};
    String[] realFood = {"steak", "chicken", "pasta"};

    for (int i = 0; i < fruits.length; i++) {
      // Every exception here is built at this single line, so only the first add is expected to
      // return true.
      assertEquals(i == 0, history.add(new RuntimeException(fruits[i], new IllegalArgumentException(realFood[i]))));
    }
  }
}
