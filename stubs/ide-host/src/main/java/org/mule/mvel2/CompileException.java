// Stand-in for the IDE's MEL compile error (org.mule.mvel2.CompileException): the message, the column in the error's
// line and the cursor (the error's offset in the whole expression).
package org.mule.mvel2;

public class CompileException extends RuntimeException {
  private final int column;
  private final int cursor;

  public CompileException(String message, int column, int cursor) {
    super(message);
    this.column = column;
    this.cursor = cursor;
  }

  public int getColumn() {
    return column;
  }

  public int getCursor() {
    return cursor;
  }
}
