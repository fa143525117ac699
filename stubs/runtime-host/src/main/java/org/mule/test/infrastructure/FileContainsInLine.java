// Stand-in for the host test kit matcher: a file has a line that the given line matcher accepts.
package org.mule.test.infrastructure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public class FileContainsInLine extends TypeSafeMatcher<File> {

  private final Matcher<String> lineMatcher;

  private FileContainsInLine(Matcher<String> lineMatcher) {
    this.lineMatcher = lineMatcher;
  }

  public static FileContainsInLine hasLine(Matcher<String> lineMatcher) {
    return new FileContainsInLine(lineMatcher);
  }

  @Override
  protected boolean matchesSafely(File file) {
    try {
      return file.isFile() && Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream().anyMatch(lineMatcher::matches);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("a file with a line that is ").appendDescriptionOf(lineMatcher);
  }
}
