// Stand-in for org.mule.mvel2.compiler.ExpressionCompiler (the IDE that hosts the data-mapping editor): called members only.
package org.mule.mvel2.compiler;

public class ExpressionCompiler {
  public ExpressionCompiler() { }
  public ExpressionCompiler(java.lang.String p0) { }
  public java.lang.Object compile() { return null; }
}
