// Stand-in for the host test kit matcher: a string contains a match of a regular expression.
package org.mule.test.infrastructure;

import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class HasRegex extends TypeSafeMatcher<String> {

  private final Pattern pattern;

  private HasRegex(String regex) {
    this.pattern = Pattern.compile(regex);
  }

  public static HasRegex hasRegex(String regex) {
    return new HasRegex(regex);
  }

  @Override
  protected boolean matchesSafely(String text) {
    return pattern.matcher(text).find();
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("a string containing a match of ").appendValue(pattern.pattern());
  }
}
