// Stand-in for the IDE's MEL compile error (org.mule.mvel2.CompileException): the message and the cursor (the
// error's offset in the whole expression).
package org.mule.mvel2;

public class CompileException extends RuntimeException {
  private final int cursor;

  public CompileException(String message, int cursor) {
    super(message);
    this.cursor = cursor;
  }

  public int getCursor() {
    return cursor;
  }
}
