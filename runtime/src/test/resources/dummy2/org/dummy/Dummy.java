package org.dummy;

public class Dummy {

  /**
   * Created along with every Dummy, so constructing one already needs Bar and Foo.
   */
  private final Bar bar = new Bar();

  public String getName() {
    return bar.getName();
  }
}
