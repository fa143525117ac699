// Stand-in for the host test kit matcher that polls a matcher on a changing value until it matches or times out.
package org.mule.tck.junit4.matcher;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;

public class Eventually<T> extends BaseMatcher<T> {

  private static final long TIMEOUT_MILLIS = 10000;
  private static final long POLL_DELAY_MILLIS = 100;

  private final Matcher<T> matcher;

  private Eventually(Matcher<T> matcher) {
    this.matcher = matcher;
  }

  public static <T> Eventually<T> eventually(Matcher<T> matcher) {
    return new Eventually<>(matcher);
  }

  @Override
  public boolean matches(Object item) {
    long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (!matcher.matches(item)) {
      if (System.currentTimeMillis() > deadline) {
        return false;
      }
      try {
        Thread.sleep(POLL_DELAY_MILLIS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("eventually ").appendDescriptionOf(matcher);
  }
}
