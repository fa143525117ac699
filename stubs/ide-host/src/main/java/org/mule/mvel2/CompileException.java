// Stand-in for the IDE's MEL compile error (org.mule.mvel2.CompileException): the message and the column in the expression.
package org.mule.mvel2;

public class CompileException extends RuntimeException {
  private final int column;

  public CompileException(String message, int column) {
    super(message);
    this.column = column;
  }

  public int getColumn() {
    return column;
  }
}
