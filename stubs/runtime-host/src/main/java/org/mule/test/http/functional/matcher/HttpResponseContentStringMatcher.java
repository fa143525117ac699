// Stand-in for the host test kit matcher of an HTTP client response's body as text. The body is
// read once and kept, so the response can be matched again.
package org.mule.test.http.functional.matcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public class HttpResponseContentStringMatcher extends TypeSafeMatcher<HttpResponse> {

  private final Matcher<?> matcher;

  public HttpResponseContentStringMatcher(Matcher<?> matcher) {
    this.matcher = matcher;
  }

  public static Matcher<HttpResponse> body(Matcher<?> matcher) {
    return new HttpResponseContentStringMatcher(matcher);
  }

  @Override
  protected boolean matchesSafely(HttpResponse response) {
    return matcher.matches(content(response));
  }

  private static String content(HttpResponse response) {
    try {
      byte[] bytes = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
      response.setEntity(new ByteArrayEntity(bytes));
      return new String(bytes, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void describeTo(Description description) {
    description.appendText("a response whose body is ").appendDescriptionOf(matcher);
  }
}
