// Stand-in for the host test kit matcher: a file's whole content matches a regular expression
// (dot matching line ends).
package org.mule.test.infrastructure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class FileContainsRegex extends TypeSafeMatcher<File> {

  private final Pattern pattern;

  private FileContainsRegex(String regex) {
    this.pattern = Pattern.compile(regex, Pattern.DOTALL);
  }

  public static FileContainsRegex matchesRegex(String regex) {
    return new FileContainsRegex(regex);
  }

  @Override
  protected boolean matchesSafely(File file) {
    try {
      return file.isFile() && pattern.matcher(Files.readString(file.toPath(), StandardCharsets.UTF_8)).matches();
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("a file whose content matches ").appendValue(pattern.pattern());
  }
}
