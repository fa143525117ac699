package org.dep;

public class Foo {

  public String getName() {
    // "foo" is the prefix of the "foobar" that Bar builds.
    return "foo";
  }
}
