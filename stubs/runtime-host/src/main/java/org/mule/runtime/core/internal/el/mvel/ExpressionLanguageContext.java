// Stand-in for the runtime host's ExpressionLanguageContext: the legacy expression language context.
package org.mule.runtime.core.internal.el.mvel;

public interface ExpressionLanguageContext {
  <T> T getVariable(String name);
  void declareFunction(String name, ExpressionLanguageFunction function);
}
