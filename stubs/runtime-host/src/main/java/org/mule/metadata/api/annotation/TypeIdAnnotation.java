// Stand-in for the runtime host type org.mule.metadata.api.annotation.TypeIdAnnotation: called members only.
package org.mule.metadata.api.annotation;

public class TypeIdAnnotation implements TypeAnnotation {
  private final String value;
  public TypeIdAnnotation(String value) { this.value = value; }
  public String getValue() { return value; }
}
