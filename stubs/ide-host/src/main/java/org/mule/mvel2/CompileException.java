// Stand-in for org.mule.mvel2.CompileException (the IDE that hosts the data-mapping editor): called members only.
package org.mule.mvel2;

public class CompileException extends java.lang.RuntimeException {
  public int getColumn() { return 0; }
}
