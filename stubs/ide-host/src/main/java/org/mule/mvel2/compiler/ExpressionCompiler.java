// Stand-in for the IDE's MEL compiler (org.mule.mvel2.compiler.ExpressionCompiler): compiles the expression with the
// MVEL library and reports a syntax error as the IDE's CompileException with its cursor.
package org.mule.mvel2.compiler;

import org.mule.mvel2.CompileException;

public class ExpressionCompiler {
  private final String expression;

  public ExpressionCompiler(String expression) {
    this.expression = expression;
  }

  public Object compile() {
    try {
      return new org.mvel2.compiler.ExpressionCompiler(expression).compile();
    } catch (org.mvel2.CompileException e) {
      throw new CompileException(e.getMessage(), e.getCursor());
    }
  }
}
