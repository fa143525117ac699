package org.dummy;

import org.dep.Foo;

public class Bar {

  public String getName() {
    // Needs org.dep.Foo on the class path; it returns "foobar".
    return new Foo().getName() + "bar";
  }
}
